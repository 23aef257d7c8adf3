/*
 * Carries the signed-in UserInfo to EventBus subscribers after a login succeeds.
 */
package jy.DangMaLa.account;

public class LoginStatusEvent {

    private UserInfo userInfo;

    public LoginStatusEvent(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
