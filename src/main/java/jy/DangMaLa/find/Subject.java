/*
 * Plain holder with public id, name and pic fields and no behaviour.
 */
package jy.DangMaLa.find;

public class Subject {
    public int id;
    public String name;
    public String pic;
}
