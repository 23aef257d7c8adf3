/*
 * Empty marker event posted after refreshed user info is saved.
 */
package jy.DangMaLa.userinfo;

public class HosProductEvent {
}
