/*
 * Wraps PreferenceUtil in static getters and setters for the app's persisted state: login id and
 * token, phone, push channel, cached JSON lists and several time limits. Time setters store a
 * deadline rather than the moment given: they add a fixed interval, so the stored value is the
 * moment that interval ends. Object and list getters read a JSON string and turn it into typed
 * objects with Gson, returning null when nothing is stored. Callers pass the public TAGS_*,
 * SUBJECTS and BBSLIST keys to the generic save methods, and each list getter reads its own fixed
 * key back.
 */
package jy.DangMaLa;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.account.UserInfo;
import jy.DangMaLa.expense.bean.NewBbs;
import jy.DangMaLa.find.AgeTag;
import jy.DangMaLa.find.CategoryGroup;
import jy.DangMaLa.find.HotCategoryGroup;
import jy.DangMaLa.find.SceneGroup;
import jy.DangMaLa.find.SubjectTag;
import jy.DangMaLa.product.ConfigInfo;
import jy.DangMaLa.utils.PreferenceUtil;

public class Config {
	/**
	 * Preference key names. Changing any of them leaves previously stored values unreachable.
	 */
	private static final String USER_ID = "user_id";
	private static final String USER_TELPHONE = "user_telphone";
	private static final String USER_TOKEN = "token";
	private static final String CHANNEL_ID = "channel_id";
	public static final String TAGS_SCENE = "tags_scene";
	public static final String TAGS_HOTCATEGORY = "tags_hotcategory";
	public static final String TAGS_CATEGORY = "tags_category";
	public static final String TAGS_AGE = "tags_age";
	public static final String SUBJECTS = "subjects";
	public static final String BBSLIST = "bbslist";
	private static final String USER_INFO = "user_info";
	private static final String USERPAUSE_TIME = "userpause_time";
	private static final String HOMEPAUSE_TIME = "homepause_time";
	private static final String TAGS_FETCH_TIME = "time_fetch_time";
	private static final String PROMPT_DIALOG_TIME = "PromptDialogTime";
	private static final String GUAID_TIME = "guaidtime";
	private static final String BUY_SOURCE = "buy_source";
	private static final String PACKAGECOUNT = "packagecount";


	private static final String BUY_SOURCE_FETCH_TIME = "buy_source_fetch_time";

	/**
	 * Intervals in milliseconds are computed in int arithmetic before widening to long. 14 days is
	 * 14*24*60*60*1000 = 1,209,600,000, still below the int maximum of 2,147,483,647, so a longer
	 * interval written this way would wrap and would need a long literal.
	 */
	public static final long FIFTH_MIN = 15 * 60 * 1000; // 15分钟
	private static final long FIVE_MIN = 5 * 60 * 1000;  //5分钟
	private static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000;// 一周
	public static final long ONE_DAY = 1 * 24 * 60 * 60 * 1000; // 一天
	public static final long FORTH_DAY = 14 * 24 * 60 * 60 * 1000;// 14天

	/**
	 * Stores the whole ConfigInfo as one JSON string under BUY_SOURCE, which getBuySource
	 * reverses.
	 */
	public static void saveBuySource(Context context, ConfigInfo info) {
		Gson gson = new GsonBuilder().create();
		String str = gson.toJson(info);
		PreferenceUtil.putString(context, BUY_SOURCE, str);
	}

	/**
	 * Returns null when nothing was saved or the saved string is empty. Malformed JSON makes Gson
	 * throw.
	 */
	public static ConfigInfo getBuySource(Context context) {
		String str = PreferenceUtil.getString(context, BUY_SOURCE, "");
		ConfigInfo list = null;
		if (TextUtils.isEmpty(str)) {
			return list;
		}
		Gson gson = new GsonBuilder().create();
		list = gson.fromJson(str, ConfigInfo.class);
		return list;
	}
	public static void savePackageCount(Context context, int packageCount) {
		PreferenceUtil.putInt(context, PACKAGECOUNT, packageCount);
	}

	/**
	 * The stored int is widened to long, and is 0 when never saved.
	 */
	public static long   getPackageCount(Context context) {
		return PreferenceUtil.getInt(context, PACKAGECOUNT, 0);
	}

