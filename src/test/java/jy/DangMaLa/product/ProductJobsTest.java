/*
 * Robolectric tests that drive the product screens end to end against the in-process StubServer.
 * Each test seeds the server's store with JSON built by small builders, logs in through the real
 * LoginActivity where a user is needed, and starts screens through TestSupport. It then clicks
 * views and checks the Intents that were started, the texts on screen and the records the store
 * now holds. Seeding comes before any screen starts, because screens fetch as they open. Helpers
 * at the end read popup menus, fragments, drawables, toasts and list rows.
 */
package jy.DangMaLa.product;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static jy.DangMaLa.TestSupport.findText;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import jy.DangMaLa.Config;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.TestSupport;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.MyPostEditActivity;
import jy.DangMaLa.account.ToBuyActivity;
import jy.DangMaLa.account.UserInfo;
import jy.DangMaLa.account.UserInfoChangeEvent;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.find.CategoryActivity;
import jy.DangMaLa.find.CategoryGridLayout;
import jy.DangMaLa.find.CategoryGroupLayout;
import jy.DangMaLa.find.TagGridLayout;
import jy.DangMaLa.home.MainActivity;
import jy.DangMaLa.news.CouponDetailActivity;
import jy.DangMaLa.news.ProsData;
import jy.DangMaLa.tab.HotReviewsView;
import jy.DangMaLa.tab.TabProductFragment;
import jy.DangMaLa.userinfo.BuyActivity;
import jy.DangMaLa.userinfo.ProductReviewDetailActivity;
import jy.DangMaLa.utils.DirUtils;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product tab, product lists, categories, a product in detail, marking a product bought and changing it. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {

    /**
     * Refreshed in setUp for every test; used to build Intents and to read strings and arrays from
     * the resources.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from the store's base data plus its own seed. The tests also lean on
        // base records they never seed, such as user 1's to-buy class 102, product 2 in class 102,
        // product 5 and buy record 3.
        StubServer.store().reset();
    }

    // ------------------------------------------------------------------ jobs

    /** The third tab: hot categories from the start's fetch, the server's hot reviews, the search box. */
    @Test
    public void productTabOpensCategoriesReviewsAndSearch() throws Exception {
        // Buy 50 is a reviewed purchase of product 5 with a high view count; the tab's hot reviews
        // come from the server, so the test finds it by its text.
        seed("{'buys':[{'id':50,'userid':3,'proid':5,'totalprice':'1299','num':1,'buyfrom':'京东','classid':301,"
                + "'itime':'2016-03-20 10:00:00','isgood':5,'say':'推车轻便好推','reviewtime':'2016-03-21 10:00:00','count_view':900}]}");
        final MainActivity main = (MainActivity) TestSupport.launch();
        // The hot category list is saved by the start's fetch, and the grid's child count is later
        // compared to its size, so the wait must come before the tab is opened.
        TestSupport.waitFor(() -> Config.getHotCategoryList(main) != null);
        // Index 2 is the third tab; settle lets the fragment transaction run so the fragment and
        // its view exist.
        main.mNavigationBar.onClick(2);
        TestSupport.settle(100);
        TabProductFragment tab = fragment(main, TabProductFragment.class);
        assertEquals("key", tab.getArguments().getString("key"));
        View page = tab.getView();

        CategoryGridLayout grid = (CategoryGridLayout) page.findViewById(R.id.category_tags_view);
        // The child count equals the hot list's size, yet the last child opens CategoryActivity
        // rather than a product list.
        assertEquals(Config.getHotCategoryList(main).size(), grid.getChildCount());
        // Cells are tagged "id_name", so "102_奶瓶" must yield category_id 102 and category_name
        // "奶瓶" in the started Intent.
        grid.findViewWithTag("102_奶瓶").performClick();
        Intent list = TestSupport.nextStarted(main);
        assertEquals(ProductListExperienceActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(102, list.getIntExtra("category_id", 0));
        assertEquals("奶瓶", list.getStringExtra("category_name"));
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        assertEquals(CategoryActivity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());

        final ViewGroup reviews = (ViewGroup) page.findViewById(R.id.container_view);
        TestSupport.waitFor(() -> findText(reviews, "推车轻便好推") != null);
        assertTrue(reviews.getChildAt(0) instanceof HotReviewsView);
        // The text view itself has no listener, so the loop climbs the parents to the first view
        // that has one. If none does, getParent stops returning a View and the test fails there.
        View row = (View) findText(reviews, "推车轻便好推").getParent();
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent detail = TestSupport.nextStarted(main);
        assertEquals(FeedDetailsActivity.class.getName(), detail.getComponent().getClassName());
        // The review row opens the buy record itself: feed_id is the buy's id, 50, and feed_type
        // is "review".
        assertEquals(50, detail.getIntExtra("feed_id", 0));
        assertEquals("review", detail.getStringExtra("feed_type"));

        EditText search = (EditText) page.findViewById(R.id.et_keyword);
        // The spaces around the keyword are trimmed, so " 推车 " arrives as searchkey "推车".
        search.setText(" 推车 ");
        enter(search);
        Intent found = TestSupport.nextStarted(main);
        assertEquals(ProductListExperienceActivity.class.getName(), found.getComponent().getClassName());
        assertEquals("推车", found.getStringExtra("searchkey"));
    }

    /** A class's products by buyers, its tips, the counts on the tabs, and the menu that takes the class off the to-buy list and back. */
    @Test
    public void productListOfAClassCountsTabsAndManagesTheClass() throws Exception {
        // Two products in class 102, two buyers of product 20 (users 2 and 3), and one tip tied to
        // product 21 only through its proids.
        seed("{'products':[" + product(20, "吸管奶瓶", 102, "") + "," + product(21, "防胀气奶瓶", 102, "") + "],"
                + "'buys':[" + buy(60, 2, 20, 0, "") + "," + buy(61, 3, 20, 0, "") + "],"
                + "'tips':[" + tip(40, "奶瓶消毒小窍门", "[21]") + "]}");
        // This phone logs in user 1, whose server record is read with user(1) below.
        login("13800000001");
        Intent intent = new Intent(app, ProductListExperienceActivity.class);
        intent.putExtra("category_id", 102);
        intent.putExtra("category_name", "奶瓶");
        final ProductListExperienceActivity activity = TestSupport.start(ProductListExperienceActivity.class, intent);
        assertEquals("奶瓶", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());

        final TextView tab1 = (TextView) activity.findViewById(R.id.frag1_tab);
        final TextView tab2 = (TextView) activity.findViewById(R.id.frag2_tab);
        // The first tab counts three products although two are seeded: product 2 from the base
        // data joins them. The second tab counts the single tip.
        TestSupport.waitFor(() -> tab1.getText().toString().equals("热门产品(3)") && tab2.getText().toString().equals("囤货经验(1)"));
        ListView products = (ListView) fragment(activity, ProductListFragment.class).getView().findViewById(R.id.product_list_view);
        // Product 20, which has both seeded buys, comes first, ahead of 2 and 21.
        assertEquals(20, ((Product) products.getAdapter().getItem(0)).id);
        assertEquals(2, ((Product) products.getAdapter().getItem(1)).id);
        assertEquals(21, ((Product) products.getAdapter().getItem(2)).id);
        products.performItemClick(null, 0, 0);
        Intent detail = TestSupport.nextStarted(activity);
        assertEquals(NewProductDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(20, detail.getIntExtra("product_id", 0));
        assertEquals("吸管奶瓶", detail.getStringExtra("product_name"));

        // Tip 40 names only product 21, yet it is listed under the whole class.
        ListView tips = (ListView) fragment(activity, ProductExperienceFragment.class).getView().findViewById(R.id.feed_list_view);
        assertEquals("奶瓶消毒小窍门", ((jy.DangMaLa.account.Feed) tips.getAdapter().getItem(0)).title);
        tips.performItemClick(null, 0, 0);
        assertEquals(40, TestSupport.nextStarted(activity).getIntExtra("feed_id", 0));

        // The class is on user 1's to-buy list: the menu takes it off, then puts it back.
        assertEquals("[移出待买清单, 标记已买]", menu(activity).toString());
        // Entry 0 is the first menu row. The wait watches the locally saved user, and the next
        // line checks that the server's copy lost class 102 as well.
        pick(0);
        TestSupport.waitFor(() -> !Config.getUserInfo(activity).tobuyclass.contains("102"));
        assertFalse(user(1).getJSONArray("tobuyclass").toString().contains("102"));
        // The menu is rebuilt after the change, so its first entry now reads the opposite way.
        assertEquals("[加入待买清单, 标记已买]", menu(activity).toString());
        pick(0);
        TestSupport.waitFor(() -> Config.getUserInfo(activity).tobuyclass.contains("102"));
        assertTrue(user(1).getJSONArray("tobuyclass").toString().contains("102"));
        // The menu is reopened only so that pick finds a fresh popup; its entries are not checked.
        menu(activity);
        pick(1);
        Intent add = TestSupport.nextStarted(activity);
        assertEquals(ProductAddToBuyActivity.class.getName(), add.getComponent().getClassName());
        // The class id was started as an int but is passed on as the string "102".
        assertEquals("102", add.getStringExtra("category_id"));
    }

    /** The category screen: the hot group first, a group's cells, a shop-search cell, the search box. */
    @Test
    public void categoriesOpenProductListsAndTheShopSearch() throws Exception {
        // One group (9) with two children. Child 901 is hot and not istaobao; child 902 is
        // istaobao and not hot.
        seed("{'categoryGroups':[{'id':9,'classname':'玩具','intro':'早教','childclasses':["
                + "{'id':901,'classname':'积木','pic':'http://shop.example/img/class_901.png','intro':'','ishot':1,'istaobao':0},"
                + "{'id':902,'classname':'布书','pic':'http://shop.example/img/class_902.png','intro':'','ishot':0,'istaobao':1}]}]}");
        final Activity main = TestSupport.launch();
        // The list counts four groups once the seeded group is in; the screen built before then
        // would miss it.
        TestSupport.waitFor(() -> Config.getCategoryList(main) != null && Config.getCategoryList(main).size() == 4);
        CategoryActivity activity = TestSupport.start(CategoryActivity.class, new Intent());
        CategoryGroupLayout groups = (CategoryGroupLayout) activity.findViewById(R.id.category_group_layout);
        // Group rows are found by their tag; tag 0 is the hot group, and it is selected on
        // opening.
        assertEquals("热门分类", ((TextView) groups.findViewWithTag(0)).getText().toString());
        TagGridLayout grid = (TagGridLayout) activity.findViewById(R.id.tag_grid_layout);
        // The hot group fills six cells, including the seeded hot child "积木".
        assertEquals(6, grid.getChildCount());
        ((View) findText(grid, "积木").getParent()).performClick();
        Intent list = TestSupport.nextStarted(activity);
        assertEquals(ProductListExperienceActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(901, list.getIntExtra("category_id", 0));

        // Tag 2's group holds both a hot and an istaobao class, so both badges can be read.
        groups.findViewWithTag(2).performClick();
        // Each badge keeps its own colour: hot red, shop-search green.
        assertEquals(0xFFF45B6B, badge(grid, R.string.is_hot));
        assertEquals(0xFF1F7900, badge(grid, R.string.is_guang));
        // Tag 4 selects the seeded group, whose two children make up the grid.
        groups.findViewWithTag(4).performClick();
        assertEquals(2, grid.getChildCount());
        ((View) findText(grid, "布书").getParent()).performClick();
        // An istaobao class opens MyWebActivity instead of a product list. Its url ends with "&q="
        // plus the class name, and its title is the class name.
        Intent web = TestSupport.nextStarted(activity);
        assertEquals(MyWebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("&q=布书"));
        assertEquals("布书", web.getStringExtra("title"));

        EditText search = (EditText) activity.findViewById(R.id.et_keyword);
        search.setText("积木");
        enter(search);
        // The category screen's search box sends its keyword on to the product list, the same way
        // the tab's does.
        assertEquals("积木", TestSupport.nextStarted(activity).getStringExtra("searchkey"));
    }

    /** A product in detail: header, counts, like and unlike, the bought state, and the three tabs. */
    @Test
    public void productDetailLikesBoughtStateAndTabs() throws Exception {
        // Product 30 has models A and B and one pros entry. Model A has two offers from one seller
        // (999 and 1099) and one from a second seller (1050); model B has a single offer (1299).
        // There is one discount, a reviewed buy 62 by user 2, an unreviewed buy 63 by user 3, and
        // one tip.
        seed("{'products':[" + product(30, "双向调节婴儿床", 301, "'models':['A款','B款'],'pros':['可调高度'],") + "],"
                + "'prices':[" + price(81, 30, "A款", "天猫", 999) + "," + price(82, 30, "A款", "天猫", 1099) + ","
                + price(83, 30, "A款", "京东", 1050) + "," + price(84, 30, "B款", "京东", 1299) + "],"
                + "'discounts':[{'id':9,'proid':30,'title':'婴儿床满减','content':'满999减100','picurl':'','price':'￥899','pricex':899,"
                + "'site':'天猫','itime':'2016-03-20 10:00:00','gourl':'http://shop.example/go/d9'}],"
                + "'buys':[" + buy(62, 2, 30, 4, "床很稳") + "," + buy(63, 3, 30, 0, "") + "],"
                + "'tips':[" + tip(41, "婴儿床怎么选", "[30]") + "]}");
        // User 3 owns buy 63, so the screen opens in the bought state.
        login("13800000003");
        final NewProductDetailsActivity activity = TestSupport.start(NewProductDetailsActivity.class, detailIntent(30));
        final TextView name = (TextView) activity.findViewById(R.id.product_name);
        // detailIntent passes an empty name, so the name shown must come from the screen's fetch.
        TestSupport.waitFor(() -> name.getText().toString().equals("双向调节婴儿床"));
        // The brand joins brandname and brandeng with a slash: "品牌" and "Brand" give "品牌/Brand".
        assertEquals("品牌/Brand", ((TextView) activity.findViewById(R.id.product_brand)).getText().toString());
        // Only buy 62 has a rating and text; buy 63 has neither and is not counted, giving 1.
        assertEquals("点评(1)", text(activity, R.id.velocity_frag1_tab));
        assertEquals("攻略(1)", text(activity, R.id.velocity_frag2_tab));
        // The price tab shows the lowest offer over all models: the minimum of 999, 1099, 1050 and
        // 1299 is 999.
        assertEquals("比价(￥999)", text(activity, R.id.velocity_frag3_tab));
        assertTrue(TestSupport.shown(activity.findViewById(R.id.top_view)));

        // Bought but not liked; a like takes precedence over the bought mark until it is removed.
        final ImageView like = (ImageView) activity.findViewById(R.id.iv_like);
        final ImageView bought = (ImageView) activity.findViewById(R.id.iv_buy);
        assertEquals(R.drawable.product_buy_s, drawn(bought));
        like.performClick();
        // A like turns the like icon on and the bought icon off, and the server's user 3 now lists
        // 30 in liked.
        TestSupport.waitFor(() -> drawn(like) == R.drawable.product_like_s && drawn(bought) == R.drawable.product_buy);
        assertTrue(user(3).getJSONArray("liked").toString().contains("30"));
        like.performClick();
        // Removing the like restores the bought mark, because buy 63 still exists.
        TestSupport.waitFor(() -> drawn(like) == R.drawable.product_like && drawn(bought) == R.drawable.product_buy_s);
        bought.performClick();
        TestSupport.waitFor(() -> drawn(bought) == R.drawable.product_buy);
        // A click on the bought mark while it is on deletes user 3's record 63 from the store.
        assertFalse(StubServer.store().dump("buys").contains("\"id\":63"));
        // Now that the product is not bought, the same click opens ProductAddActivity with the
        // product's id and name.
        bought.performClick();
        Intent add = TestSupport.nextStarted(activity);
        assertEquals(ProductAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(30, add.getIntExtra("product_id", 0));
        assertEquals("双向调节婴儿床", add.getStringExtra("product_name"));

        // Another screen changes the user (saves it, then tells): the bottom follows.
        UserInfo changed = Config.getUserInfo(activity);
        changed.liked = "30";
        Config.saveUserInfo(activity, new Gson().toJson(changed));
        EventBus.getDefault().post(new UserInfoChangeEvent(changed));
        // There is no wait here: the screen has already redrawn the like icon by the time post
        // returns.
        assertEquals(R.drawable.product_like_s, drawn(like));

        // Reviews: a row opens the review; the header opens the bought screen.
        final ListView reviews = list(fragment(activity, ProductCommentFragment.class), R.id.comment_list);
        // Position 0 is a header that opens ProductAddActivity; position 1 is review 62.
        TestSupport.waitFor(() -> reviews.getAdapter().getCount() == 3);
        reviews.performItemClick(null, 1, 0);
        Intent review = TestSupport.nextStarted(activity);
        assertEquals(62, review.getIntExtra("feed_id", 0));
        assertEquals("review", review.getStringExtra("feed_type"));
        reviews.performItemClick(null, 0, 0);
        assertEquals(ProductAddActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());

        // Tips: writing one opens the editor; its result reloads the list with the new tip.
        final ListView tips = list(fragment(activity, ProductTipFragment.class), R.id.comment_list);
        TestSupport.waitFor(() -> tips.getAdapter().getCount() == 3);
        // The tips list's first row opens the editor with infotype 1.
        tips.performItemClick(null, 0, 0);
        Intent write = TestSupport.nextStarted(activity);
        assertEquals(MyPostEditActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(1, write.getIntExtra("infotype", 0));
        final MyPostEditActivity edit = TestSupport.start(MyPostEditActivity.class, write);
        ((EditText) edit.findViewById(R.id.edit_title)).setText("双向调节婴儿床安装记");
        edit.findViewById(R.id.lltextid).performClick();
        // The text row starts a text editor; its result comes back with request code 212 and the
        // body in the "text" extra.
        shadowOf(edit).receiveResult(TestSupport.nextStarted(edit), 212, new Intent().putExtra("text", "两人半小时装好。"));
        edit.findViewById(R.id.bt_commit).performClick();
        TestSupport.waitFor(edit::isFinishing);
        // The editor's own result code is delivered to the detail screen under the original
        // request. That reloads the tips, and the new tip appears at position 1, after the writing
        // row.
        shadowOf(activity).receiveResult(write, shadowOf(edit).getResultCode(), null);
        TestSupport.waitFor(() -> tips.getAdapter().getCount() == 4);
        assertEquals("双向调节婴儿床安装记", ((jy.DangMaLa.account.Feed) tips.getAdapter().getItem(1)).title);

        // Prices: a tab per model, a seller's first offer and "more", a discount above.
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        // The prices fragment's list exists only after the pager has moved to page 2 and the
        // fragment has been created.
        TestSupport.settle(100);
        ProductBijiaFragment prices = fragment(activity, ProductBijiaFragment.class);
        final ListView offers = list(prices, R.id.product_list_view);
        TestSupport.waitFor(() -> offers.getAdapter().getCount() == 5);
        // Model A: a -1 row comes before each seller's offers. The first seller shows its cheaper
        // offer 81, followed by a -2 row in place of offer 82; the second seller shows 83.
        assertEquals("[-1, 81, -2, -1, 83]", ids(offers.getAdapter()));
        offers.performItemClick(null, 2, 0);
        // Clicking the -2 row at position 2 replaces it with offer 82.
        assertEquals("[-1, 81, 82, -1, 83]", ids(offers.getAdapter()));
        offers.performItemClick(null, 4, 0);
        Intent shop = TestSupport.nextStarted(activity);
        assertEquals(MyWebActivity.class.getName(), shop.getComponent().getClassName());
        // An offer opens its own gourl, built by price() from the offer's id, with its company as
        // the title.
        assertEquals("http://shop.example/go/83", shop.getStringExtra("url"));
        assertEquals("京东", shop.getStringExtra("title"));
        ViewGroup models = (ViewGroup) prices.getView().findViewById(R.id.tab_group_view);
        findText(models, "B款").performClick();
        // Model B's tab shows a single seller with offer 84.
        assertEquals("[-1, 84]", ids(offers.getAdapter()));
        ViewGroup coupons = (ViewGroup) prices.getView().findViewById(R.id.ll_coupon);
        coupons.getChildAt(0).performClick();
        Intent coupon = TestSupport.nextStarted(activity);
        assertEquals(CouponDetailActivity.class.getName(), coupon.getComponent().getClassName());
        // The coupon's id reaches CouponDetailActivity as the string "9", together with its gourl.
        assertEquals("9", coupon.getStringExtra("id"));
        assertEquals("http://shop.example/go/d9", coupon.getStringExtra("gourl"));
    }

    /** Mark a product of a class bought (search, price, number, source), then review it with a picture. */
    @Test
    public void markBoughtFromAClassThenReviewWithAPicture() throws Exception {
        // Product 31 is the only seeded product of class 302. The config gives three buy sources,
        // which the source dialog will list.
        seed("{'products':[" + product(31, "便携安全座椅", 302, "") + "],'config':{'buyfrom':['天猫','京东','母婴店'],'searchKey':[],'taoClasses':[]}}");
        final Activity main = TestSupport.launch();
        // The buy sources are saved by the start's fetch; without them the source dialog falls
        // back to the app's own list.
        TestSupport.waitFor(() -> Config.getBuySource(main) != null);
        login("13800000003");
        // The bought list's class picker (as BuyActivity opens it) leads to the class's products.
        BuyActivity list = TestSupport.start(BuyActivity.class, new Intent());
        // Builds the class picker the way BuyActivity opens it, from the classes of the third
        // category group.
        new ClassSelectDialog(list, new ArrayList<>(Config.getCategoryList(list).get(2).categoryList), list).show();
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "安全座椅").performClick();
        Intent intent = TestSupport.nextStarted(list);
        assertEquals("302", intent.getStringExtra("category_id"));
        ProductAddToBuyActivity search = TestSupport.start(ProductAddToBuyActivity.class, intent);
        final ListView found = (ListView) search.findViewById(R.id.product_list_view);
        // Two products of class 302, counting one from the base data, plus one extra row that is
        // not a product.
        TestSupport.waitFor(() -> found.getAdapter().getCount() == 2 + 1);
        EditText keyword = (EditText) search.findViewById(R.id.et_keyword);
        keyword.setText("便携");
        enter(keyword);
        // Searching for "便携" leaves only product 31, again with the extra row.
        TestSupport.waitFor(() -> found.getAdapter().getCount() == 1 + 1);
        found.performItemClick(null, 0, 0);
        Intent next = TestSupport.nextStarted(search);
        assertEquals(31, next.getIntExtra("product_id", 0));
        // The class id travels as the string "302"; the added record later stores it as the number
        // 302.
        assertEquals("302", next.getStringExtra("product_classid"));

        final ProductAddActivity add = TestSupport.start(ProductAddActivity.class, next);
        ((EditText) add.findViewById(R.id.edit_count)).setText("2");
        ((EditText) add.findViewById(R.id.edit_price)).setText("599");
        // The source field opens a dialog rather than taking typed text.
        add.findViewById(R.id.bought_from_text).performClick();
        Dialog sources = ShadowDialog.getLatestDialog();
        findText(sources.getWindow().getDecorView(), "京东").performClick();
        assertEquals("京东", text(add, R.id.bought_from_text));
        add.findViewById(R.id.btn_commit).performClick();
        // The comment layout shows only after the save has gone through, so it serves as the
        // signal to read the store.
        TestSupport.waitFor(() -> add.findViewById(R.id.add_comment_layout).getVisibility() == View.VISIBLE);
        // The newest buy record is last in the store's dump.
        JSONObject record = last("buys");
        assertEquals(3, record.getInt("userid"));
        assertEquals(31, record.getInt("proid"));
        assertEquals(2, record.getInt("num"));
        assertEquals("599", record.getString("totalprice"));
        assertEquals("京东", record.getString("buyfrom"));
        assertEquals(302, record.getInt("classid"));
        // The points message is shown in a toast with a custom view, so it is read through
        // toasts() rather than ShadowToast's latest text.
        assertTrue(toasts().contains("积分+2，金币+0"));
        assertTrue(text(add, R.id.product_name_tip).contains("便携安全座椅"));
        TestSupport.waitFor(() -> Config.getUserInfo(add).bought.contains("31"));

        add.findViewById(R.id.btn_comment).performClick();
        Intent write = TestSupport.nextStarted(add);
        // The review is tied to the record just made, passed as a string id.
        assertEquals(String.valueOf(record.getInt("id")), write.getStringExtra("record_id"));
        final ProductCommentActivity comment = TestSupport.start(ProductCommentActivity.class, write);
        ((RatingBar) comment.findViewById(R.id.rating_bar)).setRating(4);
        // A rating of 4 shows the fourth entry of the ratings array, at index 3.
        assertEquals(app.getResources().getStringArray(R.array.ratings)[3], text(comment, R.id.rating_text));
        ((EditText) comment.findViewById(R.id.edit_comment)).setText("很稳固 & 好装");
        final ViewGroup photos = (ViewGroup) comment.findViewById(R.id.more_photo_layout);
        // takePhoto walks the camera path; one photo row appears once the upload has finished.
        takePhoto(comment);
        TestSupport.waitFor(() -> photos.getChildCount() == 1);
        ((EditText) photos.findViewById(R.id.edit_view_tag)).setText("底座");
        comment.findViewById(R.id.btn_commit).performClick();
        TestSupport.waitFor(comment::isFinishing);
        JSONObject reviewed = last("buys");
        assertEquals(4, reviewed.getInt("isgood"));
        String say = reviewed.getString("say");
        // say is the escaped text, then an img tag whose src is an uploaded name "And_" with two
        // digit runs, then a pictxt div holding the photo's tag "底座".
        assertTrue(say, say.matches("很稳固 &amp; 好装<img src=\"http://shop\\.example/img/And_\\d+_\\d+\\S*\" class=\"postimg\" /><div class=\"pictxt\">底座</div>"));
        assertEquals(ProductCommentActivity.PRODUCT_COMMENT_SUCCESS, shadowOf(comment).getResultCode());

        // Delivering the review's success to the add screen closes it and also the search screen
        // it came from.
        shadowOf(add).receiveResult(write, ProductCommentActivity.PRODUCT_COMMENT_SUCCESS, null);
        assertTrue(add.isFinishing());
        assertTrue(search.isFinishing());
    }

    /** A bought record from the bought list, its number and its review changed, the detail reloaded after each. */
    @Test
    public void changeABoughtRecordAndItsReview() throws Exception {
        // Buy 70 is user 2's reviewed purchase of product 5; its say already holds one picture
        // with the tag "车把".
        seed("{'buys':[" + buy(70, 2, 5, 4, "推着很稳。<img src=\"http://shop.example/img/r70.png\" class=\"postimg\" /><div class=\"pictxt\">车把</div>") + "]}");
        login("13800000002");
        Intent intent = new Intent(app, ProductReviewDetailActivity.class);
        intent.putExtra("id", 70);
        intent.putExtra("url", "http://shop.example/img/product_5.png");
        final ProductReviewDetailActivity detail = TestSupport.start(ProductReviewDetailActivity.class, intent);
        // num 1 shows as "1件"; waiting on it shows that the record has loaded.
        TestSupport.waitFor(() -> text(detail, R.id.tv_num).equals("1件"));
        assertEquals("京东", text(detail, R.id.tv_from));
        WebView web = (WebView) detail.findViewById(R.id.feed_web_view);
        // The review is loaded into the WebView as HTML data, so the page must hold say's markup
        // unchanged.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("推着很稳。<img src=\"http://shop.example/img/r70.png\" class=\"postimg\" />"));

        detail.findViewById(R.id.tv_editnum).performClick();
        Intent editNum = TestSupport.nextStarted(detail);
        ProductEditAddActivity editAdd = TestSupport.start(ProductEditAddActivity.class, editNum);
        assertEquals("1", text(editAdd, R.id.edit_count));
        ((EditText) editAdd.findViewById(R.id.edit_count)).setText("3");
        editAdd.findViewById(R.id.btn_commit).performClick();
        TestSupport.waitFor(editAdd::isFinishing);
        // The edit writes num 3 and also fills protitle with product 5's name from the store,
        // although the seed left it empty.
        assertEquals(3, record("buys", 70).getInt("num"));
        assertEquals("高景观婴儿推车", record("buys", 70).getString("protitle"));
        // The edit screen's result, delivered under the original request, makes the detail screen
        // reload, and it shows "3件".
        shadowOf(detail).receiveResult(editNum, shadowOf(editAdd).getResultCode(), null);
        TestSupport.waitFor(() -> text(detail, R.id.tv_num).equals("3件"));

        detail.findViewById(R.id.tv_editreview).performClick();
        Intent editReview = TestSupport.nextStarted(detail);
        ProductEditCommentActivity editComment = TestSupport.start(ProductEditCommentActivity.class, editReview);
        // The editor splits say back into its text and its pictures: the text box gets the part
        // before the img tag, and the photo row gets the pictxt tag.
        assertEquals("推着很稳。", text(editComment, R.id.edit_comment));
        ViewGroup photos = (ViewGroup) editComment.findViewById(R.id.more_photo_layout);
        assertEquals("车把", ((EditText) photos.findViewById(R.id.edit_view_tag)).getText().toString());
        ((EditText) editComment.findViewById(R.id.edit_comment)).setText("推着很稳，也好收。");
        editComment.findViewById(R.id.btn_commit).performClick();
        TestSupport.waitFor(editComment::isFinishing);
        shadowOf(detail).receiveResult(editReview, shadowOf(editComment).getResultCode(), null);
        // The reloaded page has the new text followed by the same picture, so the edit kept the
        // picture.
        TestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("推着很稳，也好收。<img src=\"http://shop.example/img/r70.png\""));
        // The rating was not touched and stays 4.
        assertEquals(4, record("buys", 70).getInt("isgood"));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    /** A product typed by hand: the checks come one at a time in order, and the typed name and class are saved. */
    @Test
    public void markBoughtByHandChecksEachFieldInOrder() throws Exception {
        login("13800000003");
        Intent intent = new Intent(app, ProductAddActivity.class);
        intent.putExtra("product_classid", "302");
        ProductAddActivity add = TestSupport.start(ProductAddActivity.class, intent);
        // tips[i] is the toast expected while fields[i] is still empty; values[i] then fills that
        // field for the next round.
        int[] tips = {R.string.bought_name, R.string.bought_count_tip, R.string.bought_price_tip, R.string.bought_from_tip};
        int[] fields = {R.id.et_keyword, R.id.edit_count, R.id.edit_price, R.id.bought_from_text};
        String[] values = {"旅行安全座椅", "1", "450", "实体店"};
        for (int i = 0; i < tips.length; i++) {
            add.findViewById(R.id.btn_commit).performClick();
            // Each click names only the first empty field in the order name, count, price, source,
            // and a later tip appears only after the earlier fields are filled.
            assertEquals(app.getString(tips[i]), ShadowToast.getTextOfLatestToast());
            ((TextView) add.findViewById(fields[i])).setText(values[i]);
        }
        // Nothing on screen signals this save, so the test snapshots the dump and waits until it
        // changes.
        final String before = StubServer.store().dump("buys");
        add.findViewById(R.id.btn_commit).performClick();
        TestSupport.waitFor(() -> !StubServer.store().dump("buys").equals(before));
        JSONObject record = last("buys");
        // A typed product has no id: proid is 0, the typed name becomes protitle, and classid
        // comes from product_classid.
        assertEquals(0, record.getInt("proid"));
        assertEquals("旅行安全座椅", record.getString("protitle"));
        assertEquals(302, record.getInt("classid"));
    }

    /** Bought from the detail page (no product search before): the review's success closes the screen without a search screen to close. */
    @Test
    public void reviewAfterMarkingBoughtFromTheDetailClosesOnlyItsOwnScreens() throws Exception {
        login("13800000003");
        // instence is static and could still hold a screen from an earlier run; clearing it leaves
        // no search screen for the success to close.
        ProductAddToBuyActivity.instence = null;
        Intent intent = new Intent(app, ProductAddActivity.class);
        intent.putExtra("product_id", 2);
        intent.putExtra("product_name", "宽口径玻璃奶瓶");
        intent.putExtra("product_brand", "贝佳");
        final ProductAddActivity add = TestSupport.start(ProductAddActivity.class, intent);
        ((EditText) add.findViewById(R.id.edit_count)).setText("1");
        ((EditText) add.findViewById(R.id.edit_price)).setText("89");
        add.onMenuItemSelected(0); // no sources in Config yet: the app's own list
        add.findViewById(R.id.btn_commit).performClick();
        TestSupport.waitFor(() -> add.findViewById(R.id.add_comment_layout).getVisibility() == View.VISIBLE);
        assertEquals("宽口径玻璃奶瓶", last("buys").getString("protitle"));
        // With no sources from Config, menu item 0 is the first entry of the shop_from array.
        assertEquals(app.getResources().getStringArray(R.array.shop_from)[0], last("buys").getString("buyfrom"));
        // The tip uses the product_added string formatted with the product's name.
        assertEquals(app.getString(R.string.product_added, "宽口径玻璃奶瓶"), text(add, R.id.product_name_tip));
        add.findViewById(R.id.btn_comment).performClick();
        Intent write = TestSupport.nextStarted(add);
        // The product's name is passed on to the review screen.
        assertEquals("宽口径玻璃奶瓶", write.getStringExtra("product_name"));
        shadowOf(add).receiveResult(write, ProductCommentActivity.PRODUCT_COMMENT_SUCCESS, null);
        assertTrue(add.isFinishing());
    }

    /** The menu by user: a guest is sent to log in, a new list opens the to-buy screen, a born baby's bought class is taken off. */
    @Test
    public void classMenuFollowsTheUser() throws Exception {
        // No login in this test yet: the menu offers adding to the to-buy list and marking bought.
        ProductListExperienceActivity guest = TestSupport.start(ProductListExperienceActivity.class, classIntent(201));
        assertEquals("[加入待买清单, 标记已买]", menu(guest).toString());
        pick(0);
        // For a guest, entry 0 leads to LoginActivity.
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(guest).getComponent().getClassName());

        login("13800000003");
        ProductListExperienceActivity fresh = TestSupport.start(ProductListExperienceActivity.class, classIntent(201));
        menu(fresh);
        pick(0);
        // For user 3, entry 0 opens ToBuyActivity rather than changing the class directly.
        assertEquals(ToBuyActivity.class.getName(), TestSupport.nextStarted(fresh).getComponent().getClassName());

        login("13800000002");
        final ProductListExperienceActivity born = TestSupport.start(ProductListExperienceActivity.class, classIntent(201));
        // For user 2 the menu has a single entry, which takes class 201 off the bought classes.
        assertEquals("[移出已买清单]", menu(born).toString());
        pick(0);
        TestSupport.waitFor(() -> !Config.getUserInfo(born).buyclass.contains("201"));
        // Once 201 is gone from buyclass, the only entry offered is marking bought.
        assertEquals("[标记已买]", menu(born).toString());
    }

    /** Paging asks for the next page at the list's end; an empty search shows the empty layout. */
    @Test
    public void productListPagesAndShowsEmpty() throws Exception {
        StringBuilder many = new StringBuilder();
        // Twelve products in class 103, with ids 100 to 111, so the list needs two pages.
        for (int i = 0; i < 12; i++) {
            many.append(i == 0 ? "" : ",").append(product(100 + i, "吸奶器" + i, 103, ""));
        }
        seed("{'products':[" + many + "]}");
        ProductListExperienceActivity activity = TestSupport.start(ProductListExperienceActivity.class, classIntent(103));
        final ProductListFragment fragment = fragment(activity, ProductListFragment.class);
        final ListView list = list(fragment, R.id.product_list_view);
        // The first page holds ten products plus the extra row.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 10 + 1);
        // First visible 5 plus 6 visible equals 11 in total, so the list is at its end; the idle
        // state 0 that follows makes the fragment ask for the next page.
        fragment.onScroll(list, 5, 6, 11);
        fragment.onScrollStateChanged(list, 0);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 12 + 1);
        // The tab's count is the class total, 12, not the number loaded at first.
        assertEquals("热门产品(12)", text(activity, R.id.frag1_tab));

        Intent search = new Intent(app, ProductListExperienceActivity.class);
        search.putExtra("searchkey", "没有这样的东西");
        final ProductListExperienceActivity none = TestSupport.start(ProductListExperienceActivity.class, search);
        // A keyword search titles the tab without a count.
        assertEquals("相关产品", text(none, R.id.frag1_tab));
        final View empty = fragment(none, ProductListFragment.class).getView().findViewById(R.id.swipe_layout_empty);
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }

    /** A guest's like asks to log in; a lite product opens on its prices; a product without pros or cons shows its buyers. */
    @Test
    public void detailForGuestsLiteAndPlainProducts() throws Exception {
        // Product 32 is flagged lite and has no prices, buys, pros or cons.
        seed("{'products':[" + product(32, "简装湿巾", 202, "'lite':1,") + "]}");
        final NewProductDetailsActivity lite = TestSupport.start(NewProductDetailsActivity.class, detailIntent(32));
        TestSupport.waitFor(() -> text(lite, R.id.product_name).equals("简装湿巾"));
        assertEquals(View.GONE, lite.findViewById(R.id.ll_lite).getVisibility());
        // A lite product opens on page 2, the prices page.
        assertEquals(2, ((ViewPager) lite.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, lite.findViewById(R.id.ll_notinfo).getVisibility());
        assertEquals("0位", text(lite, R.id.tv_mamamum));
        // With no offers, the price tab shows no price in brackets.
        assertEquals("比价", text(lite, R.id.velocity_frag3_tab));

        final ProductBijiaFragment prices = fragment(lite, ProductBijiaFragment.class);
        TestSupport.waitFor(() -> prices.getView().findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        prices.getView().findViewById(R.id.bton).performClick();
        // With no offers, the empty view's button opens a jump url ending in the product's id, 32.
        assertEquals("http://shop.example/taobao_jump/32", TestSupport.nextStarted(lite).getStringExtra("url"));

        lite.findViewById(R.id.iv_like).performClick();
        // A guest's like is refused with the login_first toast, and LoginActivity is started.
        assertEquals(app.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(lite).getComponent().getClassName());
    }

    /** A review with neither text nor pictures is refused before anything is sent. */
    @Test
    public void emptyReviewIsNotSent() throws Exception {
        login("13800000001");
        Intent intent = new Intent(app, ProductCommentActivity.class);
        // Record 3 comes from the store's base data.
        intent.putExtra("record_id", "3");
        ProductCommentActivity comment = TestSupport.start(ProductCommentActivity.class, intent);
        comment.findViewById(R.id.btn_commit).performClick();
        assertEquals(app.getString(R.string.comment_content_tip), ShadowToast.getTextOfLatestToast());
        // The settle gives any send time to reach the store before the checks below.
        TestSupport.settle(200);
        assertFalse(comment.isFinishing());
        // The record's rating is still 0, so nothing was sent.
        assertEquals(0, record("buys", 3).getInt("isgood"));
    }

    // ------------------------------------------------------------------ helpers

    private static void seed(String json) {
        // Lets the JSON be written with single quotes in Java literals. Every single quote in the
        // text becomes a double quote, which buy() relies on to escape quotes in say.
        StubServer.store().seed(json.replace('\'', '"'));
    }

    private static String product(int id, String name, int classid, String more) {
        // more is spliced in raw just before score, so it must end with a comma, as in
        // "'lite':1,". The icon url is built from the id.
        return "{'id':" + id + ",'proname':'" + name + "','brandname':'品牌','brandeng':'Brand','classid':" + classid + ","
                + "'iconpic':'http://shop.example/img/product_" + id + ".png'," + more + "'score':80,'itime':'2016-01-01 10:00:00'}";
    }

    private static String buy(int id, int userid, int proid, int isgood, String say) {
        // protitle is empty and classid is 0. The day's last digit is id % 10, so buys 60 and 61
        // get different days.
        return "{'id':" + id + ",'userid':" + userid + ",'proid':" + proid + ",'protitle':'','totalprice':'100','num':1,"
                + "'buyfrom':'京东','classid':0,'itime':'2016-03-1" + (id % 10) + " 12:00:00','isgood':" + isgood + ","
                + "'say':'" + say.replace("\"", "\\'") + "','reviewtime':'2016-03-20 12:00:00'}";
    }

    private static String tip(int id, String title, String proids) {
        // proids is spliced in raw, so it must already be a JSON array such as "[21]". The body
        // txt is the title followed by "。<split />".
        return "{'id':" + id + ",'userid':1,'title':'" + title + "','txt':'" + title + "。<split />','bbsid':2,'proids':" + proids + ","
                + "'infotype':1,'isshow':1,'itime':'2016-03-2" + (id % 10) + " 10:00:00','lastupdate':'2016-03-20 10:00:00'}";
    }

    private static String price(int id, int proid, String model, String company, float price) {
        // The price is a float, so 999 is written as 999.0. The title joins model and company, and
        // gourl ends with the offer's id.
        return "{'id':" + id + ",'proid':" + proid + ",'model':'" + model + "','company':'" + company + "','title':'" + model + company
                + "','price':" + price + ",'unit':0,'unitName':'','salecount':10,'gourl':'http://shop.example/go/" + id + "','pic':''}";
    }

    private void login(String phone) throws Exception {
        // The saved id is set to -1 before every login, so one test can log in as a second user
        // after the first, as classMenuFollowsTheUser does.
        Config.saveUserId(app, -1);
        LoginActivity login = TestSupport.start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.edit_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.edit_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // Returns only once Config reports a login; callers then start their screens as that user.
        TestSupport.waitFor(() -> Config.isLogin(app));
    }

    private Intent detailIntent(int id) {
        Intent intent = new Intent(app, NewProductDetailsActivity.class);
        intent.putExtra("product_id", id);
        // Empty name and brand force the detail screen to show the fetched values, which the tests
        // wait on.
        intent.putExtra("product_name", "");
        intent.putExtra("product_brandname", "");
        return intent;
    }

    private Intent classIntent(int id) {
        Intent intent = new Intent(app, ProductListExperienceActivity.class);
        intent.putExtra("category_id", id);
        // The name is "类别" followed by the id; only the id matters to the tests.
        intent.putExtra("category_name", "类别" + id);
        return intent;
    }

    private static JSONObject user(int id) throws Exception {
        // Reads the server's record of a user, for example user 3's liked list after a like.
        return record("users", id);
    }

    private static JSONObject record(String key, int id) throws Exception {
        // Parses the whole dump on every call and returns the first record with this id. It
        // returns null when there is none, so a following getInt fails the test.
        JSONArray all = new JSONArray(StubServer.store().dump(key));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject last(String key) throws Exception {
        JSONArray all = new JSONArray(StubServer.store().dump(key));
        // Takes the last record as the newest one. On an empty array this asks for index -1 and
        // throws.
        return all.getJSONObject(all.length() - 1);
    }

    /** Opens the title bar's menu and returns its entries. */
    private static List<String> menu(Activity activity) {
        activity.findViewById(R.id.right_view).performClick();
        // The menu is read from the latest popup window, so this must run right after the click
        // opens it.
        ViewGroup rows = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only TextView rows count as entries; other children of the content view are skipped.
            if (rows.getChildAt(i) instanceof TextView) {
                titles.add(((TextView) rows.getChildAt(i)).getText().toString());
            }
        }
        return titles;
    }

    private static void pick(int index) {
        // Also uses the latest popup, so a fresh menu() call must come before each pick. Entries
        // are found by their tag, which is their index.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).findViewWithTag(index).performClick();
    }

    /** Picks a photo from the camera: the upload token, the chooser, the camera's file, the upload replacement. */
    private static void takePhoto(final ProductCommentActivity activity) throws Exception {
        activity.findViewById(R.id.btn_photo).performClick();
        // The chooser dialog may come up after a delay, so the wait is needed before its camera
        // button can be clicked.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
        Intent camera = TestSupport.nextStarted(activity);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The camera's file must exist before the result arrives, because the result carries no
        // data: a 40 by 30 JPEG at quality 90 is written as "Pic.jpg" in the temp cache directory.
        FileOutputStream out = new FileOutputStream(new File(DirUtils.getTempCacheDir(), "Pic.jpg"));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    private static void enter(EditText editText) {
        // Sends only the key-down event; the screens start their search on it.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first attached fragment of the given type, or null if there is none; null
        // entries fail isInstance and are skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    private static ListView list(Fragment fragment, int id) {
        // Needs the fragment's view to exist, so the fragment must already be created.
        return (ListView) fragment.getView().findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int badge(View grid, int label) {
        // Finds the badge by its label text and reads the default colour of its GradientDrawable
        // background; a background of any other kind fails the cast.
        TextView view = findText(grid, RuntimeEnvironment.getApplication().getString(label));
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    private static int drawn(ImageView view) {
        // Robolectric records which resource a drawable came from, so the icon's state can be
        // compared with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String ids(ListAdapter adapter) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is a ProsData whose id is a string, so negative ids such as "-1" print as
            // they are.
            ids.add(((ProsData) adapter.getItem(i)).id);
        }
        return ids.toString();
    }

    private static List<String> toasts() {
        List<String> texts = new ArrayList<String>();
        // Only toasts with a custom view are read. From each, the first TextView is taken, or ""
        // when it has none.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (toast.getView() != null) {
                TextView shown = findTextView(toast.getView());
                texts.add(shown == null ? "" : shown.getText().toString());
            }
        }
        return texts;
    }

    private static TextView findTextView(View view) {
        // A depth-first search that returns the first TextView met, checking the view itself
        // before its children in order.
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findTextView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
