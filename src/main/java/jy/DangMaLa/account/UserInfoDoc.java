/*
 * Gson shape of a response {"result":[{code,msg,data,reward}]}, where code stays -1 when the JSON
 * omits it.
 */
package jy.DangMaLa.account;

import java.util.ArrayList;

import jy.DangMaLa.Reward;

public class UserInfoDoc {

    public UserInfoResult result;

    public static final class UserInfoResult extends ArrayList<UserInfoData> {

    }

    public static final class UserInfoData {

        public UserInfo data;
        public int code = -1;
        public Reward reward;
        public String msg;
    }
}
