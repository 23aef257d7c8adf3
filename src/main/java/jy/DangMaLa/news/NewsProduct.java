/*
 * Data holder for one news product; price arrives both as text (price) and as a float (pricex).
 */
package jy.DangMaLa.news;

import com.google.gson.annotations.SerializedName;

public class NewsProduct {
    public int id;
    public String proid;
    public String title;
    public String site;
    @SerializedName("gourl")
    public String gourl;
    public String price;
    public float pricex;
    public String picurl;
    public String content;
    public String itime;
}
