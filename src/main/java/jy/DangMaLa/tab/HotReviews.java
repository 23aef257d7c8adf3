/*
 * Review record deserialized by Gson; annotated fields take their JSON keys, such as proname into
 * productName, and the others use their own names.
 */
package jy.DangMaLa.tab;

import com.google.gson.annotations.SerializedName;

public class HotReviews {
	 public int id;
	  public String say;
	  public int isgood;
	  @SerializedName("proname")
	  public String productName;
	  @SerializedName("proid")
	  public int proId;
	  public String pic;
	  @SerializedName("brandname")
	  public String brandName;
	  @SerializedName("brandeng")
	  public String brandEN;
	  @SerializedName("username")
	  public String username;
}
