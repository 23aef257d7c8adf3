/*
 * Gson maps each JSON product object onto these public fields; annotated fields take a differently
 * spelled JSON key, and the rest match by name.
 */
package jy.DangMaLa.news;

import com.google.gson.annotations.SerializedName;

public class NewsTaobaoProduct {
    @SerializedName("classid")
    public int classId;
    public String end;
    public int id;
    public String picurl;
    /**
     * The list adapter displays this value, not priceY.
     */
    public float price;
    public float priceY;//原价
    public String reason;
    @SerializedName("short_title")
    public String shortTitle;
    @SerializedName("sitesrc")
    public String siteSrc;
    public String start;
    @SerializedName("taoid")
    public String taoId;
    public String title;
    public String updatime;
    public String url;
}
