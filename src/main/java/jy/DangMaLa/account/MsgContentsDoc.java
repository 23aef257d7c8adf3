/*
 * Gson model for a message-content response: "result" is an array of entries, and each entry holds
 * a code, a msg and a list of MsgContent.
 */
package jy.DangMaLa.account;

import java.util.ArrayList;
import java.util.List;

public class MsgContentsDoc {
    public MsgContentsResult result;

    /**
     * Subclassing ArrayList gives Gson a concrete, non-generic type for the "result" array.
     */
    public static final class MsgContentsResult extends ArrayList<MsgContentsData> {

    }

    public static final class MsgContentsData {
        public int code;
        public String msg;
        public List<MsgContent> data;
    }


}
