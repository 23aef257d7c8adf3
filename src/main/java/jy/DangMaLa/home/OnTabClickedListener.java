/*
 * One-method callback; unlike the main-bar listener, it passes no key.
 */
package jy.DangMaLa.home;

/**
 * Told which tab of a tab strip was picked.
 */
public interface OnTabClickedListener {
    void onTabSelected(int index);
}
