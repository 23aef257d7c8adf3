/*
 * Lets the user fill in nickname, baby state, relationship, baby sex, birth date and avatar, then
 * posts them as an updateUserInfo Command and saves the returned UserInfo to Config. onCreate
 * reads the source from the extras and, for third-party login, downloads and uploads the head
 * picture on a background thread. restoreUserInfo then prefills the form. The drop-down menus and
 * the date picker call back into onMenuItemSelected and onDateSet, which set the fields that
 * onSubmitButtonClicked checks and sends. onResponse saves the result, posts a UserInfoChangeEvent
 * on EventBus, may open StockTestActivity, shows any reward and finishes.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import jy.DangMaLa.App;
import jy.DangMaLa.Config;
import jy.DangMaLa.ImageUploadActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.Reward;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.userinfo.StockTestActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import jy.DangMaLa.view.DatePickerFragment;
import jy.DangMaLa.view.DropDownMenu;
import jy.DangMaLa.view.MyToast;
import jy.DangMaLa.view.OnDateSetCallback;
import jy.DangMaLa.view.OnMenuItemSelectListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONObject;

/**
 * 完善个人信息页
 */
public class InfoActivity extends ImageUploadActivity implements View.OnClickListener, OnMenuItemSelectListener,
        OnDateSetCallback, Response.Listener<UserInfoDoc>, Response.ErrorListener {

    /**
     * Extra key whose int value is the source code compared against SOURCE_FROM_REGISTER and
     * SOURCE_FROM_THIRDLOGIN.
     */
    public static final String KEY_FROM_REGISTER = "from_register";
    /**
     * Source code 233 hides the title bar and stops the back key from finishing this screen.
     */
    public static final int SOURCE_FROM_REGISTER = 233;


    private int mBabyState;
    private String[] mRelationArray;
    private String[] mSexArray;
    private String[] mSexArraybaby;
    /**
     * -1 means not chosen yet, and submit refuses while it stays -1. mRelation is 1-based, the
     * menu position plus one.
     */
    private int mRelation = -1;
    /**
     * Holds the 0-based menu position. 2 from stored data is treated as unset and turned back into
     * -1.
     */
    private int mSex = -1;
    /**
     * Set just before its menu is shown and cleared in onMenuItemSelected, so the shared menu
     * callback knows which field the tap belongs to.
     */
    private boolean mIsRelation;
    private boolean mIsSex;
    /**
     * The yyyy-MM-dd form used for mBornTime, which is also sent as borndate and passed to
     * Utils.getDayLeft.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private String mBornTime;
    private CircleImageView mAvatarView;
    /**
     * Stays -1 only when there are no extras. With extras but no source key, getInt returns 0.
     */
    private int mSourceFrom = -1;

    /**
     * Third-party login source, which hides the title and starts the head picture upload.
     */
    public static final int SOURCE_FROM_THIRDLOGIN = 222;

    public static final String OPENLOGIN_HEADPIC="openlogin_headpic";
    public static final String OPENLOGIN_TOKEN="openlogin_token";

    private String headpic;
    /**
     * Upload token for the third-party head picture, taken from the extras and passed to
     * UploadManager.put.
     */
    private String token;
    private String file;
    /**
     * Sent as the avatar parameter on submit. It starts from stored UserInfo and is set to 99
     * after a successful upload.
     */
    private int avatar;
    /**
     * key_from extra. Together with the source and babystate, it decides whether StockTestActivity
     * opens after a save.
     */
    private String from;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);

        Bundle intent = getIntent().getExtras();
        if (intent != null) {
            mSourceFrom = intent.getInt(KEY_FROM_REGISTER);
            from = intent.getString("key_from");
        }
        if (mSourceFrom == SOURCE_FROM_REGISTER) {
            // mHideTitle must be set before setContentView, which receives it as the title flag.
            mHideTitle  = true;
        }
        if(mSourceFrom == SOURCE_FROM_THIRDLOGIN){
            headpic = intent.getString(OPENLOGIN_HEADPIC);
            token = intent.getString(OPENLOGIN_TOKEN);
            mHideTitle  = true;
            // storePic and the upload run off the main thread, and it starts before the layout is
            // set. Its results only change the file and avatar fields.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    file = Utils.storePic(headpic);
                    int userid = Config.getUserId(InfoActivity.this);
                    uploadPicture(file,userid);

                }
            });
            th.start();
        }
        setContentView(R.layout.activity_info, mHideTitle);

        findViewById(R.id.btn_pregnant).setOnClickListener(this);
        mAvatarView = (CircleImageView) findViewById(R.id.avatar_view);
        mAvatarView.setOnClickListener(this);
        findViewById(R.id.btn_baby).setOnClickListener(this);
        findViewById(R.id.relationship_text).setOnClickListener(this);
        findViewById(R.id.baby_sex_text).setOnClickListener(this);
        findViewById(R.id.born_time_text).setOnClickListener(this);
        int userId = Config.getUserId(this);
        // Gives ImageUploadActivity the upload name before any pick, so user 42 uploads as
        // avatar_42.
        setAvatarName(String.format("avatar_%d", userId));
        mRelationArray = getResources().getStringArray(R.array.relationship);
        mSexArray = getResources().getStringArray(R.array.sex);
        mSexArraybaby = getResources().getStringArray(R.array.sexbaby);

        // Must come after the string arrays load, because restoreUserInfo indexes mRelationArray
        // and mSexArray.
        restoreUserInfo();
    }
    /**
     * Resizes the local file with Utils.adjustPictureSize at 720 and uploads it with the
     * third-party token. It does nothing when key is empty or the file does not exist.
     */
    public void uploadPicture(String key, int userId) {
        if (!TextUtils.isEmpty(key)) {
            String filePath = key;
            File file = new File(filePath);
            if (file.exists()) {
                filePath = Utils.adjustPictureSize(key, 720);
                // The upload key ends up as avatar_<userId>, because the formatted avatar name is
                // never empty and so replaces the timestamp and random name.
                int next = new Random().nextInt(100000) + 100000;
                String name = "And_" + System.currentTimeMillis() + "_" + next;
                String avatarName = String.format("avatar_%d", userId);
                if (!TextUtils.isEmpty(avatarName)) {
                    name = avatarName;
                }
                UploadManager uploadManager = new UploadManager();
                uploadManager.put(filePath, name, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                        // Only a response that carries a key sets avatar to 99, the same value
                        // onUploadSuccess uses, so the next submit reports the uploaded avatar.
                        if (jsonObject != null && jsonObject.has("key")) {
                            jsonObject.optString("key");
                            avatar = 99;
                        }
                    }
                }, null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("完善个人信息");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Does nothing unless a stored user has a non-empty username. In that case every field keeps
     * its initial unset value and the user must choose each one.
     */
    private void restoreUserInfo() {
        UserInfo userInfo = Config.getUserInfo(this);
        if (userInfo != null && !TextUtils.isEmpty(userInfo.username)) {
            // Third-party login shows the remote head picture, with avatar_1 as both placeholder
            // and error image. Other sources use Utils.setAvatarView.
            if(mSourceFrom == SOURCE_FROM_THIRDLOGIN) {
                if(headpic != null){
                    ImageLoader imageLoader = NetworkRequest.getInstance().getImageLoader();
                    imageLoader.get(headpic, ImageLoader.getImageListener(mAvatarView,
                            R.drawable.avatar_1, R.drawable.avatar_1));
                }
            } else{
                Utils.setAvatarView(this, mAvatarView, 99, userInfo.id);
            }
            mBabyState = userInfo.babystate;
                // With stored data the baby state is already known, so the state buttons are
                // hidden and the form is shown at once.
                findViewById(R.id.segment_button_group).setVisibility(View.GONE);
                findViewById(R.id.content_view).setVisibility(View.VISIBLE);
            ((EditText) findViewById(R.id.edit_nickname)).setText(userInfo.username);
            if (mBabyState == 0) {
                ((TextView) findViewById(R.id.tv_born_time_label)).setText(getResources().getString(R.string.born_time_label));
            }
            if (mBabyState == 1) {
                ((TextView) findViewById(R.id.tv_born_time_label)).setText(getResources().getString(R.string.born_time_labelbaby));
            }
            // Relationship is stored 1-based, so a value of 2 shows mRelationArray[1].
            mRelation = userInfo.relationship;
            ((TextView) findViewById(R.id.relationship_text)).setText(mRelationArray[mRelation - 1]);
            mBornTime = userInfo.birthDay;
            ((TextView) findViewById(R.id.born_time_text)).setText(mBornTime);
            mSex = userInfo.babysex;
            // A stored sex of 2 shows a blank field and resets mSex to -1, so a new choice is
            // needed before submit. 0 and 1 index mSexArray.
            if (mSex == 2) {
                ((TextView) findViewById(R.id.baby_sex_text)).setText("");
                mSex = -1;
            } else {
                ((TextView) findViewById(R.id.baby_sex_text)).setText(mSexArray[mSex]);
            }
            avatar = userInfo.avatar;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar_view:
                // Tapping the avatar first asks the server to delete the current one, and
                // deleteAvatar then opens the image picker.
                deleteAvatar();
                break;
            case R.id.relationship_text:
                mIsRelation = true;
                showDropDownMenu(mRelationArray, R.id.relationship_text);
                break;
            case R.id.born_time_text:
                showDatePickerDialog(mBornTime);
                break;
            case R.id.baby_sex_text:
                mIsSex = true;
                // Baby state picks which label array the menu shows. The chosen position is stored
                // in mSex either way.
                if (mBabyState == 0)
                    showDropDownMenu(mSexArray, R.id.baby_sex_text);
                if (mBabyState == 1)
                    showDropDownMenu(mSexArraybaby, R.id.baby_sex_text);
                break;
            // Each state button sets mBabyState, updates the birth-date label and swaps the
            // chooser for the form.
            case R.id.btn_pregnant:
                mBabyState = 0;
                    ((TextView) findViewById(R.id.tv_born_time_label)).setText(getResources().getString(R.string.born_time_label));
                findViewById(R.id.segment_button_group).setVisibility(View.GONE);
                findViewById(R.id.content_view).setVisibility(View.VISIBLE);
                break;
            case R.id.btn_baby:
                mBabyState = 1;
                ((TextView) findViewById(R.id.tv_born_time_label)).setText(getResources().getString(R.string.born_time_labelbaby));
                findViewById(R.id.segment_button_group).setVisibility(View.GONE);
                findViewById(R.id.content_view).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Passes the current date under "time" and registers this activity to receive the choice in
     * onDateSet.
     */
    private void showDatePickerDialog(String bornTime) {
        DatePickerFragment picker = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("time", bornTime);
        picker.setArguments(bundle);
        picker.setCallBack(this);
        picker.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set takes a zero-based month, which is the form the picker callback supplies,
        // and the date is then formatted as yyyy-MM-dd.
        calendar.set(year, month, dayOfMonth);
        mBornTime = mDateFormat.format(calendar.getTime());
        // A negative day count switches to baby state 1 with the baby label, and zero or more
        // switches to state 0. BoughtClassActivity uses the same threshold to pick its first page.
        int day = Utils.getDayLeft(mBornTime);
        if (day < 0) {
            mBabyState = 1;
            ((TextView) findViewById(R.id.tv_born_time_label)).setText(getResources().getString(R.string.born_time_labelbaby));
            if (mSex != -1) {
                // Same rule as restoreUserInfo: sex 2 is blanked and reset to -1, and any other
                // chosen value shows its label.
                if (mSex == 2) {
                    ((TextView) findViewById(R.id.baby_sex_text)).setText("");
                    mSex = -1;
                } else {
                    ((TextView) findViewById(R.id.baby_sex_text)).setText(mSexArray[mSex]);
                }
            }
        } else {
            mBabyState = 0;
            ((TextView) findViewById(R.id.tv_born_time_label)).setText(getResources().getString(R.string.born_time_label));
        }
        ((TextView) findViewById(R.id.born_time_text)).setText(mBornTime);
    }

    private void showDropDownMenu(String[] strings, int anchorId) {
        DropDownMenu dropDownMenu = new DropDownMenu(this, strings);
        dropDownMenu.setDropDownMenuListener(this);
        dropDownMenu.showAsDropDown(findViewById(anchorId));
    }

    @Override
    public void onMenuItemSelected(int position) {
        // The position maps differently per field: relation stores position + 1, and sex stores
        // the position itself.
        if (mIsRelation) {
            ((TextView) findViewById(R.id.relationship_text)).setText(mRelationArray[position]);
            mRelation = position + 1;
            mIsRelation = false;
        }
        if (mIsSex) {
            ((TextView) findViewById(R.id.baby_sex_text)).setText(mSexArray[position]);
            mSex = position;
            mIsSex = false;
        }
    }

    /**
     * Checks fields in order, nickname (trimmed), relationship, birth date and then sex, and shows
     * the toast for the first one that is missing. Nothing is sent until all are set.
     */
    public void onSubmitButtonClicked(View v) {
        String nickName = ((EditText) findViewById(R.id.edit_nickname)).getText().toString().trim();
        if (TextUtils.isEmpty(nickName)) {
            Utils.showToast(this, R.string.nickname_tip);
        } else if (mRelation == -1) {
            Utils.showToast(this, R.string.relation_tip);
        } else if (TextUtils.isEmpty(mBornTime)) {
            Utils.showToast(this, R.string.birn_time_tip);
        } else if (mSex == -1) {
            Utils.showToast(this, R.string.baby_sex_tip);
        } else {
            showProgress();
            Map<String, String> data = new HashMap<>();
            // All values go as strings, and usertoken from Config identifies the user to the
            // server.
            data.put("babystate", String.valueOf(mBabyState));
            data.put("babysex", String.valueOf(mSex));
            data.put("borndate", mBornTime);
            data.put("username", nickName);
            data.put("relationship", String.valueOf(mRelation));
            data.put("avatar", String.valueOf(avatar));
            data.put("usertoken", Config.getUserToken(this));
            Command command = new Command("updateUserInfo", data);
            NetworkRequest networkRequest = NetworkRequest.getInstance();
            // This activity handles both the parsed UserInfoDoc and any failure. Each path hides
            // the progress shown above.
            networkRequest.post("http://api.example/NewApi",
                    Utils.getParams(command),
                    UserInfoDoc.class,
                    this,
                    this);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
        Utils.showToast(this, R.string.info_change_fail);
    }

    @Override
    public void onResponse(UserInfoDoc response) {
        hideProgress();
        // Only the first result entry is used. Code 0 means success, any other code shows the
        // server's msg, and an empty or missing result shows the generic failure toast.
        if (response != null && response.result != null && response.result.size() > 0) {
            UserInfoDoc.UserInfoData userInfoData = response.result.get(0);
            if (userInfoData != null) {
                if (userInfoData.code == 0) {
                    UserInfo userInfo = userInfoData.data;
                    String token= Config.getUserToken(this);
                    // A non-empty local token is kept over the one returned, then the token, id
                    // and full JSON are saved to Config in that order.
                    if(!TextUtils.isEmpty(token)){
                        userInfo.usertoken=token;
                    }
                    Gson gson = new GsonBuilder().create();
                    String json = gson.toJson(userInfo);
                    Config.saveToken(this, userInfo.usertoken);
                    Config.saveUserId(this, userInfo.id);
                    Config.saveUserInfo(this, json);
                    Utils.showToast(this, R.string.info_change_success);
                    UserInfoChangeEvent event = new UserInfoChangeEvent(userInfo);

                    // Broadcasts the saved UserInfo so subscribers on the default EventBus can
                    // refresh.
                    EventBus.getDefault().post(event);

                    //判断是否需要进入囤货测试
                    if(("key_from_userinfo".equals(from) && mSourceFrom == SOURCE_FROM_REGISTER && userInfo.babystate == 0)
                            || (mSourceFrom == SOURCE_FROM_THIRDLOGIN && userInfo.babystate == 0 && "key_from_userinfo".equals(from))){
                        Intent intent = new Intent(this, StockTestActivity.class);
                        startActivity(intent);
                    }

                    Reward reward = userInfoData.reward;
                    // The reward toast shows when coin or score is non-zero or info is non-empty.
                    // The info text is added as a second argument when present.
                    if (reward != null && (reward.coin != 0 || reward.score != 0 ||
                            !TextUtils.isEmpty(reward.info))) {
                        if (!TextUtils.isEmpty(reward.info)) {
                            MyToast.createToastConfig().ToastShow(this, (ViewGroup) findViewById(R.id.toast_layout_root),
                                    "积分+" + reward.score + "，"
                                            +
                                            "金币+" + reward.coin, reward.info);
                        } else {
                            MyToast.createToastConfig().ToastShow(this, (ViewGroup) findViewById(R.id.toast_layout_root),
                                    "积分+" + reward.score + "，"
                                            +
                                            "金币+" + reward.coin);
                        }
                    }
                    // Runs only on code 0, after saving and any navigation, so a failed save keeps
                    // the form open for another try.
                    finish();
                } else {
                    Utils.showToast(this, userInfoData.msg);//信息修改失败
                }
            }
        } else {
            Utils.showToast(this, R.string.info_change_fail);//信息修改失败
        }
    }

    @Override
    protected void setPreview(String key, String path) {
        // Shows the picked image in the avatar view at 60dp. An empty key leaves the view
        // unchanged.
        if (!TextUtils.isEmpty(key))
            Utils.setPreview(key, mAvatarView, dp2px(60));
    }

    @Override
    protected void onUploadSuccess(String url) {
        // Marks the avatar as uploaded with the same 99 used by uploadPicture, and it is sent on
        // the next submit.
        avatar = 99;
    }

    @Override
    protected void onUploadFail(String path) {

    }

    @Override
    protected void onUploadProgress(String path, double percent) {

    }

    /**
     * pickImage runs on both success and error, so the picker always opens whatever the delete
     * request returns.
     */
    private void deleteAvatar() {
        Map<String, String> data = new HashMap<>();
        data.put("usertoken", Config.getUserToken(this));
        Command command = new Command("deleteAvatar", data);
        NetworkRequest networkRequest = NetworkRequest.getInstance();
        networkRequest.post("http://api.example/NewApi",
                Utils.getParams(command),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pickImage();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pickImage();
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When opened from registration it returns false without calling super or finish, so
            // back does not close this screen. Other sources finish and consume the key.
            if (mSourceFrom == SOURCE_FROM_REGISTER) {
                return false;
            } else {
                finish();
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from App's list, pairing the addActivity call in onCreate.
        App.popActivityRemove(this);
    }
}
