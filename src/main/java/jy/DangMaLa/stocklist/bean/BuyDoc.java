/*
 * Response shape whose result is a list of entries, each carrying a data list of ProductInfo
 * categories, and each category carries its products.
 */
package jy.DangMaLa.stocklist.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * resulte.data里面包含的两维的信息
 */
public class BuyDoc {

    public BuyResult result;

    public static final class BuyData{
        //data里面是单品的信息，products为各个单品的子项
        public List<ProductInfo> data;
    }

    //result是列表，每项里又有一个data列表，所以是二维的
    public static final class BuyResult extends ArrayList<BuyData> {
    }

}
