// Stand-in for the social share/sign-in SDK (com.umeng.socialize): the single-sign-on handler that
// takes the platform app's activity result.
package com.umeng.socialize.sso;

import android.content.Intent;

public interface UMSsoHandler {

    void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
