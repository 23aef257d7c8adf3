/*
 * Model of one feed item: post text, author, counts and product names; @SerializedName maps the
 * JSON keys userid, count_agree, count_comment, count_view, proname, brandname and levelname onto
 * differently named fields.
 */
package jy.DangMaLa.model;

import com.google.gson.annotations.SerializedName;

public class Feed {
    public int id;
    public int infotype;
    public String tag;
    public String tagcolor;
    public String title;
    public String pic;
    public int srcid;
    public String say;
    public String itime;

    @SerializedName("userid")
    public int userId;
    public String username;
    public int avatar;

    @SerializedName("count_agree")
    public int likes;
    @SerializedName("count_comment")
    public int comments;
    @SerializedName("count_view")
    public int reviews;

    public String type;
    public long timestamp;

    public String srctxt;

    public int isshow;

    @SerializedName("proname")
    public String name;
    @SerializedName("brandname")
    public String brandName;
    @SerializedName("levelname")
    public String levelName;
}
