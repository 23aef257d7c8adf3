/*
 * Gives the Robolectric tests a common way to open screens against StubServer and to wait for
 * replies that arrive off the main thread. launch and start both call StubServer.ensureStarted
 * before building an activity, so any test can open a screen first. waitFor and settle drain the
 * main looper over and over, because work posted back from other threads only runs when the looper
 * is idled. findText and shown let assertions search a view tree or check visibility without
 * failing on a missing view.
 */
package jy.DangMaLa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the server replacement, the app's start from its launcher, and waiting for replies. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the server replacement (once per JVM) and launches the app's launcher activity. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws Exception {
        StubServer.ensureStarted();
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the package manager, so the manifest decides which
        // activity starts rather than a class named here; with no launcher declared, intent is
        // null and the next line throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // buildActivity needs a class, so the component's class name is loaded by reflection; this
        // is the unchecked cast the annotation covers.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist before the caller inspects them.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /** Starts the activity the app would start with this intent, as the caller built it. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        StubServer.ensureStarted();
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads), at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, and the condition is checked after each idle, so a
        // condition that already holds returns on the first pass without any sleep.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // fail throws an AssertionError, the only exit besides a true condition; because the
            // check follows the condition, a condition that turns true on the last pass still
            // passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // The short sleep lets background threads post their replies before the next idle runs
            // them.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, for replies that change nothing a test can wait on. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // With millis of zero the loop body never runs, so settle(0) only does the final idle and
        // flushes work already queued.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity started next by the given one, as Robolectric recorded it. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The first TextView under view that shows exactly this text. */
    public static TextView findText(View view, String text) {
        // Searches depth-first: a matching view is returned before its children are checked, and
        // children are visited in index order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // null means no TextView in the subtree shows exactly this text, including a leaf view
        // that does not match.
        return null;
    }

    /**
     * True only for a non-null view whose isShown holds, which also needs every ancestor visible;
     * a missing view counts as not shown instead of throwing.
     */
    public static boolean shown(View view) {
        return view != null && view.isShown();
    }
}
