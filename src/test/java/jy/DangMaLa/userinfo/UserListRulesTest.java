/*
 * Robolectric tests that drive the user-info screens against the stub server and check what lands
 * in its store: the list quiz and its result screen, list creation, the bought-class checklist,
 * the empty buy and like lists, the logged-out hospital bag and another user's page. Every test
 * works on the one shared StubServer store, which is reset before each test. A test logs a user in
 * with login(...), drives real activities, and then reads saved state back with user(n).
 * Activities opened by a click are picked up with follow or TestSupport.nextStarted. Server writes
 * finish after the click, so tests poll with TestSupport.waitFor instead of asserting straight
 * away.
 */
package jy.DangMaLa.userinfo;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import jy.DangMaLa.R;
import jy.DangMaLa.TestSupport;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.ToBuyActivity;
import jy.DangMaLa.find.CategoryActivity;
import jy.DangMaLa.home.MainActivity;
import jy.DangMaLa.product.ProductAddToBuyActivity;
import jy.DangMaLa.stocklist.OtherBoughtClassFragment;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import stubserver.StubServer;

import static jy.DangMaLa.userinfo.Lists.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules and error paths the user list jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UserListRulesTest {

    /**
     * Tests below log users in and write their lists into the shared store, so the store is reset
     * before each test and one test's saves cannot shape the next one's assertions.
     */
    @Before
    public void freshServer() {
        StubServer.store().reset();
    }

    /**
     * Opens the main screen, taps btn_born_buy on the user tab and returns the quiz that this
     * starts. Nothing here logs in, so the quiz runs logged out unless the test called login
     * first.
     */
    private static StockTestActivity quizFromUserTab() throws Exception {
        MainActivity main = launch(false);
        click(userTab(main), R.id.btn_born_buy);
        return follow(main, StockTestActivity.class);
    }

    /**
     * Checks the quiz result while logged out. Saving first asks for a login. After the login, a
     * user who already has lists keeps them. A user without lists gets the quiz's answer saved.
     */
    @Test
    public void quizResultLogsInFirstThenSavesUnlessTheListsExist() throws Exception {
        StockTestActivity quiz = quizFromUserTab(); // logged out
        quiz.findViewById(R.id.tv_forward).performClick();
        quiz.findViewById(R.id.tv_forward).performClick();
        quiz.findViewById(R.id.tv_forward).performClick();
        // Three forward clicks with nothing ticked reach the result, so no class counts as bought:
        // 0 of 5 gives the "0%" checked below.
        StoctTestComActivity result = follow(quiz, StoctTestComActivity.class);
        assertEquals("0%", text(result, R.id.tv_progress));
        assertTrue(TestSupport.shown(result.findViewById(R.id.tv_btns)));
        result.findViewById(R.id.tv_btn).performClick();
        ShadowActivity.IntentForResult login = shadowOf(result).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(StoctTestComActivity.REQUEST_CODE, login.requestCode);

        // USER1 already has lists in the store, so the assertion on tobuyclass proves the quiz
        // answer did not overwrite them.
        login(USER1); // lists already created: nothing is saved over them
        shadowOf(result).receiveResult(login.intent, StoctTestComActivity.RESULT_CODE, null);
        assertTrue(result.isFinishing());
        assertEquals("[102,201,301]", user(1).getJSONArray("tobuyclass").toString());

        // The quiz activity stays open behind the result, so it can be clicked again to get a
        // second result screen.
        quiz.findViewById(R.id.tv_forward).performClick(); // the result once more
        StoctTestComActivity again = follow(quiz, StoctTestComActivity.class);
        login(USER3); // no lists yet: the quiz's answer is saved after the login
        // The earlier login intent is passed back as the result data. What matters is the result
        // code and that USER3 is now logged in.
        shadowOf(again).receiveResult(login.intent, StoctTestComActivity.RESULT_CODE, null);
        // The save starts only after the result arrives, so the test polls the store until
        // iscreate is 1.
        TestSupport.waitFor(() -> user(3).getInt("iscreate") == 1);
        // Nothing was ticked, so all five classes are saved as to-buy, which matches the 0% above.
        assertEquals("[101,102,201,301,302]", user(3).getJSONArray("tobuyclass").toString());
    }

    @Test
    public void quizGroupWithoutAnIntroGetsItsPage() throws Exception {
        // Seeds one group whose intro is empty and whose only child has an empty pic and intro.
        // The quiz's page counter must still count it in its total of 4.
        StubServer.store().seed("{\"categoryGroups\":[{\"id\":9,\"classname\":\"洗护用品\",\"intro\":\"\",\"childclasses\":"
                + "[{\"id\":901,\"classname\":\"洗发水\",\"pic\":\"\",\"intro\":\"\",\"ishot\":1,\"istaobao\":0}]}]}");
        StockTestActivity quiz = quizFromUserTab();
        assertEquals("第1/4页", text(quiz, R.id.tv_page));
    }

    /**
     * Checks that answering, going back and changing answers sends only the final choice when the
     * result opens again.
     */
    @Test
    public void quizAskedTwiceSendsOnlyTheLastAnswers() throws Exception {
        StockTestActivity quiz = quizFromUserTab();
        ListView list = list(quiz, R.id.class_list);
        row(list, 1).findViewById(R.id.item_cb).performClick(); // 奶粉
        quiz.findViewById(R.id.tv_forward).performClick();
        quiz.findViewById(R.id.tv_forward).performClick();
        quiz.findViewById(R.id.tv_forward).performClick();
        // Takes the first started intent off the queue, so the one read at the second nextStarted
        // call is the result opened after the change.
        TestSupport.nextStarted(quiz);
        quiz.findViewById(R.id.tv_back).performClick(); // back to page 2, then change the answer
        quiz.findViewById(R.id.tv_back).performClick();
        row(list, 1).findViewById(R.id.item_cb).performClick(); // 奶粉 not bought after all
        row(list, 2).findViewById(R.id.item_cb).performClick(); // 奶瓶 bought
        quiz.findViewById(R.id.tv_forward).performClick();
        quiz.findViewById(R.id.tv_forward).performClick();
        quiz.findViewById(R.id.tv_forward).performClick();
        Intent second = TestSupport.nextStarted(quiz);
        // After the changes only 奶瓶 is bought: buy is "102", the other four classes are to-buy,
        // and 1 bought out of 5 gives "20%".
        assertEquals("102", second.getStringExtra("buyClassIds"));
        assertEquals("101,201,301,302", second.getStringExtra("toBuyClassIds"));
        assertEquals("20%", second.getStringExtra("progress"));
    }

    @Test
    public void createListsNeedsAClassAndARetickedClassIsToBuyAgain() throws Exception {
        // USER3 has no lists yet, so ToBuyActivity creates them from scratch.
        login(USER3);
        launch(false);
        ToBuyActivity create = TestSupport.start(ToBuyActivity.class, new Intent());
        ListView list = list(create, R.id.class_list);
        int milk = UserListJobsTest.position(list, "奶粉");
        // Opens 奶粉's choice, marks it bought, then clicks its status again. The class must end up
        // as to-buy, not bought.
        row(list, milk).findViewById(R.id.class_status).performClick();
        row(list, milk).findViewById(R.id.ll_bought).performClick();
        row(list, milk).findViewById(R.id.class_status).performClick(); // ticked again: to buy
        for (int i = 0; i < count(list); i++) {
            View status = row(list, i).findViewById(R.id.class_status);
            // Rows without a class_status view are skipped, and so is 奶粉, which must stay as it
            // is. Every other class is marked not bought.
            if (status != null && i != milk) {
                status.performClick();
                row(list, i).findViewById(R.id.ll_notbought).performClick();
            }
        }
        create.findViewById(R.id.btn_commit).performClick();
        TestSupport.waitFor(() -> user(3).getInt("iscreate") == 1);
        assertEquals(create.getString(R.string.list_create_success), ShadowToast.getTextOfLatestToast());
        // Only 奶粉 (101) is saved, as to-buy. Classes marked not bought go into neither list, so
        // buyclass is empty.
        assertEquals("[101]", user(3).getJSONArray("tobuyclass").toString());
        assertEquals("[]", user(3).getJSONArray("buyclass").toString());

        // A second pass marks every class not bought. Commit must refuse with a toast and leave
        // the screen open.
        ToBuyActivity none = TestSupport.start(ToBuyActivity.class, new Intent());
        list = list(none, R.id.class_list);
        for (int i = 0; i < count(list); i++) {
            if (row(list, i).findViewById(R.id.class_status) != null) {
                row(list, i).findViewById(R.id.class_status).performClick();
                row(list, i).findViewById(R.id.ll_notbought).performClick();
            }
        }
        none.findViewById(R.id.btn_commit).performClick();
        assertEquals(none.getString(R.string.things_not_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(none.isFinishing());
    }

    @Test
    public void checklistTicksTheClassWhoseProductWasAdded() throws Exception {
        // USER1 is logged in and has lists, so btn_born_buy opens the checklist rather than the
        // quiz.
        login(USER1);
        MainActivity main = launch(false);
        click(userTab(main), R.id.btn_born_buy);
        BoughtClassActivity checklist = follow(main, BoughtClassActivity.class);
        final ListView list = list(checklist, R.id.class_list);
        TestSupport.waitFor(() -> count(list) == 7);
        // The event posted next carries no argument, so the row that gets ticked comes from the
        // row clicked here. Row 4, never clicked, must stay unticked.
        clickRow(list, 2); // 奶瓶's products, where one is added as bought
        EventBus.getDefault().post(new ProductAddSelsetEvent());
        assertEquals(CHECK_ON, drawable(row(list, 2).findViewById(R.id.item_cb)));
        assertEquals(CHECK_OFF, drawable(row(list, 4).findViewById(R.id.item_cb)));
    }

    @Test
    public void buyRemovalRefusedByTheServerKeepsTheRow() throws Exception {
        login(USER1);
        final BuyActivity buy = TestSupport.start(BuyActivity.class, new Intent());
        final ListView list = list(buy, R.id.class_list);
        TestSupport.waitFor(() -> count(list) == 2);
        // Removes the record straight through the server, so the list still shows a row the server
        // no longer has.
        send("removeBuy", "usertoken", USER1, "proid", "1"); // gone elsewhere meanwhile
        // Enters edit mode, picks row 1 and confirms. The server's refusal must come back as its
        // own message in a toast.
        buy.findViewById(R.id.right_view).performClick();
        row(list, 1).findViewById(R.id.item_cb).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "没有该商品的已买记录".equals(ShadowToast.getTextOfLatestToast()));
        // The refused removal leaves both rows in place.
        assertEquals(2, count(list));
    }

    @Test
    public void emptyListsOfferTheirEntries() throws Exception {
        // USER3 has no buy or like records, so both screens show their empty layout with a tv_post
        // entry.
        login(USER3);
        BuyActivity buy = TestSupport.start(BuyActivity.class, new Intent());
        TestSupport.waitFor(() -> TestSupport.shown(buy.findViewById(R.id.swipe_layout_empty)));
        buy.findViewById(R.id.tv_post).performClick();
        Intent add = TestSupport.nextStarted(buy);
        assertEquals(ProductAddToBuyActivity.class.getName(), add.getComponent().getClassName());
        // From the empty buy list, the add screen opens with an empty category_id, so no category
        // is preselected.
        assertEquals("", add.getStringExtra("category_id"));

        LikeActivity like = TestSupport.start(LikeActivity.class, new Intent());
        TestSupport.waitFor(() -> TestSupport.shown(like.findViewById(R.id.swipe_layout_empty)));
        like.findViewById(R.id.tv_post).performClick();
        assertEquals(CategoryActivity.class.getName(), TestSupport.nextStarted(like).getComponent().getClassName());
    }

    @Test
    public void loggedOutHospitalBagShowsTheDefaultsAndAsksForALogin() throws Exception {
        // Nobody is logged in, so the user tab shows the default count "0/4".
        MainActivity main = launch(false);
        View tab = userTab(main);
        assertEquals("0/4", text(tab, R.id.tv_pro));
        click(tab, R.id.btn_unborn_buy);
        PackageActivity bag = follow(main, PackageActivity.class);
        Fragment items = fragment(bag, HosProductClassFragment.class);
        final ListView list = list(items, R.id.class_list);
        TestSupport.waitFor(() -> count(list) == 6);
        // A logged-out user gets no buttons in right_view.
        assertEquals(0, ((android.view.ViewGroup) bag.findViewById(R.id.right_view)).getChildCount());
        row(list, 1).findViewById(R.id.item_cb).performClick();
        // Ticking an item while logged out asks for confirmation. Accepting it must lead to the
        // login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets pending work run before the started intent is read.
        TestSupport.settle(20);
        Intent login = TestSupport.nextStarted(bag);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // key_from tells the login screen that the request came from the user-info flow.
        assertEquals("key_from_userinfo", login.getStringExtra("key_from"));
    }

    @Test
    public void pregnantUsersPageOpensOnHerChecklistAndALetterNeedsALogin() throws Exception {
        Intent intent = new Intent();
        // Opens the page of user 1 with nobody logged in. The checklist fragment is added later,
        // so the test waits for it.
        intent.putExtra("user_id", 1);
        final ScanOtherStockActivity page = TestSupport.start(ScanOtherStockActivity.class, intent);
        TestSupport.waitFor(() -> fragment(page, OtherBoughtClassFragment.class) != null);
        final Fragment checklist = fragment(page, OtherBoughtClassFragment.class);
        TestSupport.waitFor(() -> count(list(checklist, R.id.class_list)) == 7); // header + 3 groups
        // The tab title is class_to_buy formatted with 3, the number of groups in the checklist.
        assertEquals(page.getString(R.string.class_to_buy, 3), text(page, R.id.velocity_frag1_tab));
        page.findViewById(R.id.right_view).performClick();
        Intent login = TestSupport.nextStarted(page);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The right_view click starts only the login screen and nothing after it.
        assertNull(TestSupport.nextStarted(page));
    }
}
