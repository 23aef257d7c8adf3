/*
 * Signs the user out by overwriting the stored token, user id and user info with "", -1 and "". It
 * then finishes at once, without showing a layout.
 */
package jy.DangMaLa.account;

import android.os.Bundle;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;

public class LogoutActivity extends BaseActivity {
    public static final int REQUEST_CODE_REGISTER = 221;
    public static final int RESULT_CODE_LOGIN = 222;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Config.saveToken(this, "");
        Config.saveUserId(this, -1);
        Config.saveUserInfo(this, "");
        finish();
    }
}
