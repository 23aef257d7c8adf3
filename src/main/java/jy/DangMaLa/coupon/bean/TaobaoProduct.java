/*
 * A Gson record for one product. Fields without an annotation take their JSON key from the field
 * name, while the annotated ones map keys such as short_title, classid, taoid and sitesrc onto
 * camelCase fields. price and priceY are parsed as floats, and the start, end and updatime times
 * stay as strings.
 */
package jy.DangMaLa.coupon.bean;

import com.google.gson.annotations.SerializedName;

public class TaobaoProduct {
   public int id;
   public String reason;
   public float price;
   public float priceY;
   public String url;
   public String title;
   @SerializedName("short_title")       
   public String shortTitle;
   public String start;
   public String end;
   @SerializedName("classid")    
   public int classId;
   public String picurl;
   public String updatime;
   @SerializedName("taoid")       
   public String taoId;
   @SerializedName("sitesrc")
   public String siteSrc;
}
