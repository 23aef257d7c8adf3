/*
 * Gson model for a message-list response: "result" is an array of entries, each carrying a list of
 * Msg.
 */
package jy.DangMaLa.account;

import java.util.ArrayList;
import java.util.List;

public class MsgListDoc {
    public MsgListResult result;

    public static final class MsgListResult extends ArrayList<MsgListData> {
    }

    public static final class MsgListData {
        public List<Msg> data;
    }
}
