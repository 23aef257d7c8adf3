/*
 * Immutable event that carries a single integer size.
 */
package jy.DangMaLa.product;

public class ProductSizeEvent {
	private int size;

	public ProductSizeEvent(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}
}
