/*
 * A Gson record for the full detail of one post. Annotations rename keys, for example txt to
 * content, count_agree to likes and username to userName; the other fields take their names
 * straight from the JSON. agreelist and prolist hold FeedDetailAgreelistData and
 * FeedDetailProlistData entries.
 */
package jy.DangMaLa.details;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FeedDetail {
    public int id;
    @SerializedName("txt")
    public String content;
    @SerializedName("brandname")
    public String brandName;
    @SerializedName("levelname")
    public String levelName;
    public int coin;
    public int score;
    @SerializedName("count_comment")
    public int comments;
    @SerializedName("itime")
    public String time;
    public int infotype; 
    public String proname;
    public String type;
    @SerializedName("count_view")
    public int reviews;
    @SerializedName("count_agree")
    public int likes;
    @SerializedName("userid")
    public int userId;   
    public int avatar; 
    public String title;
    public int reviewcount;
    public String buyfrom;
    public int buycount;
    public String say;
    public String pic;
    public int isgood;
    public long timestamp;
    public FeedDetailAgreelist agreelist;
    public String borndate;
    @SerializedName("username")    
    public String userName;
    public int num;
    public FeedDetailProlist prolist;
    public String protitle;
    public int proid;
    public String totalprice;
    public int tipcount;
    /**
     * Declared as concrete ArrayList subclasses so Gson can read the element type from the generic
     * superclass when it builds the list.
     */
    public static final class FeedDetailAgreelist extends
            ArrayList<FeedDetailAgreelistData> {
    }
    public static final class FeedDetailProlist extends
    ArrayList<FeedDetailProlistData> {
    }   
}
