package stubserver;

import java.lang.reflect.InvocationTargetException;

/**
 * A test's handle on the running server's Store (StubServer.store()). The Store may belong to
 * another class loader than the test, so every call goes by name with JDK types only.
 */
public final class StubStore {

    private final Object store;

    StubStore(Object store) {
        if (store == null) {
            throw new IllegalStateException("stub server: not started");
        }
        this.store = store;
    }

    /** The last code sendRegCode sent to this phone (the server also prints it), or null. */
    public String regCode(String phone) {
        return (String) call("regCode", new Class<?>[] {String.class}, phone);
    }

    /** The usertoken of the user with this phone, or null. */
    public String token(String phone) {
        return (String) call("token", new Class<?>[] {String.class}, phone);
    }

    /** The id of the user with this phone, or -1. */
    public int userId(String phone) {
        return (Integer) call("userId", new Class<?>[] {String.class}, phone);
    }

    /** Adds a user with this phone, password and nickname; returns its id. */
    public int addUser(String phone, String password, String username) {
        return (Integer) call("addUser", new Class<?>[] {String.class, String.class, String.class},
                phone, password, username);
    }

    /** Merges JSON in data.json's shape (items with a known id replace that item). */
    public void seed(String json) {
        call("seed", new Class<?>[] {String.class}, json);
    }

    /** Starts again from data.json: drops every write, code and log. */
    public void reset() {
        call("reset", new Class<?>[0]);
    }

    /** One part of the state as JSON, by its data.json key ("users", "tips", "actionLogs", "deviceLogs", ...). */
    public String dump(String key) {
        return (String) call("dump", new Class<?>[] {String.class}, key);
    }

    private Object call(String name, Class<?>[] types, Object... args) {
        try {
            return store.getClass().getMethod(name, types).invoke(store, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("stub server: no store method " + name, e);
        }
    }
}
