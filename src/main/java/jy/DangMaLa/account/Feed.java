/*
 * Gson-mapped feed entry. SerializedName renames several JSON keys: proname fills name, userid
 * fills userId, and count_agree, count_view and count_comment fill likes, reviews and comments.
 * The Java names therefore differ from the server keys that a maintainer has to match.
 */
package jy.DangMaLa.account;

import com.google.gson.annotations.SerializedName;

public class Feed {

    public String title;
    public String itime;
    public String type;
    public String exptime;
    public int avatar;
    @SerializedName("levelname")
    public String levelName;
    @SerializedName("brandname")
    public String brandName;

    public String say;
    public int infotype;
    public int id;
    @SerializedName("proname")
    public String name;
    public String tag;
    public String tagcolor;
    public int srcid;
    public String srctxt;
    @SerializedName("count_agree")
    public int likes;
    @SerializedName("count_view")
    public int reviews;
    @SerializedName("count_comment")
    public int comments;
    public String pic;
    @SerializedName("userid")
    public int userId;
    public String username;
    public long timestamp;
    public int isshow;
}
