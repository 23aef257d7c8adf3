/*
 * Gson model for a single message in a conversation; "fromuser" identifies the sender, and "AB"
 * maps onto oneToOne.
 */
package jy.DangMaLa.account;

import com.google.gson.annotations.SerializedName;

public class MsgContent {
  public int id;
  @SerializedName("fromuser")
  public int fromUser;
  @SerializedName("username")
  public String userName;
  public int avatar;
  public String content;
  public String itime;
  @SerializedName("AB")
  public String oneToOne;
}
