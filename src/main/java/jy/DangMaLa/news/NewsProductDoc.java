/*
 * Same shape for news products: result is a list of entries, each carrying a data list of
 * NewsProduct.
 */
package jy.DangMaLa.news;

import java.util.ArrayList;
import java.util.List;

public class NewsProductDoc {

    public NewsProductResult result;

    public static final class NewsProductResult extends ArrayList<NewsProductData> {
    }

    public static final class NewsProductData {
        public List<NewsProduct> data;
    }
}
