package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Cmd.Fail;
import stubserver.Cmd.Handler;
import stubserver.Cmd.Params;
import stubserver.Data.Message;
import stubserver.Data.User;

/**
 * Private messages: getMsgList, getMsgContents, addMsg. A conversation is named "A-B" by its two
 * user ids, the smaller first.
 */
final class MessageCommands {

    private static final int PAGE = 10;

    private MessageCommands() {
    }

    static void register(Map<String, Handler> m) {
        m.put("getMsgList", MessageCommands::getMsgList);
        m.put("getMsgContents", MessageCommands::getMsgContents);
        m.put("addMsg", MessageCommands::addMsg);
    }

    static String ab(int a, int b) {
        return Math.min(a, b) + "-" + Math.max(a, b);
    }

    /** {usertoken, page}: account.Msg per conversation, latest first; newMsg 1 when some are unread. */
    private static Object getMsgList(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        Map<Integer, Message> last = new LinkedHashMap<>();
        Map<Integer, Boolean> unread = new LinkedHashMap<>();
        for (Message m : s.d.messages) {
            if (m.from != u.id && m.to != u.id) {
                continue;
            }
            int other = m.from == u.id ? m.to : m.from;
            Message before = last.get(other);
            if (before == null || m.id > before.id) {
                last.put(other, m);
            }
            if (m.to == u.id && m.read == 0) {
                unread.put(other, true);
            }
        }
        List<Message> latest = new ArrayList<>(last.values());
        Collections.sort(latest, (a, b) -> Integer.compare(b.id, a.id));
        List<Object> out = new ArrayList<>();
        for (Message m : Store.paged(e, latest, p, PAGE)) {
            int otherId = m.from == u.id ? m.to : m.from;
            User other = s.user(otherId);
            out.add(Store.obj("userid", otherId, "username", other == null ? "" : other.username,
                    "avatar", other == null ? 1 : other.avatar, "content", m.content, "itime", m.itime,
                    "lastid", m.id, "AB", ab(u.id, otherId), "newMsg", unread.containsKey(otherId) ? 1 : 0));
        }
        return out;
    }

    /**
     * {usertoken, page, AB}: account.MsgContent[]; page 1 holds the newest messages, each page in
     * time order; reading marks the user's messages read.
     */
    private static Object getMsgContents(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        String[] ids = p.str("AB").split("-");
        int a;
        int b;
        try {
            a = Integer.parseInt(ids[0].trim());
            b = Integer.parseInt(ids.length > 1 ? ids[1].trim() : "");
        } catch (NumberFormatException ex) {
            throw new Fail(Cmd.REFUSED, "参数AB不正确");
        }
        if (u.id != a && u.id != b) {
            throw new Fail(Cmd.REFUSED, "无权查看这个对话");
        }
        int otherId = u.id == a ? b : a;
        if (s.user(otherId) == null) {
            throw new Fail(Cmd.NOT_FOUND, "用户不存在");
        }
        List<Message> talk = new ArrayList<>();
        for (Message m : s.d.messages) {
            if ((m.from == u.id && m.to == otherId) || (m.from == otherId && m.to == u.id)) {
                talk.add(m);
                if (m.to == u.id) {
                    m.read = 1;
                }
            }
        }
        Collections.sort(talk, (x, y) -> Integer.compare(y.id, x.id));
        List<Message> page = Store.paged(e, talk, p, PAGE);
        Collections.reverse(page);
        List<Object> out = new ArrayList<>();
        for (Message m : page) {
            User from = s.user(m.from);
            out.add(Store.obj("id", m.id, "fromuser", m.from, "username", from == null ? "" : from.username,
                    "avatar", from == null ? 1 : from.avatar, "content", m.content, "itime", m.itime,
                    "AB", ab(m.from, m.to)));
        }
        return out;
    }

    /** {usertoken, touser, content}. */
    private static Object addMsg(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        User to = s.user(p.required("touser"));
        if (to == null) {
            throw new Fail(Cmd.NOT_FOUND, "用户不存在");
        }
        if (to.id == u.id) {
            throw new Fail(Cmd.REFUSED, "不能给自己发私信");
        }
        String content = p.text("content").trim();
        if (content.isEmpty()) {
            throw new Fail(Cmd.REFUSED, "请输入内容");
        }
        Message m = new Message();
        m.id = Store.nextId(s.d.messages);
        m.from = u.id;
        m.to = to.id;
        m.content = content;
        m.itime = Store.now();
        s.d.messages.add(m);
        return m.id;
    }
}
