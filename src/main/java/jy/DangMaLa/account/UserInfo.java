/*
 * Gson model of a user profile, filled from the "data" string of an updateUserInfo response and
 * also used as the payload of the login and change events. The SerializedName annotations map
 * borndate, levelname and regtime onto differently named fields; every other field must match its
 * JSON key exactly.
 */
package jy.DangMaLa.account;

import com.google.gson.annotations.SerializedName;

public class UserInfo {

	public int id;

	public int relationship;
	public String username;
	public String sex;
	@SerializedName(value = "borndate")
	public String birthDay;
	public int reg;
	public int follower;
	public int followed;
	public int level;
	@SerializedName(value = "levelname")
	public String levelName;
	public String usertoken;
	public int state;
	public int changestate;
	public int babystate;
	public int babysex;

	public String bought;
	public String liked;

	public int pkg_buycount;
	public int pkg_allcount;
	public float percent;
	public int coin;

	public int tipcount;
	public int likecount;
	public int buycount;
	public int buyclasscount;
	public int viewcount;
	public int reviewcount;

	@SerializedName(value = "regtime")
	public String registerTime;
	public int score;
	public int avatar;
	public int newmsg;

	public String buyclass;
	public String tobuyclass;
	public int iscreate;
	public int tobuyclasscount;
}
