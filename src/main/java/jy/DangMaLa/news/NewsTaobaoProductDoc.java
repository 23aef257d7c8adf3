/*
 * Gson response shape: result is an array of chunks, each holding a data list of products, and the
 * fragments read only the first chunk.
 */
package jy.DangMaLa.news;

import java.util.ArrayList;
import java.util.List;

public class NewsTaobaoProductDoc {
    public NewsTaobaoProductResult result;
    
    public static final class NewsTaobaoProductResult extends ArrayList<NewsTaobaoProductData> {
        
    }
    
    public static final class NewsTaobaoProductData {
        
        public List<NewsTaobaoProduct> data;
    }
}
