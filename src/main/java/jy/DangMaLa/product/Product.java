/*
 * Holds one product as decoded by Gson from server JSON, with the SerializedName annotations
 * mapping server keys onto these fields.
 */
package jy.DangMaLa.product;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jy.DangMaLa.find.AgeTag;

public class Product {
    public int id;
    public float price;
    public List<AgeTag> ages;
    /**
     * Filled from the server's "classid" key; the nested PriceData maps shopCount and bestPrice in
     * the same way.
     */
    @SerializedName("classid")
    public int tagId;
    @SerializedName("classname")
    public String tagName;
    public List<String> pros;
    @SerializedName("proname")
    public String name;
    
    @SerializedName("brandname")
    public String brand;
    @SerializedName("brandeng")
    public String brandEN;
    @SerializedName("iconpic")
    public String icon;
    @SerializedName("salecount")
    public int saleCount;

    @SerializedName("buycount")
    public int buyCount;
    @SerializedName("tipcount")
    public int tipCount;
    @SerializedName("reviewcount")
    public int reviewCount;
    /**
     * The "models" key is read into a single String, not a list.
     */
    @SerializedName("models")
    public String model;
    public int isfavorite;
    
    public class PriceData {
        @SerializedName("shopCount")
        public int shop;
        @SerializedName("bestPrice")
        public float price;
    }
    
    public PriceData pricedata;
    
    public List<Discount> discounts;

    public List<String> cons; // 缺点
    public List<String> recommends;

    /**
     * NewProductListAdapter treats this as a value out of 100: it shows it as stars after dividing
     * by 20 and adds a "%" sign after it.
     */
    public float score;
    public int lite;
    

}
