/*
 * One-method callback; implementers get the tab index plus a key string.
 */
package jy.DangMaLa.home;

/**
 * Told which tab of the main bar was picked; key is "" for a tap and "key" when code opens the tab
 * for a search.
 */
public interface OnMainTabClickedListener {
    void onTabSelected(int index, String key);
}
