/*
 * Gson shape of the getProDetail reply: result is an array whose elements hold the product under
 * the key data.
 */
package jy.DangMaLa.product;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProductDetailsDoc {

	public ProductDetailResult result;
	
	public static class ProductDetailResult extends ArrayList<ProductDetailsData> {
	}
	
	public static class ProductDetailsData {
		
		@SerializedName("data")
		public Product product;
	}
}
