/*
 * Callback that hands an implementer the integer id of a checked class.
 */
package jy.DangMaLa.account;

public interface OnClassCheckListener {
    
    public void onClassChecked(int id);
}
