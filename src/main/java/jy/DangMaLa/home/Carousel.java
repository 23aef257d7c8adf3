/*
 * Plain data holder for one focus-image entry: image URL, title, type and target data.
 */
package jy.DangMaLa.home;

public class Carousel {
    public int id;
    /** 图片地址 */
    public String picurl;
    /** 标题 */
    public String title;
    /** 焦点图类型 */
    public String type;
    /** 指向数据 */
    public String data;
}
