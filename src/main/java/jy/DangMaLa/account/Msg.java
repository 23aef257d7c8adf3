/*
 * Gson model for one conversation entry in the message list; the annotations map JSON keys such as
 * "AB" onto the field names.
 */
package jy.DangMaLa.account;

import com.google.gson.annotations.SerializedName;

public class Msg {
    @SerializedName("userid")
    public int userId;
    @SerializedName("username")
    public String userName;
    public int avatar;
    public String content;
    public String itime;
    @SerializedName("lastid")
    public int lastId;
    @SerializedName("AB")
    public String oneToOne;
    public int newMsg;
}
