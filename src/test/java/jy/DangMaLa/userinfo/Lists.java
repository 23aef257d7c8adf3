/*
 * Helpers shared by the user-list tests, so each test can put a user in place, open the app and
 * read or press list rows without repeating Android and Robolectric plumbing. A test usually calls
 * them in this order: send to seed the server, login to store that user in Config, launch to start
 * the main screen, userTab to open the user page, then follow, list, row and clickRow on the
 * screens that open. The server's view of the result is read back through user, which reads the
 * stub server's store rather than the app's cache.
 */
package jy.DangMaLa.userinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.TestSupport;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.home.MainActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import stubserver.StubServer;

/** What the user-list tests share: commands sent to the server, a logged-in start, the user tab, list rows. */
final class Lists {
    /**
     * Each token stands for a seeded user whose list state the tests rely on; the comments give
     * the state each one starts in.
     */
    static final String USER1 = "token-user-1"; // babystate 0, lists created
    static final String USER2 = "token-user-2"; // babystate 1
    static final String USER3 = "token-user-3"; // babystate 0, no lists yet

    private Lists() {
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends one command as the app does and returns result[0]. */
    static JSONObject send(String command, String... keyValues) throws Exception {
        // Arguments are read as key, value pairs; the loop stops while i + 1 is still in range, so
        // an odd trailing key is dropped, e.g. ("usertoken", USER1) gives the single pair
        // usertoken -> token-user-1.
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // A one-slot array lets the callbacks set the reply from inside the lambdas; on error it
        // becomes an empty string, so the wait still ends and the JSON parse below throws.
        final String[] reply = new String[1];
        NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(new Command(command, params)),
                r -> reply[0] = r, e -> reply[0] = "");
        TestSupport.waitFor(() -> reply[0] != null);
        return new JSONObject(reply[0]).getJSONArray("result").getJSONObject(0);
    }

    /** Saves the user as the login screen does (token, id, user info). */
    static void login(String token) throws Exception {
        // Config is filled in the same order as a real login, so screens that read the token, id
        // or cached user info all find them.
        JSONObject data = send("getUserInfo", "usertoken", token).getJSONObject("data");
        Config.saveToken(ctx(), token);
        Config.saveUserId(ctx(), data.getInt("id"));
        Config.saveUserInfo(ctx(), data.toString());
    }

    /** The app from its launcher, with the start's lists fetched; the weekly guide already seen unless asked. */
    static MainActivity launch(boolean guide) throws Exception {
        if (!guide) {
            // Storing the current time as the last guide time keeps the guide screen from being
            // started, so the next started intent a test follows is the one it opened itself.
            Config.saveGuaidDialogTime(ctx(), System.currentTimeMillis());
        }
        final MainActivity main = (MainActivity) TestSupport.launch();
        // Waits until both the category list and the package count are cached, because the user
        // tab's progress figures are built from them.
        TestSupport.waitFor(() -> Config.getCategoryList(main) != null && !Config.getCategoryList(main).isEmpty()
                && Config.getPackageCount(main) > 0);
        return main;
    }

    /** Opens the user tab and returns its view. */
    static View userTab(MainActivity main) throws Exception {
        main.mNavigationBar.findViewWithTag("tabbar:3").performClick();
        // The short settle lets the fragment transaction commit before the fragment is looked up
        // by its tag.
        TestSupport.settle(50);
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("main_tab:3");
        return tab.getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Starts what the activity started last, as Robolectric recorded it. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = TestSupport.nextStarted(from);
        // Fails early with both class names if the last started screen is not the expected one,
        // instead of casting the wrong activity.
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return TestSupport.start(expected, intent);
    }

    /** A fresh view of the list's row, with the listeners the adapter binds. */
    static View row(ListView list, int position) {
        // Passing null as the convert view makes the adapter inflate a new row, so each call sees
        // the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    static void clickRow(ListView list, int position) {
        // The position is also passed as the item id.
        list.performItemClick(row(list, position), position, position);
    }

    static int count(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // A null adapter counts as zero rows, so waitFor can poll a list before its data has
        // arrived.
        return adapter == null ? 0 : adapter.getCount();
    }

    static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    static ListView list(Fragment fragment, int id) {
        return (ListView) fragment.getView().findViewById(id);
    }

    /** The server's record of user id, from its store. */
    static JSONObject user(int id) throws Exception {
        // The whole users table is dumped and parsed on every call, so the result always shows the
        // store's current state; an unknown id gives null.
        JSONArray users = new JSONArray(StubServer.store().dump("users"));
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("id") == id) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    static Fragment fragment(FragmentActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    static int drawable(View view) {
        // Gives the resource id the view's background drawable was built from, which tests compare
        // with CHECK_ON, CHECK_OFF or other drawables.
        return org.robolectric.Shadows.shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static final int CHECK_ON = R.drawable.check_on;
    static final int CHECK_OFF = R.drawable.check_off;
}
