/*
 * Drives the app's account features end to end under Robolectric against StubServer, one test per
 * job: the user tab before and after login, password and third-party login, registration, profile
 * editing with an avatar upload, settings and logout, favourites, private letters and the web
 * pages. Each test makes its own user with newPhone and addUser and seeds extra server rows
 * through store().seed. It then clicks views and checks the intents they record with started. A
 * screen opened by another is built by hand with TestSupport.start from the recorded intent, and
 * server replies are awaited with waitFor or settle. The helpers at the end fill fields, pick menu
 * rows, preset the next third-party sign-in and read server tables back as JSON.
 */
package jy.DangMaLa.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import de.greenrobot.event.EventBus;
import jy.DangMaLa.Config;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.TestSupport;
import jy.DangMaLa.WebViewActivity;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.userinfo.BoughtClassActivity;
import jy.DangMaLa.userinfo.BuyActivity;
import jy.DangMaLa.userinfo.FavoriteListActivity;
import jy.DangMaLa.userinfo.FavoriteReviewFragment;
import jy.DangMaLa.userinfo.FavoriteTipFragment;
import jy.DangMaLa.userinfo.MyExperienceActivity;
import jy.DangMaLa.userinfo.PackageActivity;
import jy.DangMaLa.userinfo.StockTestActivity;
import jy.DangMaLa.userinfo.StoctTestComEvent;
import jy.DangMaLa.userinfo.TestGuaidActivity;
import jy.DangMaLa.view.DatePickerFragment;
import jy.DangMaLa.view.PushUpDialog;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import static jy.DangMaLa.TestSupport.shown;
import static jy.DangMaLa.account.AccountSupport.PASSWORD;
import static jy.DangMaLa.account.AccountSupport.addUser;
import static jy.DangMaLa.account.AccountSupport.day;
import static jy.DangMaLa.account.AccountSupport.drainStarted;
import static jy.DangMaLa.account.AccountSupport.logIn;
import static jy.DangMaLa.account.AccountSupport.newPhone;
import static jy.DangMaLa.account.AccountSupport.started;
import static jy.DangMaLa.account.AccountSupport.store;
import static jy.DangMaLa.account.AccountSupport.text;
import static jy.DangMaLa.account.AccountSupport.userTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, one test each, from the user tab or the screen the app opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void userTabOffersLoginThenShowsTheUserItsEntriesAndTheGuide() throws Exception {
        Activity main = TestSupport.launch();
        View tab = userTab(main);
        started(main, TestGuaidActivity.class); // the stock-test invitation, on the first showing
        assertEquals(main.getString(R.string.login_text), text(tab, R.id.username_text));
        assertTrue(shown(tab.findViewById(R.id.tv_login)));
        assertFalse(shown(tab.findViewById(R.id.btn_logout)));
        // Before login, only the zero-bought prefix of the package progress is checked, not the
        // total.
        assertTrue(text(tab, R.id.tv_pro).startsWith("0/"));
        tab.findViewById(R.id.ll_mes).performClick();
        Intent toLogin = started(main, LoginActivity.class);
        assertEquals("key_from_userinfo", toLogin.getStringExtra("key_from"));

        String phone = newPhone();
        // The extra JSON fields go into the new user's record: a birth date 30 days ahead, three
        // to-buy classes, one bought class and iscreate set. The tab texts asserted below follow
        // from these numbers.
        int id = addUser(phone, "小米妈妈", "\"borndate\":\"" + day(30) + "\",\"score\":120,\"coin\":30,\"iscreate\":1,"
                + "\"tobuyclass\":[101,102,201],\"buyclass\":[301],\"liked\":[2,3]");
        // The seeded message is unread and addressed to the new user, which is what makes the
        // message entry read one new letter after login.
        store().seed("{\"messages\":[{\"id\":9001,\"from\":2,\"to\":" + id + ",\"content\":\"你好\",\"itime\":\"2016-03-09 10:00:00\",\"read\":0}]}");
        logIn(toLogin, phone); // LoginStatusEvent
        assertEquals("小米妈妈", text(tab, R.id.username_text));
        assertEquals("达人妈妈", text(tab, R.id.leavename_text));
        // time_left is formatted with the 30 days between today and the seeded birth date.
        assertEquals(main.getString(R.string.time_left, 30), text(tab, R.id.personal_info_text));
        assertEquals("积分120", text(tab, R.id.score_text));
        assertEquals("金币30", text(tab, R.id.coin_text));
        assertEquals("3待买 / 1已买", text(tab, R.id.tv_info));
        // With three to-buy classes and one bought, 25% is one bought class out of four in all.
        assertEquals("25%", text(tab, R.id.to_buy_progress));
        UserInfo cached = Config.getUserInfo(main);
        // The package counts come from the user info cached at login, so the tab is checked
        // against that cached pair and not against fixed numbers.
        assertEquals(cached.pkg_buycount + "/" + cached.pkg_allcount, text(tab, R.id.tv_pro));
        assertEquals("我的私信(1新)", text(tab, R.id.tv_mes));
        assertFalse(shown(tab.findViewById(R.id.tv_login)));
        // Pregnant: the stock list and the hospital package, not the liked list.
        assertFalse(shown(tab.findViewById(R.id.ll_born)));
        assertTrue(shown(tab.findViewById(R.id.btn_born_buy)));

        // entries and screens are parallel arrays: the click at each index must start the screen
        // at the same index, and both the edit-info button and the avatar open InfoActivity.
        int[] entries = { R.id.tv_mybuy, R.id.ll_mes, R.id.post_entry, R.id.btn_favorite, R.id.btn_edit_info,
                R.id.avatar_view, R.id.btn_unborn_buy, R.id.btn_born_buy };
        Class<?>[] screens = { BuyActivity.class, PrivateLetterListActivity.class, MyExperienceActivity.class,
                FavoriteListActivity.class, InfoActivity.class, InfoActivity.class, PackageActivity.class,
                BoughtClassActivity.class };
        Intent last = null;
        for (int i = 0; i < entries.length; i++) {
            tab.findViewById(entries[i]).performClick();
            // last keeps the intent from the final entry, the born-buy button, which the two
            // checks below read.
            last = started(main, screens[i]);
        }
        // That intent carries the tab's 25 percent as a float and the 30 days left as an int.
        assertEquals(25f, last.getFloatExtra("per", 0), 0.01f);
        assertEquals(30, last.getIntExtra("day", 0));

        // After the stock test is saved, the guide points at the stock list; a touch dismisses it.
        EventBus.getDefault().post(new StoctTestComEvent());
        // No wait comes between posting the event and this lookup, so the guide must be added on
        // the posting thread; child checks only the decor view's direct children.
        View guide = child((ViewGroup) main.getWindow().getDecorView(), MaterialShowcaseView.class);
        assertNotNull(guide);
        guide.performClick();
        // After the click the guide must no longer be a child of the decor view.
        assertNull(child((ViewGroup) main.getWindow().getDecorView(), MaterialShowcaseView.class));

        tab.findViewById(R.id.btn_logout).performClick();
        assertFalse(Config.isLogin(main));
        assertEquals(main.getString(R.string.login_text), text(tab, R.id.username_text));
        assertTrue(shown(tab.findViewById(R.id.tv_login)));
    }

    @Test
    public void passwordLoginRefusesEmptyAndWrongInputThenStoresTheUser() throws Exception {
        String phone = newPhone();
        int id = addUser(phone, "登录妈妈", null);
        LoginActivity login = TestSupport.start(LoginActivity.class, new Intent());
        // The empty-phone and empty-password toasts are asserted at once with no wait, so both
        // checks are decided before any request is sent.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.phone_empty_tip), ShadowToast.getTextOfLatestToast());
        set(login, R.id.edit_phone, phone);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.password_empty_tip), ShadowToast.getTextOfLatestToast());
        set(login, R.id.edit_password, "wrong-one");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password needs the server's reply, so its toast is awaited; afterwards the
        // screen must still be open and no login stored.
        TestSupport.waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(Config.isLogin(login));

        set(login, R.id.edit_password, PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor(login::isFinishing);
        // 2202 is the result code the login screen must finish with on success; the third-party
        // and register paths below expect the same value.
        assertEquals(2202, shadowOf(login).getResultCode());
        String token = store().token(phone);
        assertEquals(token, Config.getUserToken(login));
        assertEquals(id, Config.getUserId(login));
        assertEquals("登录妈妈", Config.getUserInfo(login).username);
        // The device log carrying the token reaches the server later, so the test polls the
        // deviceLogs table until it appears.
        TestSupport.waitFor(() -> store().dump("deviceLogs").contains(token));
        // The next login screen offers the phone again.
        LoginActivity next = TestSupport.start(LoginActivity.class, new Intent());
        assertEquals(phone, text(next, R.id.edit_phone));
    }

    @Test
    public void thirdPartyLoginIsCancelledByDefaultThenRegistersANewUserAndLogsInAKnownOne() throws Exception {
        LoginActivity login = TestSupport.start(LoginActivity.class, new Intent());
        // With no sign-in preset, the third-party click fails at once with the failure toast and
        // the screen stays open.
        login.findViewById(R.id.ll_weixin).performClick();
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // Prefixing a fresh phone number gives an openid no other user has, so this first sign-in
        // registers a new user.
        String openid = "wx-" + newPhone();
        signInNext(openid);
        login.findViewById(R.id.ll_weixin).performClick();
        TestSupport.waitFor(login::isFinishing);
        assertEquals(2202, shadowOf(login).getResultCode());
        Intent toInfo = started(login, InfoActivity.class);
        // The info screen receives the from_register marker 222 together with the picture URL and
        // token from the preset profile.
        assertEquals(222, toInfo.getIntExtra("from_register", 0));
        assertEquals("http://shop.example/img/wx_head.png", toInfo.getStringExtra("openlogin_headpic"));
        assertFalse(toInfo.getStringExtra("openlogin_token").isEmpty());
        int id = Config.getUserId(login);
        JsonObject user = serverUser(id);
        assertEquals("wx", user.get("platform").getAsString());
        assertEquals("2", user.get("sex").getAsString()); // the platform said male
        assertEquals(openid, user.get("openid").getAsString());

        // The profile screen stores the platform's picture as the user's avatar and shows the nickname.
        File avatar = new File(uploadDir(), "avatar_" + id);
        // The file is deleted first so the isFile wait below can only pass on a new upload.
        avatar.delete();
        InfoActivity info = TestSupport.start(InfoActivity.class, toInfo);
        TestSupport.waitFor(avatar::isFile);
        assertEquals("微信妈妈", text(info, R.id.edit_nickname));

        // The same account again is a known user: logged in at once.
        signInNext(openid);
        LoginActivity again = TestSupport.start(LoginActivity.class, new Intent());
        again.findViewById(R.id.ll_weixin).performClick();
        TestSupport.waitFor(again::isFinishing);
        // A known user starts no InfoActivity, and the token stored is the one the server kept at
        // registration.
        assertNull(TestSupport.nextStarted(again));
        assertEquals(user.get("usertoken").getAsString(), Config.getUserToken(again));
    }

    @Test
    public void registerSendsTheCodeRegistersAndClosesTheLoginScreen() throws Exception {
        Activity main = TestSupport.launch();
        View tab = userTab(main);
        // Clears the starts recorded during launch so that started below finds the login intent.
        drainStarted(main);
        tab.findViewById(R.id.tv_login).performClick();
        LoginActivity login = TestSupport.start(LoginActivity.class, started(main, LoginActivity.class));
        login.findViewById(R.id.btn_register).performClick();
        // Register is opened for a result, so its request code is checked and the same intent is
        // fed back to the login screen at the end.
        ShadowActivity.IntentForResult toRegister = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginActivity.REQUEST_CODE_REGISTER, toRegister.requestCode);
        RegisterActivity reg = TestSupport.start(RegisterActivity.class, toRegister.intent);

        reg.findViewById(R.id.btn_confirm).performClick();
        assertEquals(reg.getString(R.string.phone_empty_tip), ShadowToast.getTextOfLatestToast());
        String phone = newPhone();
        set(reg, R.id.edit_phone, phone);
        reg.findViewById(R.id.btn_retrieve_code).performClick();
        // The code is requested once a phone is entered, and the success toast is awaited because
        // it follows the server's reply.
        TestSupport.waitFor(() -> reg.getString(R.string.validate_code_success).equals(ShadowToast.getTextOfLatestToast()));
        set(reg, R.id.edit_password, PASSWORD);
        reg.findViewById(R.id.btn_confirm).performClick();
        assertEquals(reg.getString(R.string.validate_empty_tip), ShadowToast.getTextOfLatestToast());
        set(reg, R.id.edit_validate, "abc");
        reg.findViewById(R.id.btn_confirm).performClick();
        // A wrong code is refused by the server, so that toast is awaited rather than read at
        // once.
        TestSupport.waitFor(() -> "验证码不正确".equals(ShadowToast.getTextOfLatestToast()));

        set(reg, R.id.edit_validate, store().regCode(phone));
        reg.findViewById(R.id.btn_confirm).performClick();
        TestSupport.waitFor(reg::isFinishing);
        assertEquals(RegisterActivity.RESULT_CODE_REGISTER, shadowOf(reg).getResultCode());
        assertEquals(store().token(phone), Config.getUserToken(reg));
        Intent toInfo = started(reg, InfoActivity.class);
        assertEquals(InfoActivity.SOURCE_FROM_REGISTER, toInfo.getIntExtra("from_register", 0));
        assertEquals("key_from_userinfo", toInfo.getStringExtra("key_from"));

        // Feeding the register result back must close the login screen with the same success code
        // as a password login.
        shadowOf(login).receiveResult(toRegister.intent, RegisterActivity.RESULT_CODE_REGISTER, null);
        assertTrue(login.isFinishing());
        assertEquals(2202, shadowOf(login).getResultCode());
    }

    @Test
    public void profileEditSendsTheChoicesAndTheNewAvatarAndTheTabShowsThem() throws Exception {
        String phone = newPhone();
        // The user starts with an empty name and avatar 99; the avatar click sets the server value
        // to 1, yet after the commit it reads 99 again.
        int id = addUser(phone, "", "\"avatar\":99");
        Activity main = TestSupport.launch();
        View tab = userTab(main);
        logIn(new Intent(), phone);
        // As RegisterActivity opens it after a registration begun on the user tab.
        Intent intent = new Intent().putExtra("from_register", 233).putExtra("key_from", "key_from_userinfo");
        InfoActivity info = TestSupport.start(InfoActivity.class, intent);
        // The form stays hidden until a baby state is chosen; choosing pregnant shows it with the
        // due-date label.
        assertFalse(shown(info.findViewById(R.id.content_view)));
        info.findViewById(R.id.btn_pregnant).performClick();
        assertTrue(shown(info.findViewById(R.id.content_view)));
        assertEquals(info.getString(R.string.born_time_label), text(info, R.id.tv_born_time_label));
        set(info, R.id.edit_nickname, "豆豆妈" + id);
        choose(info, R.id.relationship_text, "爸爸");
        info.findViewById(R.id.born_time_text).performClick();
        // The date picker is a DialogFragment shown through a transaction, so the looper runs
        // briefly before the fragment can be found by its tag.
        TestSupport.settle(50);
        DatePickerDialog picker = (DatePickerDialog) ((DatePickerFragment) info.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        Calendar due = Calendar.getInstance();
        // The due date is 60 days ahead, which the user tab later shows as 60 days left.
        due.add(Calendar.DAY_OF_MONTH, 60);
        picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle(0) only drains the looper so the picked date reaches the text view.
        TestSupport.settle(0);
        assertEquals(day(60), text(info, R.id.born_time_text));
        choose(info, R.id.baby_sex_text, "女宝宝");

        // The avatar: the old one is deleted, then a photo is taken, scaled and uploaded as avatar_<id>.
        info.findViewById(R.id.avatar_view).performClick();
        // The choice dialog comes after a server round trip, so it is awaited; by then the server
        // avatar must read 1.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PushUpDialog);
        assertEquals(1, serverUser(id).get("avatar").getAsInt());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        // The camera intent names the file to write; the test writes a 1440 by 960 PNG there
        // before returning RESULT_OK.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(1440, 960, BufferedImage.TYPE_INT_RGB), "png", new File(photo.getPath()));
        File uploaded = new File(uploadDir(), "avatar_" + id);
        // Deleted so that the wait below passes only on this upload.
        uploaded.delete();
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
        TestSupport.waitFor(uploaded::isFile);
        TestSupport.settle(100);
        BufferedImage stored = ImageIO.read(uploaded);
        // A photo 1440 pixels wide must be stored 720 wide, half its width.
        assertEquals(720, stored.getWidth()); // scaled down to the upload width

        info.findViewById(R.id.btn_commit).performClick();
        TestSupport.waitFor(info::isFinishing);
        JsonObject user = serverUser(id);
        assertEquals("豆豆妈" + id, user.get("username").getAsString());
        // The relationship row chosen above is stored as 2, pregnant as babystate 0 and the chosen
        // baby-sex row as 1.
        assertEquals(2, user.get("relationship").getAsInt());
        assertEquals(0, user.get("babystate").getAsInt());
        assertEquals(1, user.get("babysex").getAsInt());
        assertEquals(day(60), user.get("borndate").getAsString());
        assertEquals(99, user.get("avatar").getAsInt());
        // The reward toast, and on to the stock test (registered from the user tab, pregnant).
        View toast = ShadowToast.getLatestToast().getView();
        // The reward toast uses its own view, so its texts are read from that view by id.
        assertEquals("积分+10，金币+5", text(toast, R.id.score_coin));
        assertEquals("完善资料奖励", text(toast, R.id.info_text));
        started(info, StockTestActivity.class);
        // UserInfoChangeEvent: the tab shows the change.
        assertEquals("豆豆妈" + id, text(tab, R.id.username_text));
        assertEquals(main.getString(R.string.time_left, 60), text(tab, R.id.personal_info_text));
    }

    @Test
    public void settingsShowTheVersionAndTheEntriesAndLogOutTheUserTab() throws Exception {
        String phone = newPhone();
        int id = addUser(phone, "设置妈妈", null);
        int other = addUser(newPhone(), "来信人", null);
        // The message id is derived from the user id, e.g. user 42 gives 1000042, so each run's
        // seeded row has its own id.
        store().seed("{\"messages\":[{\"id\":" + (1000000 + id) + ",\"from\":" + other + ",\"to\":" + id
                + ",\"content\":\"在吗\",\"itime\":\"2016-03-10 10:00:00\",\"read\":0}]}");
        Activity main = TestSupport.launch();
        View tab = userTab(main);
        logIn(new Intent(), phone);
        assertEquals("设置妈妈", text(tab, R.id.username_text));

        SettingsActivity settings = TestSupport.start(SettingsActivity.class, new Intent());
        assertEquals("v1.3.5", text(settings, R.id.tv_vnum));
        assertEquals("我的私信(1新)", text(settings, R.id.btn_msg));
        int[] entries = { R.id.btn_msg, R.id.btn_favorite, R.id.btn_edit_info, R.id.btn_feedback };
        Class<?>[] screens = { PrivateLetterListActivity.class, FavoriteListActivity.class, InfoActivity.class,
                WebViewActivity.class };
        Intent last = null;
        for (int i = 0; i < entries.length; i++) {
            settings.findViewById(entries[i]).performClick();
            last = started(settings, screens[i]);
        }
        // last holds the feedback entry's intent, whose url carries the add action.
        assertEquals("http://app.example/Wap/feedback?action=add", last.getStringExtra("url"));

        settings.findViewById(R.id.btn_logout).performClick();
        assertTrue(settings.isFinishing());
        assertFalse(Config.isLogin(settings));
        // Logout leaves an empty token and no cached user info, and the open user tab resets to
        // the login prompt as well.
        assertEquals("", Config.getUserToken(settings));
        assertNull(Config.getUserInfo(settings));
        assertEquals(main.getString(R.string.login_text), text(tab, R.id.username_text));
        assertTrue(shown(tab.findViewById(R.id.tv_login)));

        SettingsActivity loggedOut = TestSupport.start(SettingsActivity.class, new Intent());
        // Logged out, the settings screen hides logout and letters but keeps feedback.
        assertFalse(shown(loggedOut.findViewById(R.id.btn_logout)));
        assertFalse(shown(loggedOut.findViewById(R.id.btn_msg)));
        assertTrue(shown(loggedOut.findViewById(R.id.btn_feedback)));
    }

    @Test
    public void favouritesListTipsAndReviewsAndOpenTheirDetails() throws Exception {
        String phone = newPhone();
        int id = addUser(phone, "收藏妈妈", null);
        // One tip and one review favourite for this user, so each list below must show exactly one
        // row.
        store().seed("{\"favorites\":[{\"userid\":" + id + ",\"type\":\"tip\",\"postid\":2,\"itime\":\"2016-03-06 10:00:00\"},"
                + "{\"userid\":" + id + ",\"type\":\"review\",\"postid\":1,\"itime\":\"2016-03-07 10:00:00\"}]}");
        Activity main = TestSupport.launch();
        View tab = userTab(main);
        drainStarted(main);
        logIn(new Intent(), phone);
        tab.findViewById(R.id.btn_favorite).performClick();
        FavoriteListActivity favorites = TestSupport.start(FavoriteListActivity.class, started(main, FavoriteListActivity.class));
        // The pager's fragments are created on the main looper, so it runs briefly before they are
        // looked up.
        TestSupport.settle(50);

        final ListView tips = (ListView) fragment(favorites, FavoriteTipFragment.class).getView().findViewById(R.id.feed_list_view);
        TestSupport.waitFor(() -> tips.getAdapter().getCount() == 1);
        Feed feed = (Feed) tips.getAdapter().getItem(0);
        assertEquals("奶粉怎么选？我家的经验", feed.title);
        // performItemClick with a null view only drives the list's item listener for row 0.
        tips.performItemClick(null, 0, 0);
        Intent detail = started(favorites, FeedDetailsActivity.class);
        assertEquals(2, detail.getIntExtra("feed_id", 0));
        assertEquals(feed.type, detail.getStringExtra("feed_type"));

        ((ViewPager) favorites.findViewById(R.id.feed_view_pager)).setCurrentItem(1);
        TestSupport.settle(50);
        final ListView reviews = (ListView) fragment(favorites, FavoriteReviewFragment.class).getView().findViewById(R.id.review_list_view);
        TestSupport.waitFor(() -> reviews.getAdapter().getCount() == 1);
        reviews.performItemClick(null, 0, 0);
        detail = started(favorites, FeedDetailsActivity.class);
        assertEquals(1, detail.getIntExtra("feed_id", 0));
        assertEquals("review", detail.getStringExtra("feed_type"));
    }

    @Test
    public void privateLettersPageTheListMarkUnreadAndOpenAConversationThatSends() throws Exception {
        String phone = newPhone();
        int me = addUser(phone, "私信妈妈", null);
        // Ids run from base to base + 22: ten single conversations at base to base + 9, then
        // twelve messages at base + 11 to base + 22. Forty ids per user keep users' ranges apart.
        int base = 2000000 + me * 40;
        StringBuilder messages = new StringBuilder();
        int[] others = new int[11];
        for (int i = 0; i < 11; i++) {
            others[i] = addUser(newPhone(), "邻居" + i, null);
            if (i < 10) {
                // one conversation each; the tenth one the user has read
                messages.append(message(base + i, others[i], me, "你好" + i, i == 9 ? 1 : 0)).append(',');
            }
        }
        for (int n = 1; n <= 12; n++) { // the latest conversation, with two pages
            // Odd n are sent by others[10] to me and even n by me to them, so one conversation
            // holds all twelve messages.
            messages.append(message(base + 10 + n, n % 2 == 0 ? me : others[10], n % 2 == 0 ? others[10] : me, "消息" + n, 0));
            messages.append(n < 12 ? "," : "");
        }
        store().seed("{\"messages\":[" + messages + "]}");
        logIn(new Intent(), phone);

        final PrivateLetterListActivity list = TestSupport.start(PrivateLetterListActivity.class, new Intent());
        final ListView rows = (ListView) list.findViewById(R.id.letterlist_view);
        // Eleven conversations exist but the first page holds ten; adapterCount leaves header and
        // footer rows out.
        TestSupport.waitFor(() -> adapterCount(rows) == 10);
        Msg first = (Msg) rows.getAdapter().getItem(0);
        assertEquals("邻居10", first.userName);
        View row0 = rows.getAdapter().getView(0, null, rows);
        View row1 = rows.getAdapter().getView(1, null, rows);
        int red = list.getResources().getColor(R.color.text_red);
        // Row 0 has unread messages and its name shows in the red text colour; row 1 must not be
        // red.
        assertEquals(red, ((TextView) row0.findViewById(R.id.name_text)).getCurrentTextColor()); // unread
        assertFalse(red == ((TextView) row1.findViewById(R.id.name_text)).getCurrentTextColor());
        // Scrolled to the end: the next page, then no more.
        list.onScroll(rows, 0, 11, 11);
        list.onScrollStateChanged(rows, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitFor(() -> adapterCount(rows) == 11);
        // Again 1 + 11 = 12 reaches the end; with no more data the view at position 11 must show
        // the no-more text.
        list.onScroll(rows, 1, 11, 12);
        list.onScrollStateChanged(rows, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitFor(() -> list.getString(R.string.no_more_content).equals(
                ((TextView) rows.getAdapter().getView(11, null, rows)).getText().toString()));

        rows.performItemClick(null, 0, 0);
        long refreshAfter = Config.getUserPauseTime(list); // an unread conversation: the user info is due again
        assertTrue(refreshAfter > 0 && refreshAfter < System.currentTimeMillis());
        Intent toTalk = started(list, PrivateLetterContentActivity.class);
        // The conversation key is the smaller user id, a dash and the larger, e.g. users 7 and 12
        // give 7-12 whichever side sent.
        assertEquals(Math.min(me, others[10]) + "-" + Math.max(me, others[10]), toTalk.getStringExtra("id_to_id"));
        assertEquals("邻居10", toTalk.getStringExtra("name"));
        assertEquals(others[10], toTalk.getIntExtra("id", 0));

        final PrivateLetterContentActivity talk = TestSupport.start(PrivateLetterContentActivity.class, toTalk);
        final ListView lines = (ListView) talk.findViewById(R.id.lettercontent_view);
        // The conversation opens on its latest ten of twelve messages, 消息3 at the top and 消息12 at
        // the bottom.
        TestSupport.waitFor(() -> adapterCount(lines) == 10);
        assertEquals("消息3", content(lines, 0));
        assertEquals("消息12", content(lines, 9));
        talk.onRefresh(); // pulled down: the older page goes on top
        TestSupport.waitFor(() -> adapterCount(lines) == 12);
        assertEquals("消息1", content(lines, 0));

        talk.findViewById(R.id.tv_send).performClick();
        // An empty text is refused at once with a toast and nothing is sent.
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        set(talk, R.id.et_text, "收到，谢谢");
        talk.findViewById(R.id.tv_send).performClick();
        TestSupport.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // After sending, the list holds ten lines again with the new one last, so the reload shows
        // the latest page.
        TestSupport.waitFor(() -> adapterCount(lines) == 10 && "收到，谢谢".equals(content(lines, 9)));
        assertTrue(store().dump("messages").contains("收到，谢谢"));
    }

    @Test
    public void userTabWebPagesLoadTheCoinShopWithTheTokenAndTheFeedbackPage() throws Exception {
        String phone = newPhone();
        addUser(phone, "网页妈妈", null);
        Activity main = TestSupport.launch();
        View tab = userTab(main);
        drainStarted(main);
        logIn(new Intent(), phone);

        tab.findViewById(R.id.ll_coinshop).performClick();
        Intent toShop = started(main, MyWebActivity.class);
        // The coin shop url ends with the user's token, so it depends on the login above.
        String url = "http://api.example/coinshop?from=webview&usertoken=" + store().token(phone);
        assertEquals(url, toShop.getStringExtra("url"));
        MyWebActivity shop = TestSupport.start(MyWebActivity.class, toShop);
        assertEquals("金币商城", text(shop, R.id.title_text));
        // The web view must load exactly that url, as Robolectric's WebView shadow recorded it.
        assertEquals(url, shadowOf((WebView) shop.findViewById(R.id.myweb_view)).getLastLoadedUrl());

        tab.findViewById(R.id.btn_feedback).performClick();
        WebViewActivity feedback = TestSupport.start(WebViewActivity.class, started(main, WebViewActivity.class));
        assertEquals("http://api.example/Wap/feedback?action=add",
                shadowOf((WebView) feedback.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    // ---------------------------------------------------------------- helpers

    static void set(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Opens the drop-down menu of the view and taps the row with this text. */
    static void choose(Activity activity, int anchor, String row) {
        // The menu is taken as the application's latest popup window, so the click must open one
        // before the next line runs.
        activity.findViewById(anchor).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // Rows are looked for among the content view's direct children only.
        ViewGroup rows = (ViewGroup) menu.getContentView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View v = rows.getChildAt(i);
            if (v instanceof TextView && row.equals(((TextView) v).getText().toString())) {
                v.performClick();
                // After the tap the anchor itself must show the chosen text.
                assertEquals(row, text(activity, anchor));
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** The next third-party sign-in succeeds as a weixin user (male) with this openid. */
    static void signInNext(String openid) {
        // The auth bundle and profile map are what the next sign-in returns; profile sex 1 is
        // stored on the server as sex 2, as the test above checks.
        Bundle auth = new Bundle();
        auth.putString("uid", openid);
        auth.putString("openid", openid);
        auth.putString("access_token", "wx-token");
        auth.putString("expires_in", "7200");
        Map<String, Object> profile = new HashMap<String, Object>();
        profile.put("sex", 1);
        profile.put("headimgurl", "http://shop.example/img/wx_head.png");
        profile.put("nickname", "微信妈妈");
        // Called before each third-party login that is meant to succeed, so the login that
        // registers and the later known-user login each get the same openid.
        UMSocialService.setNextSignIn(auth, profile);
    }

    static JsonObject serverUser(int id) {
        // Reads the whole users table as a JSON array and scans it for the id; a missing id fails
        // the test.
        for (JsonElement e : JsonParser.parseString(store().dump("users")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no server user " + id);
    }

    /** Where the upload replacement stores files. */
    static File uploadDir() {
        // The qiniu.dir system property is used when set and non-empty; otherwise files go to
        // qiniu-uploads under the JVM temp directory.
        String dir = System.getProperty("qiniu.dir");
        return dir == null || dir.isEmpty() ? new File(System.getProperty("java.io.tmpdir"), "qiniu-uploads") : new File(dir);
    }

    static String message(int id, int from, int to, String content, int read) {
        // The minute of itime is id % 60, zero-padded, e.g. id 75 gives minute 15; content is
        // inserted without escaping, so it must not hold quotes.
        return "{\"id\":" + id + ",\"from\":" + from + ",\"to\":" + to + ",\"content\":\"" + content
                + "\",\"itime\":\"2016-03-10 10:" + String.format("%02d", id % 60) + ":00\",\"read\":" + read + "}";
    }

    static int adapterCount(ListView list) {
        // Subtracts the list's header and footer views from the adapter count, leaving only data
        // rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static String content(ListView list, int row) {
        // The adapter item at that row must be a MsgContent; its content is returned.
        return ((MsgContent) list.getAdapter().getItem(row)).content;
    }

    /**
     * Returns the first fragment of that type the manager holds, failing if the pager has not
     * created it.
     */
    static <T extends Fragment> T fragment(FavoriteListActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Checks only direct children and returns the first that is an instance of the type, or null.
     */
    static View child(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return group.getChildAt(i);
            }
        }
        return null;
    }
}
