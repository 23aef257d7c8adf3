/*
 * End-to-end tests of the community tab and the post editor against a store reset before each
 * test. Topics and users are seeded as JSON, the app is launched, and lists are polled until they
 * hold the expected row count. In the editor, rows sit in container_view. Text comes back from
 * InfoEditActivity as an activity result, and pictures come from a camera intent whose output file
 * the test writes itself. Uploads land in a per-test folder named by the qiniu.dir property.
 * Outcomes are checked by dumping the store's tips and matching the txt markup, where <split />
 * closes each block, <br /> stands for a newline and pictures are img tags.
 */
package jy.DangMaLa.expense;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static jy.DangMaLa.TestSupport.findText;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.TestSupport;
import jy.DangMaLa.account.InfoEditActivity;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.MyPostEditActivity;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.home.MainActivity;
import jy.DangMaLa.product.ProductListExperienceActivity;
import jy.DangMaLa.userinfo.MyExperienceActivity;
import jy.DangMaLa.view.ImagePushUpDialog;
import jy.DangMaLa.view.PushUpDialog;
import jy.DangMaLa.view.TextPushUpDialog;
import stubserver.StubServer;
import stubserver.StubStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The community tab: topics, search keywords, writing a post, my posts. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseJobsTest {
    private static final String PHONE = "13900000606";
    /**
     * Matches one picture block, its img tag plus the closing split. Group 1 captures the upload
     * key, which the tests expect as a file name in the uploads folder.
     */
    private static final Pattern IMG = Pattern.compile(
            "<img src=\"http://shop\\.example/img/(And_\\d+_\\d+)\\?imageView2/2/w/720\" class=\"postimg\" /><split />");

    /**
     * A fresh folder per test makes the file count in the upload test meaningful.
     */
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    private StubStore store;

    @Before
    public void setUp() {
        store = StubServer.store();
        // The reset means the seeded tips and later dumps hold only what this test made.
        store.reset();
        // Points picture uploads into this test's folder, where the assertions look for them.
        System.setProperty("qiniu.dir", uploads.getRoot().getPath());
    }

    @After
    public void tearDown() {
        // Cleared so a later test does not write into a folder JUnit has deleted.
        System.clearProperty("qiniu.dir");
    }

    @Test
    public void topicsArePagedRefreshedAndOpenTheDetail() throws Exception {
        // Topic 600 is pinned (istop 2) on board 1.
        StringBuilder tips = new StringBuilder("{\"id\":600,\"userid\":1,\"title\":\"置顶公告\",\"txt\":\"公告\",\"bbsid\":1,"
                + "\"istop\":2,\"isshow\":1,\"itime\":\"2017-01-01 08:00:00\",\"lastupdate\":\"2017-01-01 08:00:00\"}");
        // Adds topics 601 to 612. Their lastupdate seconds run 1 to 12, so 612 is the latest
        // updated.
        for (int i = 1; i <= 12; i++) {
            tips.append(String.format(",{\"id\":%d,\"userid\":2,\"title\":\"话题%d\",\"txt\":\"内容\",\"bbsid\":2,\"isshow\":1,"
                    + "\"itime\":\"2017-02-01 08:00:%02d\",\"lastupdate\":\"2017-05-01 08:00:%02d\"}", 600 + i, 600 + i, i, i));
        }
        store.seed("{\"tips\":[" + tips + "]}");
        MainActivity main = communityTab();
        TopFeedFragment feed = page(main, TopFeedFragment.class);
        final ListView list = (ListView) feed.getView().findViewById(R.id.feed_list_view);
        // The first page fills ten rows, headers and footers not counted.
        TestSupport.waitFor(() -> rows(list) == 10);

        // The pinned topic comes first as the compact row in its board's colour, then the latest updated.
        View pinned = list.getAdapter().getView(0, null, list);
        // A pinned row shows the compact ll layout and hides the regular rl one.
        assertTrue(pinned.findViewById(R.id.ll).getVisibility() == View.VISIBLE
                && pinned.findViewById(R.id.rl).getVisibility() == View.GONE);
        assertEquals("置顶公告", text(pinned, R.id.lltitle_text));
        // Board id 1 resolves to this board name through Config's board list.
        assertEquals("孕期交流", text(pinned, R.id.lltag_text));
        // Position 2 holds 话题612, whose lastupdate second 12 is the latest.
        assertEquals("话题612", text(list.getAdapter().getView(2, null, list), R.id.title_text));

        // Scrolling onto the footer loads page 2; past the last page the footer says so.
        scrollToFooter(feed, list);
        // Sixteen is the count the second page brings the list to.
        TestSupport.waitFor(() -> rows(list) == 16);
        scrollToFooter(feed, list);
        // Position 16 is right after the sixteen rows. Once no page is left, the footer there
        // shows no_more_content.
        TestSupport.waitFor(() -> main.getString(R.string.no_more_content).equals(
                ((TextView) list.getAdapter().getView(16, null, list)).getText().toString()));

        // Pull to refresh starts again from page 1 with what is new on the server.
        store.seed("{\"tips\":[{\"id\":613,\"userid\":2,\"title\":\"新话题\",\"txt\":\"新\",\"bbsid\":3,\"isshow\":1,"
                + "\"itime\":\"2017-06-01 08:00:00\",\"lastupdate\":\"2017-06-01 08:00:00\"}]}");
        // Topic 613 is seeded before the refresh, so page 1 reloads with it as the latest at
        // position 2.
        feed.onRefresh();
        TestSupport.waitFor(() -> rows(list) == 10 && "新话题".equals(text(list.getAdapter().getView(2, null, list), R.id.title_text)));

        list.performItemClick(null, 2, 2);
        Intent detail = started(main, FeedDetailsActivity.class);
        // The detail screen receives the topic id, its title and the "tip" type as extras.
        assertEquals(613, detail.getIntExtra("feed_id", 0));
        assertEquals("新话题", detail.getStringExtra("feed_title"));
        assertEquals("tip", detail.getStringExtra("feed_type"));
    }

    @Test
    public void searchKeywordsOpenTheExperienceSearch() throws Exception {
        // The stored config is read back and merged, so seeding it again keeps every other config
        // key.
        JSONObject config = new JSONObject(store.dump("config"));
        config.put("searchKey", new JSONArray().put("防胀气奶瓶").put("婴儿推车"));
        store.seed("{\"config\":" + config + "}");
        MainActivity main = communityTab();
        // The search page is polled because it attaches after the tab opens.
        TestSupport.waitFor(() -> page(main, SearchFragment.class) != null);
        View search = page(main, SearchFragment.class).getView();
        ViewGroup keywords = (ViewGroup) search.findViewById(R.id.lay_searched);
        // The keyword area holds one child view per configured keyword, in order.
        assertEquals(2, keywords.getChildCount());
        assertEquals("防胀气奶瓶", ((TextView) keywords.getChildAt(0)).getText().toString());

        keywords.getChildAt(1).performClick();
        Intent byTag = started(main, ProductListExperienceActivity.class);
        assertEquals("婴儿推车", byTag.getStringExtra("searchkey"));
        // A tapped keyword searches with type "type".
        assertEquals("type", byTag.getStringExtra("type"));

        // Enter searches the trimmed text; a blank box starts nothing.
        EditText box = (EditText) search.findViewById(R.id.et_keyword);
        box.setText("   ");
        // Only the key down is sent; a box holding only spaces starts no search.
        enter(box);
        // startedOrNull consumes queued intents, so the next check sees only the second search.
        assertEquals(null, startedOrNull(main, ProductListExperienceActivity.class));
        box.setText(" 纸尿裤 ");
        enter(box);
        // The keyword is trimmed before it is passed.
        assertEquals("纸尿裤", started(main, ProductListExperienceActivity.class).getStringExtra("searchkey"));
    }

    @Test
    public void aPostWithTwoTextsAPictureAndABoardReachesTheServerWhole() throws Exception {
        MainActivity main = communityTab();
        View add = main.findViewById(R.id.iv_add);
        // Logged out, "+" opens LoginActivity and shows login_first.
        add.performClick();
        started(main, LoginActivity.class);
        assertEquals(main.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());

        // login writes the id and token into Config directly, so "+" now opens the editor.
        login();
        add.performClick();
        Intent intent = started(main, MyPostEditActivity.class);
        assertEquals(1, intent.getIntExtra("infotype", 0));
        assertEquals(0, intent.getIntExtra("srcid", -1));
        MyPostEditActivity editor = TestSupport.start(MyPostEditActivity.class, intent);

        // The board picker lists Config's boards plus "其它话题".
        View top = editor.findViewById(R.id.ll_top);
        assertTrue(TestSupport.shown(top));
        top.performClick();
        // The board picker is the latest popup window.
        View boards = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertNotNull(findText(boards, "其它话题"));
        ((View) findText(boards, "育儿经验").getParent()).performClick();
        assertEquals("育儿经验", text(editor.getWindow().getDecorView(), R.id.label));

        ((EditText) editor.findViewById(R.id.edit_title)).setText("宝宝第一次出游");
        // Row 0 is the first text row. Its newline is stored as <br />.
        writeText(editor, row(editor, 0).findViewById(R.id.lltextid), "第一段\n第二行");
        openInsertRow(editor, 1);
        // The insert row opened at index 1 takes text through its ll_tvtext button.
        writeText(editor, row(editor, 1).findViewById(R.id.ll_tvtext), "第二段");
        // Tapping an existing text opens a dialog whose edit action sends it through
        // InfoEditActivity again, so 第二段 becomes 第二段改.
        row(editor, 1).findViewById(R.id.lltextid).performClick();
        writeText(editor, ShadowDialog.getLatestDialog().findViewById(R.id.tv_edit_text), "第二段改");
        openInsertRow(editor, 2);
        addPicture(editor, row(editor, 2));
        // The commit waits until the picture row reports its upload done.
        TestSupport.waitFor(() -> findText(row(editor, 2), "图片上传成功") != null);

        editor.findViewById(R.id.bt_commit).performClick();
        TestSupport.waitFor(editor::isFinishing);
        // A caller waiting for a result (ProductTipFragment, TipExperienceFragment) gets 122.
        assertEquals(MyPostEditActivity.RESULT_CODE_CAOGAO, shadowOf(editor).getResultCode());
        // The reward toast uses a custom view, so the text is read from its score_coin widget.
        assertEquals("积分+10，金币+5", text(ShadowToast.getLatestToast().getView(), R.id.score_coin));

        JSONObject tip = tip("宝宝第一次出游");
        assertEquals(1, tip.getInt("isshow"));
        // Picking 育儿经验 stores board id 2.
        assertEquals(2, tip.getInt("bbsid"));
        assertEquals(1, tip.getInt("infotype"));
        String txt = tip.getString("txt");
        // Blocks appear in row order: both texts, then the picture, which IMG requires to end the
        // string.
        assertTrue(txt, txt.startsWith("第一段<br />第二行<split />第二段改<split /><img "));
        Matcher img = IMG.matcher(txt);
        assertTrue(txt, img.find() && img.end() == txt.length());
        // The captured upload key names a file written into this test's folder.
        assertTrue(new File(uploads.getRoot(), img.group(1)).isFile());
    }

    @Test
    public void myPostsArePagedAndADraftReopensInTheEditor() throws Exception {
        // Logging in first yields the id the seeded tips are owned by.
        int me = login();
        // Tip 620 is a draft (isshow 2) on board 3 with text, picture, text. Tips 621 to 630 are
        // published, and 630 has the latest itime.
        StringBuilder tips = new StringBuilder(String.format("{\"id\":620,\"userid\":%d,\"title\":\"我的草稿\",\"bbsid\":3,\"isshow\":2,"
                + "\"txt\":\"草稿第一段<br />续<split /><img src=\\\"http://shop.example/img/d620.png\\\" class=\\\"postimg\\\" />"
                + "<split />草稿第二段<split />\",\"itime\":\"2017-03-01 08:00:00\"}", me));
        for (int i = 1; i <= 10; i++) {
            tips.append(String.format(",{\"id\":%d,\"userid\":%d,\"title\":\"经验%d\",\"txt\":\"内容\",\"bbsid\":2,\"isshow\":1,"
                    + "\"itime\":\"2017-02-01 08:00:%02d\"}", 620 + i, me, i, i));
        }
        store.seed("{\"tips\":[" + tips + "]}");
        MainActivity main = (MainActivity) TestSupport.launch();
        main.mNavigationBar.findViewWithTag("tabbar:3").performClick();
        TestSupport.settle(100);
        main.findViewById(R.id.post_entry).performClick();
        MyExperienceActivity mine = TestSupport.start(MyExperienceActivity.class, started(main, MyExperienceActivity.class));
        final ListView list = (ListView) mine.findViewById(R.id.feed_list_view);
        TestSupport.waitFor(() -> rows(list) == 10);
        // A draft's title is shown with the [草稿] prefix.
        assertEquals("[草稿]我的草稿", text(list.getAdapter().getView(1, null, list), R.id.title_text));
        // Reporting every row visible and then idle loads the next page, which adds the eleventh
        // row.
        mine.onScroll(list, 0, 12, 12);
        mine.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitFor(() -> rows(list) == 11);

        list.performItemClick(null, 2, 2);
        // Position 2 opens the latest published tip, 630.
        assertEquals(630, started(mine, FeedDetailsActivity.class).getIntExtra("feed_id", 0));
        // A draft opens in the editor rather than the detail screen.
        list.performItemClick(null, 1, 1);
        Intent intent = started(mine, MyPostEditActivity.class);
        assertEquals(620, intent.getIntExtra("id", 0));
        MyPostEditActivity editor = TestSupport.start(MyPostEditActivity.class, intent);
        assertEquals("我的草稿", ((EditText) editor.findViewById(R.id.edit_title)).getText().toString());
        // Board 3 resolves to 好物分享.
        assertEquals("好物分享", text(editor.getWindow().getDecorView(), R.id.label));
        // Each split block becomes one row, with <br /> turned back into a newline.
        assertEquals("草稿第一段\n续", text(row(editor, 0), R.id.lltextid));
        assertNotNull(row(editor, 1).findViewById(R.id.reimageid));
        assertEquals("草稿第二段", text(row(editor, 2), R.id.lltextid));

        editor.findViewById(R.id.bt_commit).performClick();
        TestSupport.waitFor(editor::isFinishing);
        JSONObject tip = tip("我的草稿");
        // Committing the draft publishes it and keeps its board and its txt exactly.
        assertEquals(1, tip.getInt("isshow"));
        assertEquals(3, tip.getInt("bbsid"));
        assertEquals("草稿第一段<br />续<split /><img src=\"http://shop.example/img/d620.png\" class=\"postimg\" /><split />"
                + "草稿第二段<split />", tip.getString("txt"));
        // PostSuccessEvent reloads the list: the post is published now.
        TestSupport.waitFor(() -> rows(list) == 10
                && "我的草稿".equals(text(list.getAdapter().getView(1, null, list), R.id.title_text)));
    }

    /** The upload guard, and deleting a picture or a text while a picture uploads, keep the post whole. */
    @Test
    public void editsWhileAPictureUploadsKeepTheRowsInStep() throws Exception {
        login();
        MyPostEditActivity editor = TestSupport.start(MyPostEditActivity.class, editorIntent());
        writeText(editor, row(editor, 0).findViewById(R.id.lltextid), "要删的字");
        openInsertRow(editor, 1);
        writeText(editor, row(editor, 1).findViewById(R.id.ll_tvtext), "留下的字");
        openInsertRow(editor, 2);
        // The camera reply is queued, so this picture is still uploading at the next tap.
        addPicture(editor, row(editor, 2));
        // Still uploading (its reply waits on the main looper): nothing is sent.
        editor.findViewById(R.id.bt_commit).performClick();
        assertEquals("您还有图片正在上传中，请稍后提交 ...", ShadowToast.getTextOfLatestToast());

        // Deleting the uploading picture drops its row and cancels its upload.
        row(editor, 2).findViewById(R.id.reimageid).performClick();
        ((ImagePushUpDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tv_delete_image).performClick();
        // Another picture in another place, then the first text goes while it uploads.
        openInsertRow(editor, 1);
        addPicture(editor, row(editor, 1));
        // Deleting the first text moves the uploading picture to row 0, where its upload must
        // still land.
        row(editor, 0).findViewById(R.id.lltextid).performClick();
        ((TextPushUpDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tv_delete_text).performClick();
        TestSupport.waitFor(() -> findText(row(editor, 0), "图片上传成功") != null);

        ((EditText) editor.findViewById(R.id.edit_title)).setText("一张图一段字");
        editor.findViewById(R.id.bt_commit).performClick();
        TestSupport.waitFor(editor::isFinishing);
        String txt = tip("一张图一段字").getString("txt");
        Matcher img = IMG.matcher(txt);
        // The post must be the picture block followed by the remaining text and nothing else.
        assertTrue(txt, img.lookingAt() && txt.substring(img.end()).equals("留下的字<split />"));
        // The deleted picture's upload was cancelled: only the kept one is stored.
        assertEquals(1, uploads.getRoot().list().length);
        assertTrue(new File(uploads.getRoot(), img.group(1)).isFile());
    }

    @Test
    public void aDraftIsSavedAfterTheTitleAndBodyChecks() throws Exception {
        login();
        MyPostEditActivity editor = TestSupport.start(MyPostEditActivity.class, editorIntent());
        // The tip count before the save attempts is the baseline.
        int before = new JSONArray(store.dump("tips")).length();
        editor.findViewById(R.id.bt_save).performClick();
        // The title is checked before the body.
        assertEquals(editor.getString(R.string.title_input_tip), ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.edit_title)).setText("还没写完");
        editor.findViewById(R.id.bt_save).performClick();
        assertEquals(editor.getString(R.string.content_empty_tip), ShadowToast.getTextOfLatestToast());
        // The settle gives any request time to arrive; the unchanged count shows neither failed
        // save reached the server.
        TestSupport.settle(200);
        assertEquals(before, new JSONArray(store.dump("tips")).length());

        writeText(editor, row(editor, 0).findViewById(R.id.lltextid), "草稿内容");
        editor.findViewById(R.id.bt_save).performClick();
        TestSupport.waitFor(editor::isFinishing);
        assertEquals(editor.getString(R.string.post_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(MyPostEditActivity.RESULT_CODE_CAOGAO, shadowOf(editor).getResultCode());
        JSONObject tip = tip("还没写完");
        // A draft is saved with isshow 2, and board 0 when no board was chosen.
        assertEquals(2, tip.getInt("isshow"));
        assertEquals(0, tip.getInt("bbsid"));
        assertEquals("草稿内容<split />", tip.getString("txt"));
    }

    // ------------------------------------------------------------------ helpers

    private int login() {
        Context context = RuntimeEnvironment.getApplication();
        // PHONE is fixed, which is possible because setUp resets the store first.
        int id = store.addUser(PHONE, "pw606", "社区妈妈");
        // Storing the id and token in Config logs the app in without the login screen.
        Config.saveUserId(context, id);
        Config.saveToken(context, store.token(PHONE));
        return id;
    }

    /** The extras ExpenseFragment's "+" (and ProductTipFragment's header) pass. */
    private static Intent editorIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), MyPostEditActivity.class)
                .putExtra("infotype", 1).putExtra("srcid", 0);
    }

    private MainActivity communityTab() throws Exception {
        MainActivity main = (MainActivity) TestSupport.launch();
        // Waits until the launch has loaded the buy source and board list, which the community
        // pages read.
        TestSupport.waitFor(() -> Config.getBuySource(main) != null && Config.getBBSList(main) != null);
        main.mNavigationBar.findViewWithTag("tabbar:1").performClick();
        TestSupport.settle(100);
        return main;
    }

    private static <T extends Fragment> T page(MainActivity main, Class<T> cls) {
        // The community pages are child fragments of the fragment tagged "main_tab:1"; only those
        // with a view count.
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("main_tab:1");
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.getView() != null) {
                return cls.cast(f);
            }
        }
        return null;
    }

    private static int rows(ListView list) {
        // -1 before an adapter exists keeps count-based waits false. Header and footer rows are
        // subtracted.
        return list.getAdapter() == null ? -1
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** As the list reports a scroll that ends with its footer row in view. */
    private static void scrollToFooter(TopFeedFragment feed, ListView list) {
        int all = list.getAdapter().getCount();
        // Reports first item 0 with every item visible, so the last visible item is the footer.
        feed.onScroll(list, 0, all, all);
        feed.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static Intent started(Activity from, Class<?> cls) {
        Intent intent = startedOrNull(from, cls);
        assertNotNull("not started: " + cls.getSimpleName(), intent);
        return intent;
    }

    private static Intent startedOrNull(Activity from, Class<?> cls) {
        // Intents that do not match are consumed and dropped while searching.
        for (Intent i; (i = TestSupport.nextStarted(from)) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private static void enter(EditText box) {
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static View row(MyPostEditActivity editor, int i) {
        return ((ViewGroup) editor.findViewById(R.id.container_view)).getChildAt(i);
    }

    /** Taps the add button of row i: the insert row (text / picture / cancel) opens in its place. */
    private static void openInsertRow(MyPostEditActivity editor, int i) {
        View row = row(editor, i);
        // Text rows add through llimageid and picture rows through reimageaddid.
        View add = row.findViewById(R.id.llimageid) != null ? row.findViewById(R.id.llimageid) : row.findViewById(R.id.reimageaddid);
        add.performClick();
        // After the tap, row i must hold the insert row.
        assertNotNull(row(editor, i).findViewById(R.id.ll_tvtext));
    }

    /** Taps the view, writes the text in InfoEditActivity and brings its result back. */
    private static void writeText(MyPostEditActivity editor, View tap, String text) {
        tap.performClick();
        // Takes the next intent started for a result, which must open InfoEditActivity.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(InfoEditActivity.class.getName(), request.intent.getComponent().getClassName());
        InfoEditActivity edit = TestSupport.start(InfoEditActivity.class, request.intent);
        ((EditText) edit.findViewById(R.id.edit_text)).setText(text);
        edit.findViewById(R.id.right_view).performClick();
        // The result is handed back to the editor by hand with InfoEditActivity's code and intent.
        shadowOf(editor).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    /** Taps the insert row's picture button, takes a photo (a PNG the camera writes) and returns it. */
    private static void addPicture(MyPostEditActivity editor, View insertRow) throws Exception {
        insertRow.findViewById(R.id.ll_tvteimage).performClick();
        // Waits for the chooser dialog to be showing before tapping its camera button.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PushUpDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 200 by 100 PNG at the capture intent's output path, where the editor reads the
        // photo.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(out.getPath()));
        // RESULT_OK with no data, since the picture is already at EXTRA_OUTPUT.
        shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    private JSONObject tip(String title) throws Exception {
        JSONArray tips = new JSONArray(store.dump("tips"));
        for (int i = 0; i < tips.length(); i++) {
            if (title.equals(tips.getJSONObject(i).optString("title"))) {
                return tips.getJSONObject(i);
            }
        }
        // The failure message includes the whole tip dump.
        throw new AssertionError("no tip " + title + " in " + tips);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

}
