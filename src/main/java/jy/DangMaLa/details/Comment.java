/*
 * A Gson record for one comment, in which the annotations map server keys onto clearer field
 * names. For example, txt becomes content, itime becomes time, and the count_comment, count_view
 * and count_agree counters become comments, reviews and agrees.
 */
package jy.DangMaLa.details;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Comment {
    public int id;
    public String username;   
    @SerializedName("brandname")
    public String brandName;
    @SerializedName("levelname")
    public String levelName;
    @SerializedName("count_comment")
    public int comments;
    @SerializedName("itime")
    public String time;
    @SerializedName("txt")
    public String content;
    @SerializedName("say")
    public String say;
    @SerializedName("count_view")
    public int reviews;
    @SerializedName("count_agree")
    public int agrees;
    @SerializedName("userid")
    public int userId;   
    public String agreeids;
    public int isgood;   
    public String pic;
    @SerializedName("proname")
    public String productName;
    public int avatar;
    /**
     * Nested replies are parsed into Reply objects, and pics is a list of plain strings.
     */
    @SerializedName("replies")
    public List<Reply> replies;
    public List<String> pics;
}
