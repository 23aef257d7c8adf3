/*
 * Wrapper for a response carrying TaobaoProduct lists, with the same nesting as EcProductDoc:
 * result is an array whose elements each hold a data list.
 */
package jy.DangMaLa.coupon.bean;

import java.util.ArrayList;
import java.util.List;

public class TaobaoProductDoc {
	public NewsTaobaoProductResult result;

	public static final class NewsTaobaoProductResult extends
			ArrayList<NewsTaobaoProductData> {
	}

	public static final class NewsTaobaoProductData {
		public List<TaobaoProduct> data;
	}
}
