/*
 * On create, builds the layout without the base title bar, registers with App, wires the tab bar
 * to onTabSelected, restores or picks the first tab and asks for start data. onTabSelected hides
 * the last tab's fragment, then shows or adds the chosen one, found by its tag. mTabIndex is saved
 * so recreation can pick up the same tab. requestStartData sends only the commands that are due,
 * and saveStartData stores each successful reply through Config along with its fetch time, so
 * later starts skip what is still fresh.
 */
package jy.DangMaLa.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.expense.ExpenseFragment;
import jy.DangMaLa.home.view.NavigationTabBarFour;
import jy.DangMaLa.product.ConfigInfo;
import jy.DangMaLa.tab.TabProductFragment;
import jy.DangMaLa.userinfo.UserFragment;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The launcher: four tabs (home, community, products, account) under the bar of
 * NavigationTabBarFour. Each tab's fragment is added on its first showing and then only hidden and
 * shown. On start it fetches, in one batched request, the config and the lists that Config keeps
 * for the other screens.
 */
public class MainActivity extends BaseActivity implements OnMainTabClickedListener {
    /**
     * Each fragment's tag is this plus its index, e.g. "main_tab:2", which is how fragments
     * restored by the system are found again.
     */
    private static final String TAB_TAG = "main_tab:";
    private static final String KEY_TAB_INDEX = "tab_index";
    /**
     * A second back press within this time leaves the app.
     */
    private static final long EXIT_INTERVAL = 2000;

    /**
     * The fragment of each tab, in the bar's order.
     */
    private static final String[] TAB_FRAGMENTS = new String[] {
            HomeFragment.class.getName(), ExpenseFragment.class.getName(),
            TabProductFragment.class.getName(), UserFragment.class.getName() };

    public NavigationTabBarFour mNavigationBar;

    /**
     * -1 means no tab has been shown yet, so the first onTabSelected has nothing to hide.
     */
    private int mTabIndex = -1;

    private long mBackPressedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every tab draws its own title.
        setContentView(R.layout.main, true);
        // Paired with App.popActivityRemove in onDestroy.
        App.addActivity(this);

        mNavigationBar = (NavigationTabBarFour) findViewById(R.id.navigator_tab_bar);
        mNavigationBar.setOnTabSelectListener(this);

        if (savedInstanceState != null) {
            // The fragments come back by themselves, with their hidden state.
            mTabIndex = savedInstanceState.getInt(KEY_TAB_INDEX, 0);
            // mTabIndex is restored first, so the next onTabSelected hides the right fragment.
            mNavigationBar.selectAt(mTabIndex);
        } else {
            // The bar selects tab 0 without telling its listener.
            onTabSelected(0, "");
        }

