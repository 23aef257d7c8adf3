/*
 * Wrapper for a response carrying EcProduct items: result is a JSON array whose elements each hold
 * a data list, so items sit at result[i].data.
 */
package jy.DangMaLa.coupon.bean;

import java.util.ArrayList;
import java.util.List;

public class EcProductDoc {
    public NewsProductResult result; 
 
    public static final class NewsProductResult extends ArrayList<NewsProductData> {
    }
    
    public static final class NewsProductData {
        public List<EcProduct> data;
    }

}
