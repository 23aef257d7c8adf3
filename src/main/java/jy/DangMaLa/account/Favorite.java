/*
 * Gson-mapped liked product with ids, icon picture, brand and product names.
 */
package jy.DangMaLa.account;

public class Favorite {

    public int classid;
    public int id;
    public String iconpic;
    public String brandname;
    public String proname;
}
