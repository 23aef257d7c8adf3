/*
 * End-to-end Robolectric tests for the user's lists: bought items, liked products, the stage
 * checklist, the stock quiz, creating lists, the hospital bag and another user's page. Each test
 * logs in a seeded user with the Lists helpers, opens a screen, waits for asynchronous server
 * replies with TestSupport.waitFor, presses views, and then checks both the screen and the user
 * record kept in the stub server's store. Many checks poll instead of asserting at once, because
 * saving and the refresh that follows run asynchronously. The store is reset before every test, so
 * no test depends on changes made by another.
 */
package jy.DangMaLa.userinfo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.TestSupport;
import jy.DangMaLa.account.PrivateLetterContentActivity;
import jy.DangMaLa.account.ToBuyActivity;
import jy.DangMaLa.home.MainActivity;
import jy.DangMaLa.product.NewProductDetailsActivity;
import jy.DangMaLa.product.ProductAddToBuyActivity;
import jy.DangMaLa.product.ProductListExperienceActivity;
import jy.DangMaLa.stocklist.OtherBuyFragment;
import jy.DangMaLa.stocklist.OtherLikeFragment;
import jy.DangMaLa.stocklist.OthetTipExperienceFragment;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import stubserver.StubServer;

import static jy.DangMaLa.userinfo.Lists.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user list jobs, each from the user tab or the screen the app opens, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class UserListJobsTest {

    @Before
    public void freshServer() {
        // Tests change user records (buyclass, tobuyclass, liked, packageTxt), so the seeded data
        // is restored before each one.
        StubServer.store().reset();
    }

    @Test
    public void boughtListOpensRecordsAndRemovesItemsAndClasses() throws Exception {
        // Type 2 with opt add puts class 102 on user 1's bought classes on the server before
        // login, giving the bought list a class that has no product record yet.
        send("manageClassList", "usertoken", USER1, "classids", "102", "type", "2", "opt", "add");
        login(USER1);
        MainActivity main = launch(false);
        View tab = userTab(main);
        assertEquals("我已买的东东(1)", text(tab, R.id.tv_mybuy));
        click(tab, R.id.tv_mybuy);
        final BuyActivity buy = follow(main, BuyActivity.class);
        final ListView list = list(buy, R.id.class_list);
        TestSupport.waitFor(() -> count(list) == 4);
        // 奶粉: the record of product 1; 奶瓶: a bought class with no record yet
        assertEquals("奶粉", text(row(list, 0), R.id.class_title));
        assertEquals("美乐 金装婴儿配方奶粉", text(row(list, 1), R.id.product_name));
        assertEquals("点击补全您已买的商品", text(row(list, 3), R.id.product_price));

        clickRow(list, 1);
        Intent review = TestSupport.nextStarted(buy);
        assertEquals(ProductReviewDetailActivity.class.getName(), review.getComponent().getClassName());
        // The extra carries the record's id (3), not the product's id (1).
        assertEquals(3, review.getIntExtra("id", 0));
        clickRow(list, 3);
        Intent add = TestSupport.nextStarted(buy);
        assertEquals(ProductAddToBuyActivity.class.getName(), add.getComponent().getClassName());
        // This screen passes the class id as a String extra, while the product list screen
        // receives it as an int.
        assertEquals("102", add.getStringExtra("category_id"));

        // In manage mode the row checkbox removes the row instead of marking it, after a confirm
        // dialog.
        buy.findViewById(R.id.right_view).performClick(); // 管理
        // Removing the class-only row is a class removal: the success toast differs from a record
        // removal, and the server's buyclass keeps only 101.
        row(list, 3).findViewById(R.id.item_cb).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> count(list) == 3);
        assertEquals(buy.getString(R.string.remove_bought_success), ShadowToast.getTextOfLatestToast());
        assertEquals("[101]", user(1).getJSONArray("buyclass").toString());

        // After the first removal the product record is still row 1; removing it shows the
        // record-removal toast instead.
        row(list, 1).findViewById(R.id.item_cb).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> count(list) == 2);
        assertEquals(buy.getString(R.string.buy_remove_success), ShadowToast.getTextOfLatestToast());
        // the user's counts come back from getUserInfo to the user tab
        TestSupport.waitFor(() -> "我已买的东东(0)".equals(text(tab, R.id.tv_mybuy)));
    }

    @Test
    public void likedListOpensProductsAndFollowsRemovedLikes() throws Exception {
        login(USER2);
        MainActivity main = launch(false);
        View tab = userTab(main);
        assertTrue(TestSupport.shown(tab.findViewById(R.id.tv_mylike)));
        click(tab, R.id.tv_mylike);
        final LikeActivity like = follow(main, LikeActivity.class);
        final ListView list = list(like, R.id.class_list);
        TestSupport.waitFor(() -> count(list) == 4);
        assertEquals("婴儿推车", text(row(list, 2), R.id.class_title));

        clickRow(list, 1);
        Intent details = TestSupport.nextStarted(like);
        assertEquals(NewProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("product_id", 0));
        assertEquals("金装婴儿配方奶粉", details.getStringExtra("product_name"));

        // The details screen is started from the intent the list produced, so it shows the product
        // the row opened.
        NewProductDetailsActivity product = TestSupport.start(NewProductDetailsActivity.class, details);
        TestSupport.settle(300);
        // Pressing like on an already liked product removes it from user 2's likes; the liked
        // array on the server shrinks to one.
        product.findViewById(R.id.iv_like).performClick();
        TestSupport.waitFor(() -> user(2).getJSONArray("liked").length() == 1);
        // The refresh is called directly to reload the list; the product's group is then gone,
        // leaving one header and one product row.
        like.onRefresh();
        TestSupport.waitFor(() -> count(list) == 2);
        assertEquals("轻行 高景观婴儿推车", text(row(list, 1), R.id.product_name));
    }

    @Test
    public void stageChecklistShowsProgressAndSavesManagedClasses() throws Exception {
        login(USER1);
        MainActivity main = launch(false);
        View tab = userTab(main);
        assertEquals("25%", text(tab, R.id.to_buy_progress));
        click(tab, R.id.btn_born_buy);
        Intent intent = TestSupport.nextStarted(main);
        // The checklist gets its progress as a float extra and shows it as "25.0", while the tab
        // shows the rounded "25%".
        assertEquals(25f, intent.getFloatExtra("per", 0), 0.01);
        final BoughtClassActivity checklist = TestSupport.start(BoughtClassActivity.class, intent);
        final ListView list = list(checklist, R.id.class_list);
        TestSupport.waitFor(() -> count(list) == 7); // header + 3 groups of one class each
        assertEquals("25.0", text(checklist, R.id.tv_progress));
        assertEquals("查看已买(1)", text(checklist, R.id.tv_mybuy));
        // Group titles carry their count of classes still to buy.
        assertEquals("喂养用品(1待买)", text(row(list, 1), R.id.class_title));
        assertEquals("奶瓶", text(row(list, 2), R.id.class_name));

        clickRow(list, 2);
        Intent products = TestSupport.nextStarted(checklist);
        assertEquals(ProductListExperienceActivity.class.getName(), products.getComponent().getClassName());
        // Tapping a class row opens the product list for that class with the id as an int extra.
        assertEquals(102, products.getIntExtra("category_id", 0));
        // Outside manage mode, the checkbox of a class not yet bought opens the add-to-buy screen
        // for it instead of toggling it.
        row(list, 4).findViewById(R.id.item_cb).performClick(); // 纸尿裤 not bought yet
        Intent add = TestSupport.nextStarted(checklist);
        assertEquals(ProductAddToBuyActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("201", add.getStringExtra("category_id"));
        checklist.findViewById(R.id.tv_mybuy).performClick();
        assertEquals(BuyActivity.class.getName(), TestSupport.nextStarted(checklist).getComponent().getClassName());

        checklist.findViewById(R.id.right_view).performClick(); // 管理
        // In manage mode the checkbox removes the class from the stage list; nothing is saved
        // until 完成 is pressed.
        row(list, 6).findViewById(R.id.item_cb).performClick(); // drop 婴儿推车
        row(list, 1).findViewById(R.id.ll_edit).performClick(); // add to 喂养用品
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The class-picker dialog is searched by its text, since its entries are built in code
        // inside container_view.
        clickText(dialog.findViewById(R.id.container_view), "吸奶器");
        // The added class is shown at once in the group title, before any save.
        assertEquals("喂养用品(2待买)", text(row(list, 1), R.id.class_title));
        checklist.findViewById(R.id.right_view).performClick(); // 完成
        // Both the server record and the cached user info are polled, because 完成 saves on the
        // server and then updates Config, and the cache holds the classes as a comma-separated
        // string.
        TestSupport.waitFor(() -> "[102,201,103]".equals(user(1).getJSONArray("tobuyclass").toString()));
        TestSupport.waitFor(() -> Config.getUserInfo(checklist).tobuyclass.equals("102,201,103"));
    }

    @Test
    public void stockQuizFromTheGuideCreatesTheLists() throws Exception {
        login(USER3);
        // Passing true leaves the guide time unset, so the main screen starts the guide and the
        // test can follow it.
        MainActivity main = launch(true);
        View tab = userTab(main);
        // A user who has no lists yet sees 开始 instead of a percentage.
        assertEquals("开始", text(tab, R.id.to_buy_progress));
        TestGuaidActivity guide = follow(main, TestGuaidActivity.class);
        guide.findViewById(R.id.iv_btn).performClick();
        StockTestActivity quiz = follow(guide, StockTestActivity.class);
        ListView list = list(quiz, R.id.class_list);
        assertEquals("第1/3页", text(quiz, R.id.tv_page));
        assertEquals("一、喂养用品", text(row(list, 0), R.id.class_title));
        // Row 0 of each page is the group header, so row 1 is the page's first class.
        row(list, 1).findViewById(R.id.item_cb).performClick(); // 奶粉 bought
        quiz.findViewById(R.id.tv_forward).performClick();
        quiz.findViewById(R.id.tv_forward).performClick();
        // On page 3 of 3 the forward button turns into the result button.
        assertEquals("查看结果>", text(quiz, R.id.tv_forward));
        row(list, 1).findViewById(R.id.item_cb).performClick(); // 婴儿推车 bought
        quiz.findViewById(R.id.tv_forward).performClick();
        final StoctTestComActivity result = follow(quiz, StoctTestComActivity.class);
        // Two classes marked bought out of five asked gives 2 / 5 = 40%.
        assertEquals("40%", text(result, R.id.tv_progress));

        result.findViewById(R.id.tv_btn).performClick();
        TestSupport.waitFor(result::isFinishing);
        // Submitting the result finishes both the result screen and the quiz under it.
        assertTrue(quiz.isFinishing());
        JSONObject u = user(3);
        // Classes not marked bought become to-buy classes, in quiz order: 3 to buy and 2 bought
        // make up the tab's "3待买 / 2已买".
        assertEquals("[102,201,302]", u.getJSONArray("tobuyclass").toString());
        assertEquals("[101,301]", u.getJSONArray("buyclass").toString());
        assertEquals(1, u.getInt("iscreate"));
        // the user tab shows the created lists
        assertEquals("40%", text(tab, R.id.to_buy_progress));
        assertEquals("3待买 / 2已买", text(tab, R.id.tv_info));
    }

    @Test
    public void createListsFromTheProductListMenu() throws Exception {
        login(USER3);
        launch(false);
        Intent intent = new Intent();
        intent.putExtra("category_id", 102);
        intent.putExtra("category_name", "奶瓶");
        ProductListExperienceActivity products = TestSupport.start(ProductListExperienceActivity.class, intent);
        products.findViewById(R.id.right_view).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(0).performClick(); // the first entry while no list exists
        final ToBuyActivity create = follow(products, ToBuyActivity.class);
        ListView list = list(create, R.id.class_list);
        // The button counts the classes offered for the new lists, five here.
        assertEquals("开通清单(5)", ((TextView) create.findViewById(R.id.btn_commit)).getText().toString());
        int milk = position(list, "奶粉");
        int seat = position(list, "安全座椅");
        // The status view opens a choice overlay on the row, and the next click picks bought or
        // not needed in it.
        row(list, milk).findViewById(R.id.class_status).performClick(); // opens the overlay
        row(list, milk).findViewById(R.id.ll_bought).performClick(); // already bought
        row(list, seat).findViewById(R.id.class_status).performClick();
        row(list, seat).findViewById(R.id.ll_notbought).performClick(); // not needed
        create.findViewById(R.id.btn_commit).performClick();

        TestSupport.waitFor(create::isFinishing);
        // The result code is checked only after finishing, because that is when it is set.
        assertEquals(ToBuyActivity.RESULT_CODE_CREATE_SUCCESS, shadowOf(create).getResultCode()); // set as it finishes
        // iscreate is updated in the cached user info asynchronously, after the server accepts the
        // lists.
        TestSupport.waitFor(() -> Config.getUserInfo(create).iscreate == 1);
        JSONObject u = user(3);
        assertEquals("[101]", u.getJSONArray("buyclass").toString());
        // Of the five classes, one is bought and one is not needed, so three remain to buy,
        // without 302.
        assertEquals(3, u.getJSONArray("tobuyclass").length());
        assertFalse(u.getJSONArray("tobuyclass").toString().contains("302"));

        products.findViewById(R.id.right_view).performClick(); // the caller's menu now has 奶瓶 on the list
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(0).performClick(); // off the to-buy list again
        TestSupport.waitFor(() -> user(3).getJSONArray("tobuyclass").length() == 2);
    }

    @Test
    public void hospitalBagTogglesItemsAndKeepsTheMemo() throws Exception {
        login(USER1);
        MainActivity main = launch(false);
        final View tab = userTab(main);
        // The tab shows bought items over items on the hospital-bag list.
        assertEquals("1/4", text(tab, R.id.tv_pro));
        click(tab, R.id.btn_unborn_buy);
        PackageActivity bag = follow(main, PackageActivity.class);
        Fragment items = fragment(bag, HosProductClassFragment.class);
        final ListView list = list(items, R.id.class_list);
        // The waited-for count includes the group header rows as well as the items.
        TestSupport.waitFor(() -> count(list) == 6);
        assertEquals(CHECK_ON, drawable(row(list, 1).findViewById(R.id.item_cb)));
        // Ticking an unbought item marks it bought on the server, and the tab's figure goes from
        // 1/4 to 2/4.
        row(list, 2).findViewById(R.id.item_cb).performClick(); // 哺乳内衣 bought
        TestSupport.waitFor(() -> "2/4".equals(text(tab, R.id.tv_pro)));
        assertEquals(CHECK_ON, drawable(row(list, 2).findViewById(R.id.item_cb)));

        // Manage mode also lists items removed from the bag, 8 rows instead of 6, with an add icon
        // in place of the checkbox.
        bag.findViewById(R.id.right_view).performClick(); // 管理: every item, removed ones to add
        assertEquals(8, count(list));
        assertEquals(R.drawable.add_big, drawable(row(list, 3).findViewById(R.id.item_cb)));
        // Adding an item back raises the total, so the tab reads 2/5, and a toast names the item.
        row(list, 3).findViewById(R.id.item_cb).performClick(); // 吸管杯 back on the list
        TestSupport.waitFor(() -> "2/5".equals(text(tab, R.id.tv_pro)));
        assertEquals("待产包项目\"吸管杯\"已经添加到您的清单", ShadowToast.getTextOfLatestToast());

        Fragment memo = fragment(bag, HosMemoFragment.class);
        final EditText edit = (EditText) memo.getView().findViewById(R.id.edit_text);
        // The memo is loaded from the server asynchronously, so its text is polled before being
        // replaced.
        TestSupport.waitFor(() -> "身份证、医保卡、产检本".equals(edit.getText().toString()));
        edit.setText("身份证、待产包 ");
        memo.getView().findViewById(R.id.btn_commit).performClick();
        TestSupport.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The trailing space typed into the memo is not in the saved text.
        assertEquals("身份证、待产包", user(1).getString("packageTxt"));
    }

    @Test
    public void anotherUsersPageShowsTheirListsAndOpensALetter() throws Exception {
        login(USER1);
        Intent intent = new Intent();
        intent.putExtra("user_id", 2);
        final ScanOtherStockActivity page = TestSupport.start(ScanOtherStockActivity.class, intent);
        // The page is ready once the other user's name has loaded.
        TestSupport.waitFor(() -> "乐乐爸爸".equals(text(page, R.id.name_text)));
        // The like tab's label is built from a string resource with the other user's like count,
        // 2.
        assertEquals(page.getString(R.string.class_like, 2), text(page, R.id.velocity_frag1_tab));
        // The tips fragment is checked first because it is the tab the page shows first for this
        // user.
        final Fragment tips = fragment(page, OthetTipExperienceFragment.class); // opened first: Ta has tips
        TestSupport.waitFor(() -> count(list(tips, R.id.feed_list_view)) >= 2);
        final Fragment bought = fragment(page, OtherBuyFragment.class);
        TestSupport.waitFor(() -> count(list(bought, R.id.class_list)) == 4);
        // dragging the header up collapses it and the title shows Ta's name; dragged down, the title hides
        View drag = page.findViewById(R.id.drag_layout);
        int height = page.findViewById(R.id.top_view).getHeight();
        // Starting halfway down the header and dragging up twice its height collapses it fully,
        // which shows the title with the user's name.
        dragBy(drag, height / 2, -2 * height);
        assertTrue(TestSupport.shown(page.findViewById(R.id.title_text)));
        assertEquals("乐乐爸爸", text(page, R.id.title_text));
        // Dragging down by the same distance opens the header again and hides the title.
        dragBy(drag, 10, 2 * height);
        assertFalse(TestSupport.shown(page.findViewById(R.id.title_text)));

        page.findViewById(R.id.velocity_frag1_tab).performClick();
        TestSupport.settle(50);
        final Fragment liked = fragment(page, OtherLikeFragment.class);
        TestSupport.waitFor(() -> count(list(liked, R.id.class_list)) == 4);

        page.findViewById(R.id.right_view).performClick();
        Intent letter = TestSupport.nextStarted(page);
        assertEquals(PrivateLetterContentActivity.class.getName(), letter.getComponent().getClassName());
        // The letter screen gets the two user ids as "from-to", the logged-in user 1 then user 2,
        // plus the other user's id on its own.
        assertEquals("1-2", letter.getStringExtra(PrivateLetterContentActivity.ID_TO_ID));
        assertEquals(2, letter.getIntExtra(PrivateLetterContentActivity.ID, 0));
    }

    /**
     * Drags are made by hand from a DOWN, ten MOVE and an UP event so the layout's touch handling
     * sees a real gesture.
     */
    static void dragBy(View layout, int y, int dy) throws Exception {
        int x = layout.getWidth() / 2;
        long t = android.os.SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each step moves a tenth of the distance 10 ms apart; with dy = -400 the moves go to
            // y - 40, y - 80 and so on, and the UP at 120 ms ends at y - 400. The integer product
            // i * dy is divided after multiplying, so the last MOVE lands exactly on y + dy.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * dy / 10, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        TestSupport.settle(50);
    }

    /**
     * Finds a class row by its name, skipping header rows that have no class_name view; a missing
     * name fails the test at once.
     */
    static int position(ListView list, String name) {
        for (int i = 0; i < count(list); i++) {
            TextView t = (TextView) row(list, i).findViewById(R.id.class_name);
            if (t != null && name.equals(t.getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Walks the view tree depth first and clicks every TextView whose text matches, not only the
     * first.
     */
    static void clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }
}
