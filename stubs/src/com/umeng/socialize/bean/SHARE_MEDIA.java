// Stand-in for the social share/sign-in SDK (com.umeng.socialize): the platforms the app names.
// toString() gives the lowercase platform name that LoginActivity compares against.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA("sina"),
    QQ("qq"),
    WEIXIN("weixin"),
    WEIXIN_CIRCLE("weixin_circle");

    private final String name;

    SHARE_MEDIA(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
