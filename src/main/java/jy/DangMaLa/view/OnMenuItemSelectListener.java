/*
 * Callback receiving a tapped row's index; DropDownMenu passes zero-based positions.
 */
package jy.DangMaLa.view;

public interface OnMenuItemSelectListener {
	public void onMenuItemSelected(int position);
}
