// Stand-in for the social share/sign-in SDK (com.umeng.socialize): the error a sign-in reports.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {

    public SocializeException(String message) {
        super(message);
    }
}
