/*
 * Gson shape of a product-list reply: an array of entries, each holding a product list and a
 * total.
 */
package jy.DangMaLa.product;

import java.util.ArrayList;
import java.util.List;

public class ProductDoc {
	public ProductResult result;

	public static final class ProductResult extends ArrayList<ProductData> {
	}

	public static final class ProductData {
		public List<Product> data;
		public int total;
	}
}
