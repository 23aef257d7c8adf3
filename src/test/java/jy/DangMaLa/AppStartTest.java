/*
 * Robolectric test of the app's start: TestSupport launches it, and the test checks MainActivity's
 * navigation bar titles, waits for the start-up fetch to fill the Config lists from StubServer's
 * data, waits for the home list to fill, and clicks each tab to confirm its fragment is the one
 * visible. The static texts and findFirst helpers walk the view tree depth first and look only at
 * shown views.
 */
package jy.DangMaLa;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.expense.ExpenseFragment;
import jy.DangMaLa.home.HomeFragment;
import jy.DangMaLa.home.MainActivity;
import jy.DangMaLa.tab.TabProductFragment;
import jy.DangMaLa.userinfo.UserFragment;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start: the app from its launcher, its four tabs, and the start's fetch into Config. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensFourTabsAndFetchesTheLists() throws Exception {
        final Activity activity = TestSupport.launch();
        assertTrue(activity instanceof MainActivity);
        MainActivity main = (MainActivity) activity;

        // The two arrays pair by index with the bar's tabs tagged tabbar:0 to tabbar:3, so
        // reordering one means reordering both.
        String[] titles = { "home", "expense", "subject", "account" };
        Class<?>[] fragments = { HomeFragment.class, ExpenseFragment.class, TabProductFragment.class, UserFragment.class };
        ViewGroup bar = main.mNavigationBar;
        List<String> shownTitles = texts(bar, new ArrayList<String>());
        for (String title : titles) {
            // Titles are looked up by resource name, so the check follows the displayed, localised
            // text rather than a literal.
            int id = activity.getResources().getIdentifier(title, "string", activity.getPackageName());
            assertTrue(shownTitles.contains(activity.getString(id)));
        }

        // The start's fetch fills the lists that the other screens read from Config.
        TestSupport.waitFor(() -> Config.getCategoryList(activity) != null && Config.getBBSList(activity) != null);
        // The first cached name must appear quoted in the stub store's dump, tying Config's data
        // to what the server served.
        assertTrue(StubServer.store().dump("categoryGroups").contains("\"" + Config.getCategoryList(activity).get(0).name + "\""));
        assertTrue(StubServer.store().dump("boards").contains("\"" + Config.getBBSList(activity).get(0).bbsName + "\""));
        assertFalse(Config.getHotCategoryList(activity).isEmpty());
        assertFalse(Config.getSubjectList(activity).isEmpty());

        // The home tab lists the server's feed.
        final ListView list = findFirst(activity.getWindow().getDecorView(), ListView.class);
        // More rows than headers and footers means at least one real feed item has arrived.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());

        for (int i = 0; i < 4; i++) {
            bar.findViewWithTag("tabbar:" + i).performClick();
            TestSupport.settle(100);
            Fragment shown = visible((FragmentActivity) activity);
            assertTrue(fragments[i].isInstance(shown));
        }
        System.out.println("Screen: " + texts(activity.getWindow().getDecorView(), new ArrayList<String>()));
    }

    private static Fragment visible(FragmentActivity activity) {
        Fragment shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                // Fails when a second visible fragment turns up, so each tab must hide the others.
                assertEquals(null, shown);
                shown = f;
            }
        }
        return shown;
    }

    static List<String> texts(View view, List<String> out) {
        // Hidden views and empty texts are skipped; out is filled in tree order and returned for
        // chaining.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    static <T> T findFirst(View view, Class<T> type) {
        // Returns the first match in depth-first order, or null; a hidden match is passed over and
        // its children are still searched.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
