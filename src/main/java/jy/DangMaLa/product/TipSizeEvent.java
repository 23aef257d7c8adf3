/*
 * Immutable event that carries a single integer size.
 */
package jy.DangMaLa.product;

public class TipSizeEvent {
	private int size;

	public TipSizeEvent(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}
}
