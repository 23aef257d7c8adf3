/*
 * Callback that receives a tag's group id, its own id and its title.
 */
package jy.DangMaLa.find;

public interface OnTagSelectedListener {
    public void onTagSelected(int groupId, int id, String title);
}
