/*
 * Named list type of BoughtItem that Gson can target directly.
 */
package jy.DangMaLa.account;

import java.util.ArrayList;

public class BoughtItemList extends ArrayList<BoughtItem> {
}
