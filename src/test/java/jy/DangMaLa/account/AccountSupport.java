/*
 * Static helpers shared by the account tests. They create users on the shared StubServer store,
 * log in through the real LoginActivity, reach the user tab and read widget text. Every user gets
 * PASSWORD, so logging in needs only the phone. Phones come from one counter with a random start,
 * which keeps them unique across tests that reuse the store without resetting it.
 */
package jy.DangMaLa.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import jy.DangMaLa.R;
import jy.DangMaLa.TestSupport;
import jy.DangMaLa.home.MainActivity;
import jy.DangMaLa.userinfo.UserFragment;
import stubserver.StubServer;
import stubserver.StubStore;

import static org.junit.Assert.assertEquals;

/** What the account tests share: server users, logging in through LoginActivity, the user tab. */
final class AccountSupport {
    static final String PASSWORD = "secret1";
    /**
     * The start is below 80,000,000, so phones keep eight digits for at least 20,000,000 more
     * calls. A start of 1234 makes the first phone "13900001235".
     */
    private static final AtomicInteger SEQ = new AtomicInteger(new Random().nextInt(80000000));

    private AccountSupport() {
    }

    static StubStore store() {
        return StubServer.store();
    }

    /** A phone no other test has used in this server's life. */
    static String newPhone() {
        // incrementAndGet is atomic, so concurrent callers still get distinct phones.
        return String.format(Locale.US, "139%08d", SEQ.incrementAndGet());
    }

    /** A server user with this phone and name; fields (JSON members of data.json's user) replace the defaults. */
    static int addUser(String phone, String name, String fields) {
        // The store assigns the id. With fields null the user keeps the store's default record.
        int id = store().addUser(phone, PASSWORD, name);
        if (fields != null) {
            // Rewrites the same record with its id, phone, password, name and current token, then
            // appends fields. Fields must be comma-separated JSON members without braces. The
            // phone and name are spliced in unescaped, so they must contain no quotes.
            store().seed("{\"users\":[{\"id\":" + id + ",\"phone\":\"" + phone + "\",\"password\":\"" + PASSWORD
                    + "\",\"username\":\"" + name + "\",\"usertoken\":\"" + store().token(phone) + "\"," + fields + "}]}");
        }
        return id;
    }

    /** Logs in on the login screen the intent opens (as its caller built it), and waits until it closes. */
    static LoginActivity logIn(Intent intent, String phone) throws Exception {
        // The caller's intent is passed through unchanged, so any extras it carries reach
        // LoginActivity.
        final LoginActivity login = TestSupport.start(LoginActivity.class, intent);
        ((EditText) login.findViewById(R.id.edit_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.edit_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // A successful login closes the screen, so isFinishing is the signal to stop waiting.
        TestSupport.waitFor(login::isFinishing);
        return login;
    }

    /** Shows the account tab of the launched app and returns its view; started screens so far are dropped. */
    static View userTab(Activity main) throws Exception {
        ((MainActivity) main).mNavigationBar.findViewWithTag("tabbar:3").performClick();
        // The settle lets the tab's fragment attach and create its view before the search.
        TestSupport.settle(100);
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof UserFragment) {
                return f.getView();
            }
        }
        // Reached when no attached fragment is a UserFragment.
        throw new AssertionError("no user tab");
    }

    /**
     * Pops every queued started intent, so a later started() sees only screens launched after this
     * call.
     */
    static void drainStarted(Activity activity) {
        while (TestSupport.nextStarted(activity) != null) {
            // dropped
        }
    }

    /** The screen the activity started next, checked against the expected class. */
    static Intent started(Activity activity, Class<?> expected) {
        Intent intent = TestSupport.nextStarted(activity);
        // A missing intent is compared as null, so the assertion fails with both names instead of
        // throwing a NullPointerException.
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searching from the decor view reaches any widget in the activity's window.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** yyyy-MM-dd, days from today (negative: in the past). */
    static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        // Locale.US keeps the digits ASCII. day(-20) gives the date twenty days before today.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }
}
