// Stand-in for the social share/sign-in SDK (com.umeng.socialize): the share record handed to
// SnsPostListener.onComplete. The app only passes it through.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
