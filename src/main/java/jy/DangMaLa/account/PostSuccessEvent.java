/*
 * Carries a UserInfo in a private field; the class has no other members.
 */
package jy.DangMaLa.account;

public class PostSuccessEvent {

    private UserInfo userInfo;
}
