/*
 * Plain data holder for one carousel entry, filled from the parsed response.
 */
package jy.DangMaLa.home.bean;

public class Carousel {

    public int id;
    public String picurl;
    public String title;
    public String type;
    public String data;

}
