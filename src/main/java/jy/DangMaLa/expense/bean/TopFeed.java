/*
 * Gson model for one feed post: ids, title, coloured tag, author details, counters and picture
 * URLs. @SerializedName maps the lower-case JSON keys onto the Java fields, so renaming a field
 * needs no JSON change as long as the annotation stays.
 */
package jy.DangMaLa.expense.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TopFeed {
    public int id;
    @SerializedName("bbsid")
    public int bbsid;
    public String title;
    public String tag;
    @SerializedName("tagcolor")
    public String tagColor;
    public String type;
    @SerializedName("infotype")
    public int infotype;
    public String itime;
    /**
     * The JSON flags istop, isbest and isshow arrive as numbers and are kept as int, not boolean.
     */
    @SerializedName("istop")
    public int isTop;
    @SerializedName("isbest")
    public int isBest;
    @SerializedName("isshow")
    public int isShow;
    @SerializedName("srcid")
    public int srcid;
    @SerializedName("userid")
    public int userId;
    @SerializedName("lastupdate")
    public String lastUpdate;
    public int coin;

    public String username;
    @SerializedName("levelname")
    public String levelName;
    /**
     * avatar is numeric in the JSON, not a URL string.
     */
    public int avatar;
    /**
     * The three counters map to count_comment, count_view and count_agree; note comments, reviews
     * and likes as the Java names.
     */
    @SerializedName("count_comment")
    public int comments;
    @SerializedName("count_view")
    public int reviews;
    @SerializedName("count_agree")
    public int likes;
    /**
     * A numeric time kept apart from the string fields itime and lastUpdate.
     */
    public long timestamp;
    public List<String> piclist;

    @SerializedName("srctxt")
    public String srctxt;
}
