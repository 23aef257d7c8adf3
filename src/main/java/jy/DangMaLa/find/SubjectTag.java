/*
 * Gson model of a tag and its subjects: "classname" fills className and "tagname" fills tagName.
 */
package jy.DangMaLa.find;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubjectTag {

    public int id;

    @SerializedName(value = "classname")
    public String className;

    @SerializedName(value = "tagname")
    public String tagName;

    public List<Subject> subjects;
}
