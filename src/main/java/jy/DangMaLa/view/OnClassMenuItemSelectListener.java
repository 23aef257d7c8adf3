/*
 * Callback receiving the Category a user picked from a menu.
 */
package jy.DangMaLa.view;

import jy.DangMaLa.find.Category;

public interface OnClassMenuItemSelectListener {
	public void onMenuItemSelected(Category category);
}
