/*
 * Holds no data; subscribers can only tell from its type that a logout happened.
 */
package jy.DangMaLa.account;

public class LogoutEvent {
}
