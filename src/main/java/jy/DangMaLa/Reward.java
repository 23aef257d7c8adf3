/*
 * Holds coin and score counts with an info text, as public fields.
 */
package jy.DangMaLa;

public class Reward {
	public int coin;
	public int score;
	public String info;
}
