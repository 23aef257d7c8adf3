/*
 * A plain holder that pairs a tag's numeric id with the name shown on its label.
 */
package jy.DangMaLa.find;

public class TagItem {
    public int id;
    public String name;

    public TagItem(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
