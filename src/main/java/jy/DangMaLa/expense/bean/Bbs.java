/*
 * Gson model for one board as it arrives in JSON: its id, name (read from "bbsname"), picture and
 * a list of child tags with their own id and name.
 */
package jy.DangMaLa.expense.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Bbs {
    public int id;
    @SerializedName("bbsname")
    public String tagName;
    public String pic;
    public List<Childtag> childtags;

    /**
     * Inner tags reuse the "bbsname" JSON key for their name, like the parent board.
     */
    public class Childtag {
        public int id;
        @SerializedName("bbsname")
        public String tagName;
    }
}
