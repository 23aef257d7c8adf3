/*
 * Gson model for a board entry with id, name from "bbsname" and a picture.
 */
package jy.DangMaLa.expense.bean;

import com.google.gson.annotations.SerializedName;

public class NewBbs {
    public int id;
    @SerializedName("bbsname")
    public String bbsName;
    public String pic;
}
