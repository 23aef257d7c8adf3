/*
 * Gson model for a group of categories, name from "classname", with its categories from
 * "childclasses"; CategoryActivity adds a synthetic group with id -1 for hot items.
 */
package jy.DangMaLa.find;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoryGroup {
    public int id;
    @SerializedName("classname")
    public String name;
    public String intro;

    @SerializedName("childclasses")
    public List<Category> categoryList;
}
