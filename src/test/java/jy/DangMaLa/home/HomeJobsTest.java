/*
 * Drives the home tab's user journeys under Robolectric. Each test seeds extra rows into the
 * StubServer store as JSON, then launches MainActivity or a single screen through TestSupport. It
 * waits for asynchronous loads with TestSupport.waitFor, clicks views found through HomeTestViews,
 * and checks the intent each click starts or the rows the server recorded. Server-side effects are
 * read back with dump. openDetail and loaded are shared with HomeRulesTest, which opens a loaded
 * FeedDetailsActivity the same way.
 */
package jy.DangMaLa.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.trade.ItemService;
import com.android.volley.toolbox.NetworkImageView;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.Config;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.ShareDialog;
import jy.DangMaLa.TestSupport;
import jy.DangMaLa.account.Feed;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.ScanImageActivity;
import jy.DangMaLa.coupon.NewTodayCouponActivity;
import jy.DangMaLa.details.CommentActivity;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.find.TabGroupView;
import jy.DangMaLa.news.ComPriceProductActivity;
import jy.DangMaLa.news.CouponDetailActivity;
import jy.DangMaLa.news.ProsData;
import jy.DangMaLa.product.NewProductDetailsActivity;
import jy.DangMaLa.product.ProductListExperienceActivity;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.tab.SubjectActivity;
import jy.DangMaLa.tab.SubjectMoreSceneActivity;
import jy.DangMaLa.tab.SubjectSceneActivity;
import stubserver.StubServer;

import static jy.DangMaLa.home.HomeTestViews.all;
import static jy.DangMaLa.home.HomeTestViews.click;
import static jy.DangMaLa.home.HomeTestViews.dump;
import static jy.DangMaLa.home.HomeTestViews.fragment;
import static jy.DangMaLa.home.HomeTestViews.login;
import static jy.DangMaLa.home.HomeTestViews.scrollToEnd;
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

