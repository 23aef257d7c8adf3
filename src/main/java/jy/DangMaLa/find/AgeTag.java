/*
 * Gson model for an age tag, with the label read from JSON "agename"; AgeGridLayout reserves id -1
 * for its "..." expand cell.
 */
package jy.DangMaLa.find;

import com.google.gson.annotations.SerializedName;

public class AgeTag {
    @SerializedName("agename")
    public String age;
    public int id;
}
