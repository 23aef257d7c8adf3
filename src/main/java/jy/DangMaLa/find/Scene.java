/*
 * Gson model of one scene; the JSON key "tagname" fills name.
 */
package jy.DangMaLa.find;

import com.google.gson.annotations.SerializedName;

public class Scene {
    public int id;

    @SerializedName("tagname")
    public String name;
}