	/**
	 * Stores time plus five minutes: a time of 1,000,000 ms is saved as 1,300,000.
	 */
	public static void   saveBuySourceFetchTime(Context context, long time) {
		PreferenceUtil.putLong(context, BUY_SOURCE_FETCH_TIME, time + FIVE_MIN);
	}
	/**
	 * Returns -1 when never saved.
	 */
	public static long   getBuySourceFetchTime(Context context) {
		return PreferenceUtil.getLong(context, BUY_SOURCE_FETCH_TIME, -1);
	}
	/**
	 * Deadline fourteen days (1,209,600,000 ms) after time.
	 */
	public static void   savePromptDialogTime(Context context, long time) {
		PreferenceUtil.putLong(context, PROMPT_DIALOG_TIME, time + FORTH_DAY);
	}
	public static long   getPromptDialogTime(Context context) {
		return PreferenceUtil.getLong(context, PROMPT_DIALOG_TIME, 0);
	}
	/**
	 * Deadline one week (604,800,000 ms) after time.
	 */
	public static void   saveGuaidDialogTime(Context context, long time) {
		PreferenceUtil.putLong(context, GUAID_TIME, time + ONE_WEEK);
	}
	public static long   getGuaidDialogTime(Context context) {
		return PreferenceUtil.getLong(context, GUAID_TIME, 0);
	}
	/**
	 * The key is chosen by the caller, and getSubjectList reads the SUBJECTS key.
	 */
	public static void saveSubjects(Context context, String key, String json) {
		PreferenceUtil.putString(context, key, json);
	}
	public static String getSubjects(Context context, String key) {
		return PreferenceUtil.getString(context, key, "");
	}
	public static void saveTags(Context context, String key, String json) {
		PreferenceUtil.putString(context, key, json);
	}
	public static String getTags(Context context, String key) {
		return PreferenceUtil.getString(context, key, "");
	}
	public static void saveBBs(Context context, String key, String json){
		PreferenceUtil.putString(context, key, json);
	}
	public static String getBBs(Context context, String key){
		return PreferenceUtil.getString(context, key, "");
}
	/**
	 * Deadline fifteen minutes (900,000 ms) after time.
	 */
	public static void saveUserPauseTime(Context context, long time) {
		PreferenceUtil.putLong(context, USERPAUSE_TIME, FIFTH_MIN + time);
	}
	public static long getUserPauseTime(Context context) {
		return PreferenceUtil.getLong(context, USERPAUSE_TIME, 0);
	}
	public static void saveHomePauseTime(Context context, long time) {
		PreferenceUtil.putLong(context, HOMEPAUSE_TIME, FIFTH_MIN + time);
	}
	public static long getHomePauseTime(Context context) {
		return PreferenceUtil.getLong(context, HOMEPAUSE_TIME, 0);
	}
	/**
	 * Writes the same HOMEPAUSE_TIME key as saveHomePauseTime, and getTabProductTime reads that
	 * key. The home and tab-product deadlines therefore share one stored value, and the last save
	 * wins.
	 */
	public static void saveTabProductPauseTime(Context context, long time) {
		PreferenceUtil.putLong(context, HOMEPAUSE_TIME, FIFTH_MIN + time);
	}
	public static long getTabProductTime(Context context) {
		return PreferenceUtil.getLong(context, HOMEPAUSE_TIME, 0);
	}
	/**
	 * Deadline one day (86,400,000 ms) after time.
	 */
	public static void saveTagsFetchTime(Context context, long time) {
		PreferenceUtil.putLong(context, TAGS_FETCH_TIME, time + ONE_DAY);
	}
	public static long getTagsFetchTime(Context context) {
		return PreferenceUtil.getLong(context, TAGS_FETCH_TIME, 0);
	}
	/**
	 * Pairs with getUserId and isLogin. Saving -1 makes the user read as logged out.
	 */
	public static void saveUserId(Context context, int id) {
		PreferenceUtil.putInt(context, USER_ID, id);
	}

	public static void saveToken(Context context, String token) {
		PreferenceUtil.putString(context, USER_TOKEN, token);
	}

	public static String getUserToken(Context context) {
		return PreferenceUtil.getString(context, USER_TOKEN, "");
	}

	public static void savePushChannelId(Context context, String token) {
		PreferenceUtil.putString(context, CHANNEL_ID, token);
	}

