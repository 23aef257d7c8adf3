package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's backend (every *.example host of the code, mapped to 127.0.0.1 by
 * stubs/hosts): http on port 80 and https on 443, with the certificate in stubs/server/stubserver.p12,
 * which the test JVM also trusts (surefire's -Djavax.net.ssl.trustStore). That PKCS12 file (password
 * "stubserver") was made once with keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048
 * -startdate 2000/01/01 -validity 45000 -ext SAN=dns:localhost,dns:api.example,... (every host of
 * stubs/hosts),ip:127.0.0.1, and holds the same certificate again as the trusted entry
 * "stubserver-trust".
 *
 * POST /NewApi takes the form field "commands": the Gson of the app's Command objects,
 * [{"commond": name, "data": {params}}] (a single object also works), and answers
 * {"result": [{"commond", "code" (0 = done), "msg", "data", "total", "reward"}, ...]}, one entry per
 * command in order. GET /qiniu/app_upload_token.php answers a plain-text upload token; GET /img/KEY
 * answers the picture the upload stand-in stored under KEY, and any other picture path a small PNG.
 *
 * Tests call ensureStarted() (once per JVM, in the system class loader's copy of this class, so a
 * copy that Robolectric loads again reaches the same server) and read or seed the store through
 * store().
 */
public final class StubServer {

    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    public static final String FORM_FIELD = "commands";
    static final String KEYSTORE_PASSWORD = "stubserver";

    private static final String STARTED = "stubserver.started";
    private static final boolean VERBOSE = Boolean.getBoolean("stubserver.verbose");

    /** The running server's store, in the class loader that started it. */
    private static Store running;

    private StubServer() {
    }

