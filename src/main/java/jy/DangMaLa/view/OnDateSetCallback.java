/*
 * Callback delivering a chosen date as separate year, month and day values.
 */
package jy.DangMaLa.view;

public interface OnDateSetCallback {
    public void onDateSet(int year, int month, int day);
}