	public static String getPushChannelId(Context context) {
		return PreferenceUtil.getString(context, CHANNEL_ID, "");
	}

	public static void saveTelPhone(Context context, String telphone) {
		PreferenceUtil.putString(context, USER_TELPHONE, telphone);
	}

	public static String getTelPhone(Context context) {
		return PreferenceUtil.getString(context, USER_TELPHONE, "");
	}

	/**
	 * Returns -1 when no id has been saved, which isLogin treats as logged out.
	 */
	public static int getUserId(Context context) {
		return PreferenceUtil.getInt(context, USER_ID, -1);
	}

	public static boolean isLogin(Context context) {
		return getUserId(context) != -1;
	}

	public static void saveUserInfo(Context context, String json) {
		PreferenceUtil.putString(context, USER_INFO, json);
	}

	/**
	 * Parses the JSON stored by saveUserInfo and returns null when nothing is stored.
	 */
	public static UserInfo getUserInfo(Context context) {
		String str = PreferenceUtil.getString(context, USER_INFO, "");
		UserInfo info = null;
		if (TextUtils.isEmpty(str)) {
			return info;
		}
		Gson gson = new GsonBuilder().create();
		info = gson.fromJson(str, UserInfo.class);
		return info;
	}
	/**
	 * Each list getter follows the same steps: read the JSON under its fixed key, return null if
	 * it is empty, otherwise let Gson build the typed list. The anonymous TypeToken subclass keeps
	 * the generic element type, which a plain class literal would lose.
	 */
	public static ArrayList<SceneGroup> getSceneList(Context context) {
		String str = Config.getTags(context, Config.TAGS_SCENE);
		ArrayList<SceneGroup> list = null;
		if (TextUtils.isEmpty(str)) {
			return list;
		}
		Gson gson = new GsonBuilder().create();
		list = gson.fromJson(str, new TypeToken<ArrayList<SceneGroup>>() {
		}.getType());
		return list;
	}
	public static ArrayList<SubjectTag> getSubjectList(Context context) {
		String str = Config.getSubjects(context, Config.SUBJECTS);
		ArrayList<SubjectTag> list = null;
		if (TextUtils.isEmpty(str)) {
			return list;
		}
		Gson gson = new GsonBuilder().create();
		list = gson.fromJson(str, new TypeToken<ArrayList<SubjectTag>>() {
		}.getType());
		return list;
	}
	public static ArrayList<AgeTag> getAgeList(Context context) {
		String str = Config.getTags(context, Config.TAGS_AGE);
		ArrayList<AgeTag> list = null;
		if (TextUtils.isEmpty(str)) {
			return list;
		}
		Gson gson = new GsonBuilder().create();
		list = gson.fromJson(str, new TypeToken<ArrayList<AgeTag>>() {
		}.getType());
		return list;
	}

	public static ArrayList<CategoryGroup> getCategoryList(Context context) {
		String str = Config.getTags(context, Config.TAGS_CATEGORY);
		ArrayList<CategoryGroup> list = null;
		if (TextUtils.isEmpty(str)) {
			return list;
		}
		Gson gson = new GsonBuilder().create();
		list = gson.fromJson(str, new TypeToken<ArrayList<CategoryGroup>>() {
		}.getType());
		return list;
	}
	public static ArrayList<HotCategoryGroup> getHotCategoryList(Context context) {
		String str = Config.getTags(context, Config.TAGS_HOTCATEGORY);
		ArrayList<HotCategoryGroup> list = null;
		if (TextUtils.isEmpty(str)) {
			return list;
		}
		Gson gson = new GsonBuilder().create();
		list = gson.fromJson(str, new TypeToken<ArrayList<HotCategoryGroup>>() {
		}.getType());
		return list;
	}

	/**
	 * Declared as List, but the TypeToken makes Gson build an ArrayList.
	 */
	public static List<NewBbs> getBBSList(Context context) {
		String str = Config.getBBs(context, Config.BBSLIST);
		List<NewBbs> list = null;
		if (TextUtils.isEmpty(str)) {
			return list;
		}
		Gson gson = new GsonBuilder().create();
		list = gson.fromJson(str, new TypeToken<ArrayList<NewBbs>>() {
		}.getType());
		return list;
	}
}
