/*
 * Gives the home tests one way to find views, fragments and started intents, and to set up state.
 * View searches walk the tree depth first and keep only shown views, so content on hidden tabs or
 * in gone rows is not matched. seed and dump pass JSON to and from the shared StubServer store.
 * login writes only local Config values.
 */
package jy.DangMaLa.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.Config;
import stubserver.StubServer;

/** What the home tests share: finding views and fragments, a logged-in user, the server's state. */
final class HomeTestViews {
    private HomeTestViews() {
    }

    /** The shown views of this type under root, in layout order. */
    static <T> List<T> all(View root, Class<T> type, List<T> out) {
        // isShown holds only when the view and all its ancestors are visible and attached to a
        // window.
        if (type.isInstance(root) && root.isShown()) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
        return out;
    }

    static <T> List<T> all(Activity a, Class<T> type) {
        return all(a.getWindow().getDecorView(), type, new ArrayList<T>());
    }

    /** The first shown view with this id. */
    static View shown(View root, int id) {
        // Returns the first match in depth-first order, parents before children, or null if no
        // shown view has the id.
        for (View v : all(root, View.class, new ArrayList<View>())) {
            if (v.getId() == id) {
                return v;
            }
        }
        return null;
    }

    static View shown(Activity a, int id) {
        return shown(a.getWindow().getDecorView(), id);
    }

    /** The first shown TextView whose text is this. */
    static TextView withText(Activity a, String text) {
        for (TextView v : all(a, TextView.class)) {
            if (text.equals(v.getText().toString())) {
                return v;
            }
        }
        return null;
    }

    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        // Returns the first attached support fragment of that type, or null.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static void click(ListView list, int position) {
        // Builds a fresh row view with a null convertView instead of using a laid-out child. The
        // position is a list position, which counts header views.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** Shows the list's last row (its footer, below the last item), as a user's scroll would; the list reports it to its scroll listener. */
    static void scrollToEnd(ListView list) {
        // Selecting count - 2, the last item above the footer, brings the footer into view. Idling
        // the main looper for 100 ms runs the layout and scroll callbacks.
        list.setSelection(list.getCount() - 2);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    static void login(Context c, int userId, String token) {
        Config.saveUserId(c, userId);
        Config.saveToken(c, token);
    }

    static String dump(String key) {
        return StubServer.store().dump(key);
    }

    static void seed(String json) {
        // Every single quote becomes a double quote, so seeded text cannot contain an apostrophe.
        StubServer.store().seed(json.replace('\'', '"'));
    }

    static Intent startedFor(Activity a, Class<?> cls) {
        // Takes the next started intent off the queue. It fails when nothing was started or when
        // another activity was started.
        Intent i = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        if (i == null || !cls.getName().equals(i.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + ", started " + i);
        }
        return i;
    }
}
