/*
 * Drives real screens under Robolectric to check the rules the account screens keep. The user
 * tab's baby-stage line must follow each posted UserInfoChangeEvent. The profile submit checks
 * must fire one at a time. Back must be refused only for the registration entry. A conversation
 * the server refuses must show its message and close. Every test but the first creates a server
 * user with a never-used phone and logs in through LoginActivity before it starts the screen under
 * test, so no two tests share an account.
 */
package jy.DangMaLa.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import de.greenrobot.event.EventBus;
import jy.DangMaLa.R;
import jy.DangMaLa.TestSupport;
import jy.DangMaLa.view.DatePickerFragment;

import static jy.DangMaLa.TestSupport.shown;
import static jy.DangMaLa.account.AccountJobsTest.choose;
import static jy.DangMaLa.account.AccountJobsTest.set;
import static jy.DangMaLa.account.AccountSupport.addUser;
import static jy.DangMaLa.account.AccountSupport.day;
import static jy.DangMaLa.account.AccountSupport.logIn;
import static jy.DangMaLa.account.AccountSupport.newPhone;
import static jy.DangMaLa.account.AccountSupport.text;
import static jy.DangMaLa.account.AccountSupport.userTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the account jobs rest on: the user tab's stage line, the profile checks, Back, a refused conversation. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void userTabStageLineFollowsTheBirthDateAndTheStockList() throws Exception {
        Activity main = TestSupport.launch();
        // userTab taps the fourth tab and returns the UserFragment's view, so every later lookup
        // reads that tab's widgets.
        View tab = userTab(main);
        UserInfo user = new UserInfo();
        user.id = 7;
        user.username = "阶段妈妈";
        user.babystate = 1;
        user.babysex = 1;
        // day(-400) is the date 400 days back, and the expected line pairs that with one year and
        // one month.
        user.birthDay = day(-400);
        // The assertions follow the post with no settle, so the tab is expected to redraw while
        // the event is being delivered.
        EventBus.getDefault().post(new UserInfoChangeEvent(user));
        assertEquals("女宝/1岁1个月", text(tab, R.id.personal_info_text));
        assertTrue(shown(tab.findViewById(R.id.ll_born)));
        assertFalse(shown(tab.findViewById(R.id.ll_unborn)));
        // No stock list yet: the invitation to the test.
        assertEquals("开始", text(tab, R.id.to_buy_progress));
        assertEquals("先来做个小测试，看看你囤够了吗？", text(tab, R.id.tv_info));

        // The same UserInfo object is changed and posted again, so only babysex and birthDay
        // differ from the first post.
        user.babysex = 0;
        user.birthDay = day(-20);
        EventBus.getDefault().post(new UserInfoChangeEvent(user));
        // Twenty days back is under a month, so the line is expected in days alone.
        assertEquals("男宝/20天", text(tab, R.id.personal_info_text));

        // An empty birth date must not be parsed into an age; the tab falls back to the
        // borndate_empty text.
        user.birthDay = "";
        EventBus.getDefault().post(new UserInfoChangeEvent(user));
        assertEquals(main.getString(R.string.borndate_empty), text(tab, R.id.personal_info_text));
    }

    @Test
    public void profileSubmitAsksForNameRelationDateAndSexInTurn() throws Exception {
        String phone = newPhone();
        // The empty name makes the nickname check the first one to fail.
        addUser(phone, "", null);
        logIn(new Intent(), phone);
        InfoActivity info = TestSupport.start(InfoActivity.class, new Intent());
        // Choosing a baby state switches the date label to its born wording, and the loop expects
        // that label to stay after a past date is picked.
        info.findViewById(R.id.btn_baby).performClick();
        assertEquals(info.getString(R.string.born_time_labelbaby), text(info, R.id.tv_born_time_label));
        String[] tips = { info.getString(R.string.nickname_tip), info.getString(R.string.relation_tip),
                info.getString(R.string.birn_time_tip), info.getString(R.string.baby_sex_tip) };
        // Each pass taps submit, expects the tip for the first missing field and then fills that
        // field, so the next tap reaches the next check. The fourth field, the sex, is never
        // filled.
        for (int i = 0; i < tips.length; i++) {
            info.findViewById(R.id.btn_commit).performClick();
            assertEquals(tips[i], ShadowToast.getTextOfLatestToast());
            if (i == 0) {
                set(info, R.id.edit_nickname, "规则妈妈");
            } else if (i == 1) {
                choose(info, R.id.relationship_text, "其他亲友");
            } else if (i == 2) {
                info.findViewById(R.id.born_time_text).performClick();
                // The settle lets the DatePickerFragment attach before it is looked up by its
                // "datePicker" tag.
                TestSupport.settle(50);
                DatePickerDialog picker = (DatePickerDialog) ((DatePickerFragment) info.getSupportFragmentManager()
                        .findFragmentByTag("datePicker")).getDialog();
                Calendar born = Calendar.getInstance();
                // Ninety days back is a past date, so it counts as a birthday.
                born.add(Calendar.DAY_OF_MONTH, -90);
                picker.updateDate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
                picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                TestSupport.settle(0);
                // A past date is a birthday.
                assertEquals(info.getString(R.string.born_time_labelbaby), text(info, R.id.tv_born_time_label));
            }
        }
        // The sex was never chosen, so no submit passed and the screen is still open.
        assertFalse(info.isFinishing());
    }

    @Test
    public void backIsRefusedRightAfterRegistrationOnly() throws Exception {
        String phone = newPhone();
        addUser(phone, "返回妈妈", null);
        logIn(new Intent(), phone);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Only this extra value marks the screen as opened from registration.
        InfoActivity registered = TestSupport.start(InfoActivity.class,
                new Intent().putExtra("from_register", InfoActivity.SOURCE_FROM_REGISTER));
        // From registration, onKeyDown returns false for Back and the screen stays open.
        assertFalse(registered.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(registered.isFinishing());
        InfoActivity edit = TestSupport.start(InfoActivity.class, new Intent());
        // Opened without the extra, Back is handled and the screen finishes.
        assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aConversationTheServerRefusesShowsItsMessageAndCloses() throws Exception {
        String phone = newPhone();
        addUser(phone, "旁人", null);
        logIn(new Intent(), phone);
        // The freshly made user opens conversation "1-2" by id, and the server is expected to
        // answer with a refusal.
        Intent intent = new Intent().putExtra("id_to_id", "1-2").putExtra("name", "乐乐爸爸").putExtra("id", 2);
        PrivateLetterContentActivity talk = TestSupport.start(PrivateLetterContentActivity.class, intent);
        // The refusal arrives after the screen's request completes, so the test polls until the
        // dialog is showing.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("无权查看这个对话", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        // Confirming the refusal dialog is what closes the conversation screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(0);
        assertTrue(talk.isFinishing());
    }
}
