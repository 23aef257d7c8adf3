package jy.DangMaLa.stocklist.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills these public fields by JSON key; keys absent from the response leave 0, 0.0 or null.
 */
public class BuyInfo {
    //ID
    public int id;
    //评分
    public float score;
    //品牌名
    public String brandname;
    //小标题
    public String protitle;
    public int isgood;
    //购买数量
    public int buycount;
    //价格
    public float price;
    //分类ID
    public int classid;
    //产品id
    @SerializedName("proid")
    public int proid;
    //分类名
    public String classname;
    //产品名
    public String proname;
    //封面图
    public String iconpic;
}