/** The home tab's jobs, each from MainActivity or the screen the app opens, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Runs after every test, pass or fail. The store is reached through a static accessor, so
     * without this reset the rows seeded here, and the agrees, comments, favourites and logs one
     * test records, would still be there for the next test.
     */
    @After
    public void resetServer() {
        StubServer.store().reset();
    }

    /** Focus carousel, tiles, the day-grouped timeline with its next page, the refresh after a pause; a row opens the detail. */
    @Test
    public void homeFeed() throws Exception {
        // Builds eight tips with ids 101 to 108, one per day. Single quotes are written because
        // seed turns them into double quotes before the JSON reaches the store.
        StringBuilder tips = new StringBuilder("{'tips':[");
        for (int i = 1; i <= 8; i++) {
            tips.append(i > 1 ? "," : "").append("{'id':").append(100 + i).append(",'userid':1,'title':'精选").append(i)
                    .append("','txt':'t','itime':'2016-02-0").append(i).append(" 08:00:00','exptime':'2016-02-0").append(i)
                    .append(" 09:00:00'}");
        }
        seed(tips.append("]}").toString());
        // launch returns the app's first screen, and the cast relies on that being MainActivity.
        final MainActivity main = (MainActivity) TestSupport.launch();
        final HomeFragment home = fragment(main, HomeFragment.class);
        final ListView list = all(main, ListView.class).get(0);
        // The list wraps the feed adapter in a HeaderViewListAdapter. Counts and items below are
        // read from the wrapped adapter, so they exclude header and footer views, while clicks on
        // the list use positions that include them.
        final HomeFeedAdapter feeds = (HomeFeedAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Loading is asynchronous, so the test polls until the first page is in before reading
        // counts.
        TestSupport.waitFor(() -> feeds.getCount() > 0);
        // 10 featured, newest first, each day under its own header row (id -1)
        assertEquals(20, feeds.getCount());
        // Row 0 is the day header of the newest group and row 1 is the newest item, tip id 3. Row
        // 3 is a review, so tips and reviews share one timeline.
        assertEquals(-1, feeds.getItem(0).id);
        assertEquals(3, feeds.getItem(1).id);
        assertEquals("tip", feeds.getItem(1).type);
        assertEquals("review", feeds.getItem(3).type);

        // the focus carousel: a tip slide opens its detail
        final ViewPager pager = (ViewPager) shown(main, R.id.carousel_view_pager);
        // Slides are added to the pager after their data arrives, so the test waits for the first
        // child.
        TestSupport.waitFor(() -> pager.getChildCount() > 0);
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each page carries its position as its tag, and the test assumes two focus slides.
            // For example, current item 5 gives 5 % 2 = 1, so page 1 is clicked and must open
            // feed_id 2, the slide index plus one.
            if ((Integer) pager.getChildAt(i).getTag() == pager.getCurrentItem() % 2) {
                page = pager.getChildAt(i);
            }
        }
        page.performClick();
        // startedFor consumes the next started intent, so each later check sees only what the
        // following click starts.
        Intent slide = startedFor(main, FeedDetailsActivity.class);
        assertEquals(pager.getCurrentItem() % 2 + 1, slide.getIntExtra("feed_id", 0));
        assertEquals("tip", slide.getStringExtra("feed_type"));

        // the next page at the end of the list
        scrollToEnd(list);
        // Calls the fragment's scroll listener directly with SCROLL_STATE_IDLE, the signal it uses
        // to load the next page once the end of the list is visible.
        home.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitFor(() -> feeds.getCount() > 20);
        // The next page adds six rows, so the count goes from 20 to 26. Row 21 is the seeded tip
        // built with i = 3.
        assertEquals(26, feeds.getCount());
        assertEquals("精选3", feeds.getItem(21).title);
        scrollToEnd(list);
        home.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // For a footer position, HeaderViewListAdapter.getView returns the footer view the list
        // holds, so this is the footer itself and not a new view.
        final TextView footer = (TextView) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getView(list.getCount() - 1, null, list);
        // A second trip to the end brings nothing back, and the footer turns to the
        // no-more-content text.
        TestSupport.waitFor(() -> main.getString(R.string.no_more_content).equals(footer.getText().toString()));

        // a row opens its detail; a date header opens nothing
        click(list, 2 + 1);
        Intent row = startedFor(main, FeedDetailsActivity.class);
        assertEquals(3, row.getIntExtra("feed_id", 0));
        assertEquals("推车选购心得", row.getStringExtra("feed_title"));
        assertEquals("tip", row.getStringExtra("feed_type"));
        click(list, 2);
        // The date header click must start nothing, so no intent is queued.
        assertNull(TestSupport.nextStarted(main));

        // back after 15 minutes away: the feed refreshes and the config (today's deals) is fetched again
        seed("{'discounts':[{'id':9,'title':'今天','price':'1','site':'京东','itime':'" + today() + " 08:00:00','gourl':'http://shop.example/go/9'}],"
                + "'tips':[{'id':120,'userid':1,'title':'今天精选','txt':'t','itime':'" + today() + " 07:00:00','exptime':'" + today() + " 08:00:00'}]}");
        // Leaves the home tab first. The pause time is back-dated by 16 minutes only after leaving
        // and settling, so that value, past the 15-minute limit, is the one read when tab 0 comes
        // back.
        main.mNavigationBar.findViewWithTag("tabbar:1").performClick();
        TestSupport.settle(20);
        Config.saveHomePauseTime(main, System.currentTimeMillis() - 16 * 60 * 1000);
        main.mNavigationBar.findViewWithTag("tabbar:0").performClick();
        // The seeded discount and tip are stamped with today(). The refresh is done once row 1 is
        // tip 120, and its header then reads as today's group.
        TestSupport.waitFor(() -> feeds.getCount() > 0 && feeds.getItem(1).id == 120);
        assertEquals("今日精选", feeds.getItem(0).title);
        // The deals tile counts today's discounts, and exactly one was seeded for today.
        final TextView count = (TextView) shown(shown(main, R.id.itemView), R.id.tv_num);
        TestSupport.waitFor(() -> "1".equals(count.getText().toString()));

        // the tiles: deals and the buying guide
        shown(main, R.id.itemView).performClick();
        startedFor(main, NewTodayCouponActivity.class);
        shown(main, R.id.itemSecondView).performClick();
        startedFor(main, SubjectActivity.class);
    }

    /** A tip with its product card, likers and comments; agree and favourite need a login. */
    @Test
    public void feedDetail() throws Exception {
        // Adds a comment with a picture to tip 2, so the detail has a comment picture to click.
        seed("{'comments':[{'id':10,'type':'tip','postid':2,'userid':3,'txt':'看图','pic':'http://shop.example/img/c10.png','itime':'2016-03-07 08:00:00'}]}");
        final FeedDetailsActivity detail = openDetail(2, "tip");
        assertEquals("奶粉怎么选？我家的经验", ((TextView) shown(detail, R.id.tv_title)).getText().toString());

        // product card, liker, comment picture and avatars
        ((View) withText(detail, "美乐 金装婴儿配方奶粉").getParent().getParent()).performClick();
        assertEquals(1, startedFor(detail, NewProductDetailsActivity.class).getIntExtra("product_id", 0));
        // Comments load after the page, so the picture view appears later.
        TestSupport.waitFor(() -> shown(detail, R.id.iv_tupian) != null);
        shown(detail, R.id.iv_tupian).performClick();
        assertEquals("http://shop.example/img/c10.png", startedFor(detail, ScanImageActivity.class).getStringExtra("url"));
        shown(detail, R.id.avatar_view).performClick();
        // The avatar opens the author, user 2, while product_icon opens user 1.
        assertEquals(2, startedFor(detail, ScanOtherStockActivity.class).getIntExtra("user_id", 0));
        shown(detail, R.id.product_icon).performClick();
        assertEquals(1, startedFor(detail, ScanOtherStockActivity.class).getIntExtra("user_id", 0));

        // a price link of the content opens the price comparison
        WebView web = (WebView) shown(detail, R.id.feed_web_view);
        // Robolectric's WebView loads nothing, so the test calls the page's WebViewClient directly
        // with a price link. The product id comes from the path and the name from the
        // percent-encoded title parameter.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://feedsite.example/price/1?title=%E5%A5%B6%E7%B2%89");
        Intent price = startedFor(detail, ComPriceProductActivity.class);
        assertEquals(1, price.getIntExtra("product_id", 0));
        assertEquals("奶粉", price.getStringExtra("product_name"));

        // logged out, agree sends to the login screen
        shown(detail, R.id.iv_zan).performClick();
        startedFor(detail, LoginActivity.class);
        // Logged out, the agree click shows the login_first toast as well as opening
        // LoginActivity.
        assertEquals(detail.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());

        // login only writes the user id and token into Config. The screen reads them on the next
        // click.
        login(detail, 3, "token-user-3");
        shown(detail, R.id.iv_zan).performClick();
        // The agree is checked on the server side as a stored row with user, type and post.
        TestSupport.waitFor(() -> dump("agrees").contains("{\"userid\":3,\"type\":\"tip\",\"postid\":2}"));
        shown(detail, R.id.iv_cang).performClick();
        // The favourite toast shows only after the request returns, so the store is checked after
        // it appears.
        TestSupport.waitFor(() -> detail.getString(R.string.favorite_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dump("favorites").contains("\"userid\":3,\"type\":\"tip\",\"postid\":2"));
    }

    /** A comment with a picture through CommentActivity; the detail shows it after. */
    @Test
    public void replyWithPicture() throws Exception {
        // This test builds the activity itself rather than through TestSupport.start, so it brings
        // the server up first. The login is written to the application context before the activity
        // reads it.
        StubServer.ensureStarted();
        login(RuntimeEnvironment.getApplication(), 1, "token-user-1");
        // The controller is kept so the test can later fetch whichever FeedDetailsActivity it
        // holds after the reply result.
        ActivityController<FeedDetailsActivity> controller = Robolectric.buildActivity(FeedDetailsActivity.class, detailIntent(3, "tip"));
        final FeedDetailsActivity detail = loaded(controller.setup().get());
        shown(detail, R.id.et_keyword).performClick();
        // Tapping the input opens CommentActivity for a result, with REQUEST_REPLY and the feed
        // id.
        ShadowActivity.IntentForResult reply = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(FeedDetailsActivity.REQUEST_REPLY, reply.requestCode);
        assertEquals(3, reply.intent.getIntExtra("feed_id", 0));

        final CommentActivity comment = TestSupport.start(CommentActivity.class, reply.intent);
        shown(comment, R.id.iv_pic).performClick();
        // The picture button shows a chooser dialog asynchronously.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(comment).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture intent names the output file through EXTRA_OUTPUT. The test writes an 8x8
        // PNG there, as a camera app would, before reporting RESULT_OK.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(photo.getPath()))) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(comment).receiveResult(camera.intent, Activity.RESULT_OK, null);
        final NetworkImageView pic = (NetworkImageView) shown(comment, R.id.iv_pic);
        // The picture view gets an image URL once the picture is handled, and that URL is what the
        // stored comment's pic carries.
        TestSupport.waitFor(() -> pic.getImageURL() != null);

        ((EditText) shown(comment, R.id.edit_text)).setText("推车好用");
        shown(comment, R.id.btn_commit).performClick();
        TestSupport.waitFor(comment::isFinishing);
        assertEquals(CommentActivity.RESULT_REPLY, shadowOf(comment).getResultCode());
        // (?s) lets the dots cross line breaks in the dump. Any http URL is accepted for the
        // picture.
        assertTrue(dump("comments").matches("(?s).*\"postid\":3,\"userid\":1,\"txt\":\"推车好用\",\"pic\":\"http://[^\"]+\".*"));

        // Hands the reply result back to the detail, which reacts to RESULT_REPLY.
        shadowOf(detail).receiveResult(reply.intent, CommentActivity.RESULT_REPLY, null);
        TestSupport.settle(50);
        // The controller now holds a new instance, so the result recreated the activity. The new
        // instance must load again and show the new comment.
        final FeedDetailsActivity again = loaded(controller.get());
        assertTrue(again != detail);
        TestSupport.waitFor(() -> withText(again, "推车好用") != null);
    }

    /** Share a tip; a sent share is logged as "share". */
    @Test
    public void shareTip() throws Exception {
        FeedDetailsActivity detail = openDetail(1, "tip");
        shown(detail, R.id.right_view).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
        // Marks the next share as sent, so the share callback reports success. Without it nothing
        // is logged, as HomeRulesTest checks.
        UMSocialService.setNextShareSent();
        dialog.findViewById(R.id.wechat).performClick();
        // Choosing a platform dismisses the dialog straight away.
        assertFalse(dialog.isShowing());
        // The log key is built from the type, the id and the tip's title.
        TestSupport.waitFor(() -> dump("actionLogs").contains("share_tip_1_小雨妈妈的经验分享"));
        assertTrue(dump("actionLogs").contains("\"action\":\"share\""));
    }

    /** Deals: the site tab (paged), its detail and link; a shop tab whose paid order is logged. */
    @Test
    public void deals() throws Exception {
        // Eight older discounts with ids 21 to 28, so the site tab has a second page.
        StringBuilder more = new StringBuilder("{'discounts':[");
        for (int i = 1; i <= 8; i++) {
            more.append(i > 1 ? "," : "").append("{'id':").append(20 + i).append(",'title':'旧折扣").append(i)
                    .append("','price':'￥1','site':'京东','itime':'2016-03-0").append(i).append(" 08:00:00','gourl':'http://shop.example/go/x'}");
        }
        seed(more.append("]}").toString());
        final MainActivity main = (MainActivity) TestSupport.launch();
        // The deals screen needs the buy sources from the config, so the test waits for them and
        // for the tile before clicking.
        TestSupport.waitFor(() -> Config.getBuySource(main) != null);
        TestSupport.waitFor(() -> shown(main, R.id.itemView) != null);
        shown(main, R.id.itemView).performClick();
        // The intent MainActivity started is replayed to start the deals screen for real.
        final NewTodayCouponActivity deals = TestSupport.start(NewTodayCouponActivity.class, startedFor(main, NewTodayCouponActivity.class));
        assertNotNull(withText(deals, "电商最新折扣"));
        assertNotNull(withText(deals, "出行玩具"));

        final ListView site = (ListView) shown(deals, R.id.ecproduct_list_view);
        TestSupport.waitFor(() -> site.getAdapter().getCount() > 1);
        // Ten deals plus one footer row. The next page brings two more, giving 12 + 1.
        assertEquals(10 + 1, site.getAdapter().getCount());
        scrollToEnd(site);
        // 0 is SCROLL_STATE_IDLE, the state that triggers paging.
        fragment(deals, jy.DangMaLa.coupon.EcCouponFragment.class).onScrollStateChanged(site, 0);
        TestSupport.waitFor(() -> site.getAdapter().getCount() == 12 + 1);

        click(site, 0);
        Intent coupon = startedFor(deals, CouponDetailActivity.class);
        // The coupon id travels as a String, not an int.
        assertEquals("1", coupon.getStringExtra("id"));
        CouponDetailActivity detail = TestSupport.start(CouponDetailActivity.class, coupon);
        assertEquals("￥418 美乐金装奶粉 满499减100", ((TextView) shown(detail, R.id.tv_title)).getText().toString());
        shown(detail, R.id.bton_web).performClick();
        assertEquals("http://shop.example/go/d1", startedFor(detail, MyWebActivity.class).getStringExtra("url"));

        ((View) withText(deals, "奶粉尿裤").getParent()).performClick();
        TestSupport.waitFor(() -> shown(deals, R.id.taobaoproduct_list_view) != null);
        final ListView shop = (ListView) shown(deals, R.id.taobaoproduct_list_view);
        // Two shop items plus the footer.
        TestSupport.waitFor(() -> shop.getAdapter().getCount() == 2 + 1);
        click(shop, 1);
        // Row 1 opens an item of type 1 with no paid order set, so this opening logs nothing.
        assertEquals(1, ItemService.lastItemType);
        // The next item opening will report order 777 as paid, which the app logs as a buy.
        ItemService.setNextPaidOrder(777L);
        click(shop, 0);
        assertEquals(Long.valueOf(523456789001L), ItemService.lastItemId);
        assertEquals(2, ItemService.lastItemType);
        TestSupport.waitFor(() -> dump("actionLogs").contains("taobao_777"));
        assertTrue(dump("actionLogs").contains("\"action\":\"buy\""));
        // Splitting on the prefix and subtracting one counts its occurrences. Exactly one means
        // the earlier opening of row 1 logged nothing.
        assertEquals(1, dump("actionLogs").split("taobao_").length - 1);
    }

    /** Price comparison: a tab per model, the sellers and their "more", a seller's page, the favourite kept. */
    @Test
    public void priceComparison() throws Exception {
        // Opened by product id with name and brand, the page heads with brand plus name and offers
        // a favourite.
        Intent intent = new Intent().putExtra("product_id", 1).putExtra("product_name", "金装婴儿配方奶粉").putExtra("product_brandname", "美乐");
        final ComPriceProductActivity price = TestSupport.start(ComPriceProductActivity.class, intent);
        final ListView list = (ListView) shown(price, R.id.product_list_view);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        assertNotNull(withText(price, "1段 900g"));
        assertNotNull(withText(price, "2段 900g"));
        assertEquals("美乐 金装婴儿配方奶粉", ((TextView) shown(price, R.id.name_text)).getText().toString());
        // 京东: one offer; 天猫: the cheapest, then "more" for its other one
        assertEquals(5, list.getAdapter().getCount());
        // Row 4, with id -2, is the "more" row. Clicking it swaps in the hidden offer id 3, so the
        // count stays 5.
        assertEquals("-2", ((ProsData) list.getAdapter().getItem(4)).id);
        click(list, 4);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("3", ((ProsData) list.getAdapter().getItem(4)).id);
        // Row 1 is the first seller, whose link and site name open in MyWebActivity.
        click(list, 1);
        Intent seller = startedFor(price, MyWebActivity.class);
        assertEquals("http://shop.example/go/2", seller.getStringExtra("url"));
        assertEquals("京东", seller.getStringExtra("title"));

        ((TabGroupView) shown(price, R.id.tab_group_view)).findViewWithTag(1001).performClick();
        assertEquals("4", ((ProsData) list.getAdapter().getItem(1)).id);

        // the favourite, kept in news.db: shown as set on the next visit, and removed there
        shown(price, R.id.favorite_text).performClick();
        // The favourite lives in the local database, not on the server, so RecordDao reads it
        // directly.
        assertEquals(1, new jy.DangMaLa.news.db.RecordDao(price).findAllFavorite().size());
        final ComPriceProductActivity again = TestSupport.start(ComPriceProductActivity.class, intent);
        TestSupport.waitFor(() -> shown(again, R.id.favorite_text) != null);
        TextView favorite = (TextView) shown(again, R.id.favorite_text);
        // Index 1 of the compound drawables is the top drawable. likeon means the page opened with
        // the favourite already set.
        assertEquals(R.drawable.likeon, shadowOf(favorite.getCompoundDrawables()[1]).getCreatedFromResId());
        favorite.performClick();
        // Read through the first screen's context, which reaches the same database, so the removal
        // is visible there.
        assertTrue(new jy.DangMaLa.news.db.RecordDao(price).findAllFavorite().isEmpty());

        // share the price page
        shown(again, R.id.right_view).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    /** Subject pages: a subject's tips (paged) and their detail, a class's tips, a hot key's product list. */
    @Test
    public void subjects() throws Exception {
        // Ten tips with ids 201 to 210 in subject 2, enough to page the subject's list.
        StringBuilder tips = new StringBuilder("{'tips':[");
        for (int i = 1; i <= 10; i++) {
            tips.append(i > 1 ? "," : "").append("{'id':").append(200 + i).append(",'userid':2,'title':'奶粉经验").append(i)
                    .append("','txt':'t','subjectid':2,'itime':'2016-01-").append(10 + i).append(" 08:00:00'}");
        }
        seed(tips.append("]}").toString());
        final MainActivity main = (MainActivity) TestSupport.launch();
        // The subject page is built from the subject list and the buy sources, both fetched with
        // the config, so the test waits for both.
        TestSupport.waitFor(() -> !Config.getSubjectList(main).isEmpty() && Config.getBuySource(main) != null);
        TestSupport.waitFor(() -> shown(main, R.id.itemSecondView) != null);
        shown(main, R.id.itemSecondView).performClick();
        SubjectActivity subjects = TestSupport.start(SubjectActivity.class, startedFor(main, SubjectActivity.class));
        assertNotNull(withText(subjects, "新生儿必备"));
        assertNotNull(withText(subjects, "出行攻略"));

        ((View) withText(subjects, "奶粉怎么选").getParent()).performClick();
        Intent scene = startedFor(subjects, SubjectSceneActivity.class);
        assertEquals(2, scene.getIntExtra("subjectid", 0));
        final SubjectSceneActivity tipsPage = TestSupport.start(SubjectSceneActivity.class, scene);
        final ListView list = (ListView) shown(tipsPage, R.id.feed_list_view);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 1);
        // Ten tips plus the footer. The next page adds one more, giving 11 + 1.
        assertEquals(10 + 1, list.getAdapter().getCount());
        scrollToEnd(list);
        tipsPage.onScrollStateChanged(list, 0);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 11 + 1);
        // The first row is tip 2, newer than the seeded ones.
        assertEquals(2, ((Feed) list.getAdapter().getItem(0)).id);
        click(list, 0);
        Intent tip = startedFor(tipsPage, FeedDetailsActivity.class);
        assertEquals(2, tip.getIntExtra("feed_id", 0));
        assertEquals("tip", tip.getStringExtra("feed_type"));

        // Collects the shown "more" links in layout order. The second one belongs to the class
        // with id 2.
        List<View> more = new ArrayList<>();
        for (View v : all(subjects, View.class)) {
            if (v.getId() == R.id.tv_more) {
                more.add(v);
            }
        }
        more.get(1).performClick();
        Intent byClass = startedFor(subjects, SubjectMoreSceneActivity.class);
        assertEquals(2, byClass.getIntExtra("classid", 0));
        final SubjectMoreSceneActivity classPage = TestSupport.start(SubjectMoreSceneActivity.class, byClass);
        final ListView classList = (ListView) shown(classPage, R.id.feed_list_view);
        TestSupport.waitFor(() -> classList.getAdapter().getCount() > 1);
        assertEquals(3, ((Feed) classList.getAdapter().getItem(0)).id);

        // Clicking a hot key opens the product list searched by that key, with type "type".
        withText(subjects, "奶粉").performClick();
        Intent search = startedFor(subjects, ProductListExperienceActivity.class);
        assertEquals("奶粉", search.getStringExtra("searchkey"));
        assertEquals("type", search.getStringExtra("type"));
    }

    /**
     * The title extra is a fixed placeholder. The detail fetches its own data by id and type.
     */
    static Intent detailIntent(int id, String type) {
        return new Intent().putExtra("feed_id", id).putExtra("feed_title", "标题").putExtra("feed_type", type);
    }

    /** The detail as a row opens it, after its page has loaded (the web view reports the end of loading). */
    static FeedDetailsActivity openDetail(int id, String type) throws Exception {
        return loaded(TestSupport.start(FeedDetailsActivity.class, detailIntent(id, type)));
    }

    /**
     * Waits for the feed data, then fires onPageFinished by hand, because Robolectric's WebView
     * never finishes a page on its own. The detail's after-load steps then run, and settle lets
     * their queued work finish.
     */
    static FeedDetailsActivity loaded(final FeedDetailsActivity detail) throws Exception {
        TestSupport.waitFor(() -> detail.mFeedData != null);
        WebView web = (WebView) detail.findViewById(R.id.feed_web_view);
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        TestSupport.settle(50);
        return detail;
    }

    static String today() {
        // Formats in the JVM's default time zone, so seeded rows dated with it count as today for
        // the app under test.
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    }
}
