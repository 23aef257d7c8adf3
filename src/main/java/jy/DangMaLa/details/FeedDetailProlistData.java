/*
 * One product entry in FeedDetail.prolist, filled by Gson from JSON keys of the same names; score
 * is a float and bestPrice is kept as text.
 */
package jy.DangMaLa.details;

public class FeedDetailProlistData {
    public int id;
    public String brandname;
    public int infocount;
    public int reviewcount;
    public String proname;
    public float score;
    public int shopCount;
    public String bestPrice;
    public String iconpic;//缩略图
    public int lite;//商品是否是白牌
}
