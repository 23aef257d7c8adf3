// Stand-in for the social share/sign-in SDK (com.umeng.socialize): the service's config, asked
// for the SSO handler of an activity result. The stand-in runs no SSO, so there is none.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
