/*
 * Gson model of a scene group: "tagname" fills name and "childtags" fills the list of Scene
 * children.
 */
package jy.DangMaLa.find;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SceneGroup {
    public int id;

    @SerializedName("tagname")
    public String name;

    @SerializedName("childtags")
    public List<Scene> list;

    public String pic;
}
