package jy.DangMaLa.stocklist.bean;

import java.util.List;

//一个分类（如奶瓶、奶粉）及其下的单品
public class ProductInfo {
    //分类ID
    public int classid;
    //分类名
    public String classname;
    //子一项 如：美赞臣Ｓ３０奶粉
    public List<BuyInfo> products;
}
