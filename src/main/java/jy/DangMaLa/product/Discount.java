/*
 * Serializable holder for one discount entry, where Gson maps the serialized keys picurl and gourl
 * to picUrl and goUrl.
 */
package jy.DangMaLa.product;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Discount implements Serializable {
    public int id;
    public String title;
    public String site;
    public String price;
    public String content;

    @SerializedName("picurl")
    public String picUrl;

    @SerializedName("gourl")
    public String goUrl;
}
