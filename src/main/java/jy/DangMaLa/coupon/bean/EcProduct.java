/*
 * A plain record that Gson fills by matching JSON keys to field names; price is kept as text while
 * pricex is parsed as a float.
 */
package jy.DangMaLa.coupon.bean;

import com.google.gson.annotations.SerializedName;

public class EcProduct {
   public int id;
   public String proid;
   public String title;
   public String content;
   public String picurl;
   public String price;
   public float pricex;
   public String site;
   public String itime;
   @SerializedName("gourl")
   public String gourl;
}
