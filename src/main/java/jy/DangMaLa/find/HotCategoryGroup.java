/*
 * Gson model of a hot category group; the JSON key "classname" fills name.
 */
package jy.DangMaLa.find;

import com.google.gson.annotations.SerializedName;

public class HotCategoryGroup {
    public int id;

    @SerializedName(value = "classname")
    public String name;

    public String picurl;
}