    /** The app's start command runs this beside the app: starts the server and keeps it up. */
    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("[stub server] listening on 127.0.0.1:" + HTTP_PORT + " (http) and :" + HTTPS_PORT + " (https)");
        new CountDownLatch(1).await();
    }

    /**
     * Starts the server once per JVM; a port that can't be bound throws. A copy of this class in
     * another class loader (Robolectric's) hands over to the system class loader's copy, so all
     * share one server; the System property "stubserver.started" marks it as running.
     */
    public static void ensureStarted() {
        Class<?> home = home();
        if (home != StubServer.class) {
            invoke(home, "ensureStarted");
            return;
        }
        synchronized (StubServer.class) {
            if (running != null) {
                return;
            }
            if (System.getProperty(STARTED) != null) {
                throw new IllegalStateException("stub server: already started from another class loader ("
                        + System.getProperty(STARTED) + ")");
            }
            running = start();
            System.setProperty(STARTED, "127.0.0.1:" + HTTP_PORT + "," + HTTPS_PORT);
        }
    }

    /** The running server's store, for tests: read codes and tokens, seed data, reset. */
    public static StubStore store() {
        ensureStarted();
        Class<?> home = home();
        return new StubStore(home == StubServer.class ? running : invoke(home, "runningStore"));
    }

    /** The running Store as an Object (for store() in another class loader). */
    public static Object runningStore() {
        synchronized (StubServer.class) {
            return running;
        }
    }

    /** This class as the system class loader holds it, or this copy when that loader lacks it. */
    private static Class<?> home() {
        try {
            return Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return StubServer.class;
        }
    }

    private static Object invoke(Class<?> home, String method) {
        try {
            return home.getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("stub server: cannot reach " + home.getName() + "." + method, e);
        }
    }

    /** Loads the data and binds both ports. */
    private static Store start() {
        File data = find("stubserver.data", "stubs/server/data.json");
        File keystore = find("stubserver.keystore", "stubs/server/stubserver.p12");
        final Store store;
        SSLContext ssl;
        try {
            store = new Store(data);
            ssl = sslContext(keystore);
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("stub server: cannot load " + data + " / " + keystore, e);
        }
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        HttpServer http = null;
        try {
            // The address the hosts file (-Djdk.net.hosts.file) gives the app's hosts.
            InetAddress address = InetAddress.getByName("api.example");
            http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            http.createContext("/", ex -> handle(ex, store));
            https.createContext("/", ex -> handle(ex, store));
            http.setExecutor(executor);
            https.setExecutor(executor);
            http.start();
            https.start();
        } catch (IOException e) {
            if (http != null) {
                http.stop(0);
            }
            executor.shutdownNow();
            throw new IllegalStateException("stub server: cannot listen on 127.0.0.1:" + HTTP_PORT + " and :"
                    + HTTPS_PORT + " (" + e + ")", e);
        }
        return store;
    }

    /** A -D path, or the default path searched from the working directory upwards. */
    private static File find(String property, String relative) {
        String given = System.getProperty(property);
        if (given != null) {
            return new File(given);
        }
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, relative);
            if (f.isFile()) {
                return f;
            }
        }
        throw new IllegalStateException("stub server: " + relative + " not found above " + System.getProperty("user.dir")
                + " (set -D" + property + ")");
    }

    private static SSLContext sslContext(File keystore) throws IOException, java.security.GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        // The first TLS provider: under Robolectric that is Conscrypt, whose EC parameters break
        // the JDK's own TLS classes if these initialise after it was installed.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ctx.createSSLEngine();
        return ctx;
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex, Store store) {
        try {
            String path = ex.getRequestURI().getPath();
            if ("/NewApi".equals(path)) {
                newApi(ex, store);
            } else if ("/qiniu/app_upload_token.php".equals(path)) {
                send(ex, 200, "text/plain; charset=utf-8", store.newUploadToken().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/") || path.matches("(?i).*\\.(png|jpe?g|gif)$")) {
                picture(ex, path);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            ex.close();
        }
    }

    private static void newApi(HttpExchange ex, Store store) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), form);
        parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), form);
        List<String> names = new ArrayList<>();
        List<Map<String, String>> params = new ArrayList<>();
        String commands = form.get(FORM_FIELD);
        try {
            JsonElement json = commands == null ? null : JsonParser.parseString(commands);
            JsonArray list;
            if (json != null && json.isJsonArray()) {
                list = json.getAsJsonArray();
            } else if (json != null && json.isJsonObject()) {
                list = new JsonArray();
                list.add(json);
            } else {
                throw new JsonParseException("no commands");
            }
            for (JsonElement item : list) {
                JsonObject cmd = item.getAsJsonObject();
                names.add(cmd.has("commond") && cmd.get("commond").isJsonPrimitive() ? cmd.get("commond").getAsString() : "");
                Map<String, String> data = new LinkedHashMap<>();
                if (cmd.has("data") && cmd.get("data").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : cmd.getAsJsonObject("data").entrySet()) {
                        JsonElement v = e.getValue();
                        if (!v.isJsonNull()) {
                            data.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                        }
                    }
                }
                params.add(data);
            }
        } catch (JsonParseException | IllegalStateException e) {
            String msg = "form field \"" + FORM_FIELD + "\" must hold [{\"commond\":...,\"data\":{...}}]: " + e.getMessage();
            send(ex, 400, "application/json; charset=utf-8",
                    Store.GSON.toJson(Store.obj("result", new ArrayList<Object>(), "msg", msg)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<Map<String, Object>> result = store.execute(names, params);
        if (VERBOSE) {
            for (Map<String, Object> entry : result) {
                System.out.println("[stub server] " + ex.getRequestHeaders().getFirst("Host") + " " + entry.get("commond")
                        + " -> " + entry.get("code") + " " + entry.get("msg"));
            }
        }
        send(ex, 200, "application/json; charset=utf-8",
                Store.GSON.toJson(Store.obj("result", result)).getBytes(StandardCharsets.UTF_8));
    }

    private static void parseForm(String raw, Map<String, String> into) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(key, value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * /img/KEY is a picture the upload stand-in stored under KEY (its folder: -Dqiniu.dir, else
     * java.io.tmpdir/qiniu-uploads); any other picture path gets a generated PNG.
     */
    private static void picture(HttpExchange ex, String path) throws IOException {
        String key = path.startsWith("/img/") ? path.substring("/img/".length()) : "";
        String dir = System.getProperty("qiniu.dir");
        File stored = new File(dir == null || dir.isEmpty() ? new File(System.getProperty("java.io.tmpdir"), "qiniu-uploads")
                : new File(dir), key);
        if (key.matches("[A-Za-z0-9_.-]+") && stored.isFile()) {
            byte[] bytes;
            try (InputStream in = new FileInputStream(stored)) {
                bytes = readAll(in);
            }
            boolean jpeg = bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
            send(ex, 200, jpeg ? "image/jpeg" : "image/png", bytes);
        } else {
            send(ex, 200, "image/png", png(path));
        }
    }

    /** A 16x16 picture in a colour of its own for each path. */
    private static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = (path.hashCode() & 0x7f7f7f) | 0x404040;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
