package jy.DangMaLa.home;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.widget.ScrollView;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jy.DangMaLa.R;
import jy.DangMaLa.ShareDialog;
import jy.DangMaLa.TestSupport;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.details.CommentActivity;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.news.ComPriceProductActivity;
import jy.DangMaLa.news.CouponDetailActivity;
import jy.DangMaLa.tab.StockExperienceActivity;
import stubserver.StubServer;

import static jy.DangMaLa.home.HomeTestViews.all;
import static jy.DangMaLa.home.HomeTestViews.dump;
import static jy.DangMaLa.home.HomeTestViews.login;
import static jy.DangMaLa.home.HomeTestViews.seed;
import static jy.DangMaLa.home.HomeTestViews.shown;
import static jy.DangMaLa.home.HomeTestViews.startedFor;
import static jy.DangMaLa.home.HomeTestViews.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules and branches the home tab's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    @After
    public void resetServer() {
        StubServer.store().reset();
    }

    /** A review is fetched with getReviewDetail and shows no tip header; replying to its comment needs a login, then opens the reply for it. */
    @Test
    public void reviewDetailAndReplyToAComment() throws Exception {
        final FeedDetailsActivity detail = HomeJobsTest.openDetail(1, "review");
        assertTrue(detail.mFeedData.say.startsWith("宝宝很爱喝"));
        assertNull(shown(detail, R.id.rl_top));
        assertNull(shown(detail, R.id.tv_title));
        TestSupport.waitFor(() -> withText(detail, "请问宝宝喝了会上火吗？") != null);

        shown(detail, R.id.iv_reply).performClick();
        startedFor(detail, LoginActivity.class);
        login(detail, 2, "token-user-2");
        shown(detail, R.id.iv_reply).performClick();
        ShadowActivity.IntentForResult reply = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(FeedDetailsActivity.REQUEST_REPLY, reply.requestCode);
        assertEquals(3, reply.intent.getIntExtra("commentid", 0));
        assertEquals("review", reply.intent.getStringExtra("feed_type"));
    }

    /** A reply in a comment has no picture; empty text is refused at once, and a refusal of the server is shown. */
    @Test
    public void replyChecks() throws Exception {
        Intent intent = new Intent().putExtra("feed_id", 1).putExtra("feed_type", "review").putExtra("commentid", 3);
        final CommentActivity comment = TestSupport.start(CommentActivity.class, intent);
        assertNull(shown(comment, R.id.iv_pic));
        shown(comment, R.id.btn_commit).performClick();
        assertEquals(comment.getString(R.string.comment_content_tip), ShadowToast.getTextOfLatestToast());

        // no usertoken: the server refuses, the screen stays
        ((EditText) shown(comment, R.id.edit_text)).setText("会的");
        shown(comment, R.id.btn_commit).performClick();
        TestSupport.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(comment.isFinishing());
        assertFalse(dump("comments").contains("会的"));
    }

    /** A share the platform did not send is not logged; the dialog goes away all the same. */
    @Test
    public void unsentShareIsNotLogged() throws Exception {
        Intent intent = new Intent().putExtra("id", "2").putExtra("title", "暖暖纸尿裤 第二件半价").putExtra("pricex", "￥89")
                .putExtra("site", "京东").putExtra("gourl", "http://shop.example/go/d2");
        String logs = dump("actionLogs");
        CouponDetailActivity coupon = TestSupport.start(CouponDetailActivity.class, intent);
        assertEquals("去京东购买", ((TextView) shown(coupon, R.id.bton_web)).getText().toString());
        shown(coupon, R.id.right_view).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog);
        dialog.findViewById(R.id.sina).performClick();
        assertFalse(dialog.isShowing());
        TestSupport.settle(300);
        assertEquals(logs, dump("actionLogs"));
    }

    /** By search key, the price page heads with the key and offers no favourite. */
    @Test
    public void priceBySearchKey() throws Exception {
        final ComPriceProductActivity price = TestSupport.start(ComPriceProductActivity.class, new Intent().putExtra("search_key", "纸尿裤"));
        TestSupport.waitFor(() -> shown(price, R.id.name_search_text) != null);
        assertEquals("纸尿裤", ((TextView) shown(price, R.id.name_search_text)).getText().toString());
        assertNull(shown(price, R.id.favorite_text));
        assertNotNull(withText(price, "M码"));
        assertNotNull(withText(price, "L码"));
        // the first model has no seller
        assertNotNull(shown(price, R.id.no_text));
    }

    /** Scrolls the detail to its end and tells the window's observers, as the platform's next frame does. */
    private static void scrollToEnd(FeedDetailsActivity detail) {
        ((ScrollView) detail.findViewById(R.id.container_view).getParent()).fullScroll(View.FOCUS_DOWN);
        ReflectionHelpers.callInstanceMethod(detail.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /** The detail shows the first page of comments; scrolling to the end loads the next, one page at a time, and no page past the last. */
    @Test
    public void commentsPageOnScroll() throws Exception {
        StringBuilder comments = new StringBuilder();
        for (int i = 1; i <= 22; i++) {
            comments.append(i > 1 ? "," : "").append("{'id':").append(900 + i).append(",'type':'tip','postid':2,'userid':2,'txt':'楼")
                    .append(i).append("','itime':'2016-03-07 08:").append(10 + i).append(":00'}");
        }
        seed("{'comments':[" + comments + "]}");
        final FeedDetailsActivity detail = HomeJobsTest.openDetail(2, "tip");
        TestSupport.waitFor(() -> all(detail, TextView.class).stream().filter(t -> t.getText().toString().matches("楼\\d+")).count() == 10);
        scrollToEnd(detail);
        scrollToEnd(detail);
        TestSupport.settle(300);
        assertEquals(20, all(detail, TextView.class).stream().filter(t -> t.getText().toString().matches("楼\\d+")).count());
        scrollToEnd(detail);
        TestSupport.waitFor(() -> all(detail, TextView.class).stream().filter(t -> t.getText().toString().matches("楼\\d+")).count() == 22);
        scrollToEnd(detail);
        TestSupport.settle(300);
        assertEquals(22, all(detail, TextView.class).stream().filter(t -> t.getText().toString().matches("楼\\d+")).count());
    }

    /** The tips tab with no scene filter asks for the next page at the end of its list, as the scene tabs do. */
    @Test
    public void unfilteredTipsPageOnScroll() throws Exception {
        StringBuilder tips = new StringBuilder("{'tips':[");
        for (int i = 1; i <= 10; i++) {
            tips.append(i > 1 ? "," : "").append("{'id':").append(300 + i).append(",'userid':2,'title':'活动").append(i)
                    .append("','txt':'t','itime':'2016-04-").append(10 + i).append(" 08:00:00'}");
        }
        seed(tips.append("]}").toString());
        StockExperienceActivity page = TestSupport.start(StockExperienceActivity.class, new Intent());
        final FeedListFragment tab = HomeTestViews.fragment(page, FeedListFragment.class);
        final ListView list = (ListView) tab.getView().findViewById(R.id.feed_list_view);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 1);
        assertEquals(10 + 1, list.getAdapter().getCount());
        HomeTestViews.scrollToEnd(list);
        tab.onScrollStateChanged(list, 0);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 11);
        TestSupport.settle(300);
        assertEquals(13 + 1, list.getAdapter().getCount());
        assertEquals(3, ((jy.DangMaLa.account.Feed) list.getAdapter().getItem(10)).id);
    }
}
