/*
 * Holds one category's id and name together with its BoughtItemList.
 */
package jy.DangMaLa.stocklist.bean;

import jy.DangMaLa.account.BoughtItemList;

public class Bought {

    //分类ID
    public int classid;

    //分类名
    public String classname;

    public BoughtItemList subclass;

}
