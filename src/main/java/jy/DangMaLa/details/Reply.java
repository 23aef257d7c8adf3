/*
 * Reply attached to a comment, filled by Gson; the SerializedName annotations map lowercase JSON
 * keys onto the camel-case fields that appendReply reads for text and links.
 */
package jy.DangMaLa.details;

import com.google.gson.annotations.SerializedName;

public class Reply {
    public int avatar;
    public int id;
    public String itime;
    @SerializedName("touserid")
    public int touserId;
    @SerializedName("tousername")
    public String touserName;
    public String txt;
    @SerializedName("userid")
    public int userId;
    @SerializedName("username")
    public String userName;
}