        // Runs on every creation, recreation included; it returns early when nothing is due.
        requestStartData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putInt(KEY_TAB_INDEX, mTabIndex);
    }

    @Override
    public void onTabSelected(int index, String key) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Reselecting the current tab hides nothing and just shows its fragment again.
        if (mTabIndex != -1 && mTabIndex != index) {
            Fragment current = fm.findFragmentByTag(TAB_TAG + mTabIndex);
            if (current != null) {
                ft.hide(current);
            }
        }
        Fragment fragment = fm.findFragmentByTag(TAB_TAG + index);
        if (fragment == null) {
            Bundle args = new Bundle();
            // The key reaches the fragment only when it is first made; later selections of that
            // tab with another key do not change it.
            args.putString("key", key);
            // index must be from 0 to 3, the range of TAB_FRAGMENTS.
            fragment = Fragment.instantiate(this, TAB_FRAGMENTS[index], args);
            ft.add(R.id.fragment_container, fragment, TAB_TAG + index);
        } else {
            ft.show(fragment);
        }
        // Allowing state loss keeps a tap that comes after onSaveInstanceState from throwing,
        // though that change may then not be restored.
        ft.commitAllowingStateLoss();
        mTabIndex = index;
    }

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // mBackPressedTime starts at 0, so the first press always toasts. With a press at 10000
        // ms, a second at 11500 (1500 ms later, within 2000) finishes, while one at 12500 only
        // toasts again and restarts the wait.
        if (now - mBackPressedTime > EXIT_INTERVAL) {
            mBackPressedTime = now;
            Utils.showToast(this, R.string.exit_tips);
        } else {
            finish();
        }
    }

    /**
     * getConfig at most every five minutes (Config.saveBuySourceFetchTime), and the tags, subjects
     * and boards at most once a day (Config.saveTagsFetchTime), all in one request. Each reply
     * entry is matched by its "commond".
     */
    private void requestStartData() {
        long now = System.currentTimeMillis();
        List<Command> cmds = new ArrayList<Command>();
        // A command is due when the current time is past the value Config returns for it.
        if (now > Config.getBuySourceFetchTime(this)) {
            cmds.add(new Command("getConfig", new HashMap<String, String>()));
        }
        if (now > Config.getTagsFetchTime(this)) {
            cmds.add(new Command("getTags", new HashMap<String, String>()));
            cmds.add(new Command("getSubjects", new HashMap<String, String>()));
            cmds.add(new Command("getBBSList", new HashMap<String, String>()));
        }
        // When nothing is due, no request is sent at all.
        if (cmds.isEmpty()) {
            return;
        }

        // All due commands travel as one set of form fields.
        Map<String, String> params = Utils.getParams(cmds.toArray(new Command[cmds.size()]));
        NetworkRequest.getInstance().post("http://api.example/NewApi", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        // A missing "result" array or malformed JSON throws JSONException, which
                        // is caught below, so nothing is saved.
                        saveStartData(new JSONObject(response).getJSONArray("result"));
                    } catch (JSONException e) {
                        // kept from the last fetch; the next start asks again
                    }
                }
            }
        }, new Response.ErrorListener() {
            // Network failures are ignored; since no fetch time is saved, the next start asks
            // again.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    private void saveStartData(JSONArray result) throws JSONException {
        long now = System.currentTimeMillis();
        boolean tagsSaved = false;
        for (int i = 0; i < result.length(); i++) {
            JSONObject dataObj = result.getJSONObject(i);
            String command = dataObj.optString("commond", "");
            // An entry with a non-zero code, or with no code at all (read as -1), is skipped, so
            // its fetch time is not saved.
            if (dataObj.optInt("code", -1) != 0) {
                continue;
            }

            // Commands are matched case-insensitively, and an entry that matches no command is
            // ignored.
            if (command.equalsIgnoreCase("getConfig")) {
                String json = dataObj.optString("data", "");
                if (!TextUtils.isEmpty(json)) {
                    Gson gson = new GsonBuilder().create();
                    ConfigInfo info = gson.fromJson(json, ConfigInfo.class);
                    Config.saveBuySource(this, info);
                    // The fetch time is saved only after the config itself has been saved, so a
                    // failed parse leaves getConfig due.
                    Config.saveBuySourceFetchTime(this, now);
                    Config.savePackageCount(this, info.packageCount);
                }
            }

            if (command.equalsIgnoreCase("getTags")) {
                JSONObject tags = dataObj.optJSONObject("data");
                if (tags != null) {
                    saveTags(tags, "scene", Config.TAGS_SCENE);
                    saveTags(tags, "hotcategory", Config.TAGS_HOTCATEGORY);
                    saveTags(tags, "category", Config.TAGS_CATEGORY);
                    saveTags(tags, "age", Config.TAGS_AGE);
                    // Only a saved getTags entry sets the shared fetch time. A failed getSubjects
                    // or getBBSList in the same reply is therefore not asked again until the next
                    // time tags are due.
                    tagsSaved = true;
                }
            }

            if (command.equalsIgnoreCase("getSubjects")) {
                JSONArray subjects = dataObj.optJSONArray("data");
                if (subjects != null) {
                    Config.saveSubjects(this, Config.SUBJECTS, subjects.toString());
                }
            }

            if (command.equalsIgnoreCase("getBBSList")) {
                JSONArray bbsList = dataObj.optJSONArray("data");
                if (bbsList != null) {
                    Config.saveBBs(this, Config.BBSLIST, bbsList.toString());
                }
            }
        }
        if (tagsSaved) {
            Config.saveTagsFetchTime(this, now);
        }
    }

    private void saveTags(JSONObject tags, String name, String key) {
        // A missing array leaves that key's stored value as it was.
        JSONArray list = tags.optJSONArray(name);
        if (list != null) {
            Config.saveTags(this, key, list.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.popActivityRemove(this);
    }
}
