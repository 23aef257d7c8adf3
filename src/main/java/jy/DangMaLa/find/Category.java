/*
 * Gson model for one product category with name from "classname", picture and intro; ishot and
 * istaobao are compared with 1 in CategoryActivity, and isSelect starts false.
 */
package jy.DangMaLa.find;

import com.google.gson.annotations.SerializedName;

public class Category {

    public int id;
    @SerializedName("classname")
    public String name;
    public String pic;
    public String intro;
    public int ishot;
    public int istaobao;
    public Boolean isSelect = false;

}
