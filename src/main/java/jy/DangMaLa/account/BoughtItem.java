/*
 * Gson-mapped bought class entry. The classname and intro keys fill name and desc, and liked holds
 * Favorite items.
 */
package jy.DangMaLa.account;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BoughtItem {

    public int id;
    @SerializedName ("classname")
    public String name;
    public int classid;
    public int num;
    public String pic;
    @SerializedName ("intro")
    public String desc;
    public List<Favorite> liked;
}
