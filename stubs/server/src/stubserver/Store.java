package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Cmd.Fail;
import stubserver.Cmd.Params;
import stubserver.Data.Agree;
import stubserver.Data.Board;
import stubserver.Data.Buy;
import stubserver.Data.Category;
import stubserver.Data.CategoryGroup;
import stubserver.Data.Comment;
import stubserver.Data.Level;
import stubserver.Data.Product;
import stubserver.Data.Reward;
import stubserver.Data.Tip;
import stubserver.Data.User;

/**
 * The in-memory store behind the commands: loaded from data.json, changed by the commands, read
 * by tests through StubStore. Every public method locks the store, so one command batch or test
 * hook runs at a time.
 */
public class Store {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern IMG = Pattern.compile("<img[^>]*?src=\"([^\"]*)\"");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    private final File file;
    private final Map<String, Cmd.Handler> handlers = new LinkedHashMap<>();
    Data d;

    public Store(File file) throws IOException {
        this.file = file;
        AccountCommands.register(handlers);
        FeedCommands.register(handlers);
        ProductCommands.register(handlers);
        ListCommands.register(handlers);
        MessageCommands.register(handlers);
        LogCommands.register(handlers);
        d = load(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static Data load(String json) {
        Data data = GSON.fromJson(json, Data.class);
        if (data == null) {
            throw new IllegalStateException("stub server: empty data file");
        }
        for (User u : data.users) {
            if (u.usertoken == null || u.usertoken.isEmpty()) {
                u.usertoken = newToken();
            }
        }
        return data;
    }

    // ---------------------------------------------------------------- protocol

    /** Runs a batch: one entry per command, in order. */
    public synchronized List<Map<String, Object>> execute(List<String> names, List<Map<String, String>> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i) == null ? "" : names.get(i);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("commond", name);
            entry.put("code", 0);
            entry.put("msg", "");
            Cmd.Handler h = handlers.get(name);
            try {
                if (h == null) {
                    throw new Fail(Cmd.UNKNOWN, "未知命令: " + name);
                }
                Object data = h.run(this, new Params(params.get(i)), entry);
                if (data != null) {
                    entry.put("data", data);
                }
            } catch (Fail f) {
                entry.put("code", f.code);
                entry.put("msg", f.getMessage());
                entry.remove("data");
                entry.remove("total");
                entry.remove("reward");
            }
            result.add(entry);
        }
        return result;
    }

    /** A token for the upload SDK (getQiniuToken and the upload-token URL). */
    synchronized String newUploadToken() {
        String t = "upload-" + UUID.randomUUID().toString().replace("-", "");
        d.uploadTokens.add(t);
        return t;
    }

    // ---------------------------------------------------------------- test hooks (JDK types only)

    /** The last code sendRegCode sent to this phone, or null. */
    public synchronized String regCode(String phone) {
        for (int i = d.regCodes.size() - 1; i >= 0; i--) {
            if (d.regCodes.get(i).mobile.equals(phone)) {
                return d.regCodes.get(i).code;
            }
        }
        return null;
    }

    /** The usertoken of the user with this phone, or null. */
    public synchronized String token(String phone) {
        User u = userByPhone(phone);
        return u == null ? null : u.usertoken;
    }

    /** The id of the user with this phone, or -1. */
    public synchronized int userId(String phone) {
        User u = userByPhone(phone);
        return u == null ? -1 : u.id;
    }

    /** Adds a user (as reg does, without code or reward) and returns its id. */
    public synchronized int addUser(String phone, String password, String username) {
        User u = new User();
        u.id = nextId(d.users);
        u.phone = phone;
        u.password = password;
        u.username = username == null ? "" : username;
        u.regtime = now();
        u.usertoken = newToken();
        d.users.add(u);
        return u.id;
    }

    /**
     * Merges JSON in data.json's shape: list items replace the item with the same id or are
     * appended; "config", "rewards" and "levels" are replaced when given.
     */
    public synchronized void seed(String json) {
        Data more = load(json);
        com.google.gson.JsonObject given = GSON.fromJson(json, com.google.gson.JsonObject.class);
        try {
            for (Field f : Data.class.getFields()) {
                if (!given.has(f.getName())) {
                    continue;
                }
                Object value = f.get(more);
                if (value instanceof List && !"levels".equals(f.getName())) {
                    merge(castList(f.get(d)), castList(value));
                } else {
                    f.set(d, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts again from the data file (drops every write, code and log). */
    public synchronized void reset() {
        try {
            d = load(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot read " + file, e);
        }
    }

    /** One part of the state as JSON, by its data.json key (e.g. "users", "actionLogs"). */
    public synchronized String dump(String key) {
        try {
            return GSON.toJson(Data.class.getField(key).get(d));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("no part " + key, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(Object o) {
        return (List<Object>) o;
    }

    private static void merge(List<Object> into, List<Object> more) {
        for (Object item : more) {
            Integer id = idOf(item);
            boolean replaced = false;
            if (id != null) {
                for (int i = 0; i < into.size(); i++) {
                    if (id.equals(idOf(into.get(i)))) {
                        into.set(i, item);
                        replaced = true;
                        break;
                    }
                }
            }
            if (!replaced) {
                into.add(item);
            }
        }
    }

    private static Integer idOf(Object item) {
        try {
            return item.getClass().getField("id").getInt(item);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- helpers for the commands

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    static long millis(String time) {
        if (time == null || time.isEmpty()) {
            return 0;
        }
        try {
            return new SimpleDateFormat(time.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    static int nextId(List<?> list) {
        int max = 0;
        for (Object o : list) {
            Integer id = idOf(o);
            if (id != null && id > max) {
                max = id;
            }
        }
        return max + 1;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String csv(List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    /** The items of one page (1-based); an empty list past the end. */
    static <T> List<T> page(List<T> all, int page, int size) {
        int from = (page - 1) * size;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** Puts "total" and returns the page's items. */
    static <T> List<T> paged(Map<String, Object> entry, List<T> all, Params p, int size) throws Fail {
        entry.put("total", all.size());
        return page(all, p.page(), p.pageSize(size));
    }

    static List<String> images(String html) {
        List<String> out = new ArrayList<>();
        Matcher m = IMG.matcher(nz(html));
        while (m.find()) {
            out.add(m.group(1));
        }
        return out;
    }

    static String plain(String html) {
        String s = nz(html).replace("<br />", "\n").replace("<br>", "\n").replace("<split />", "");
        s = TAG.matcher(s).replaceAll("");
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim();
    }

    static boolean contains(String text, String key) {
        return text != null && text.toLowerCase().contains(key.toLowerCase());
    }

    // ---------------------------------------------------------------- lookups

    User user(int id) {
        for (User u : d.users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    User userByPhone(String phone) {
        for (User u : d.users) {
            if (phone != null && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    /** The user the "usertoken" param names; refuses otherwise. */
    User auth(Params p) throws Fail {
        String token = p.str("usertoken");
        if (!token.isEmpty()) {
            for (User u : d.users) {
                if (token.equals(u.usertoken)) {
                    return u;
                }
            }
        }
        throw new Fail(Cmd.NOT_LOGGED_IN, "请先登录");
    }

    /** The user the "userid" param names; refuses otherwise. */
    User userParam(Params p) throws Fail {
        User u = user(p.required("userid"));
        if (u == null) {
            throw new Fail(Cmd.NOT_FOUND, "用户不存在");
        }
        return u;
    }

    Product product(int id) {
        for (Product pr : d.products) {
            if (pr.id == id) {
                return pr;
            }
        }
        return null;
    }

    Product productParam(Params p, String key) throws Fail {
        Product pr = product(p.required(key));
        if (pr == null) {
            throw new Fail(Cmd.NOT_FOUND, "商品不存在");
        }
        return pr;
    }

    Category category(int id) {
        for (CategoryGroup g : d.categoryGroups) {
            for (Category c : g.childclasses) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        return null;
    }

    CategoryGroup groupOf(int classid) {
        for (CategoryGroup g : d.categoryGroups) {
            for (Category c : g.childclasses) {
                if (c.id == classid) {
                    return g;
                }
            }
        }
        return null;
    }

    Board board(int id) {
        for (Board b : d.boards) {
            if (b.id == id) {
                return b;
            }
            for (Board c : b.childtags) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The top-level board of a board id (itself when top-level), or null. */
    Board topBoard(int id) {
        for (Board b : d.boards) {
            if (b.id == id) {
                return b;
            }
            for (Board c : b.childtags) {
                if (c.id == id) {
                    return b;
                }
            }
        }
        return null;
    }

    Tip tip(int id) {
        for (Tip t : d.tips) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    Buy buy(int id) {
        for (Buy b : d.buys) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    Comment comment(int id) {
        for (Comment c : d.comments) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** Checks that a tip, review or comment with this id exists. */
    void requirePost(String type, int id) throws Fail {
        boolean found;
        if ("tip".equals(type)) {
            found = tip(id) != null;
        } else if ("review".equals(type)) {
            Buy b = buy(id);
            found = b != null && b.isgood > 0;
        } else if ("comment".equals(type)) {
            found = comment(id) != null;
        } else {
            throw new Fail(Cmd.REFUSED, "参数type不正确");
        }
        if (!found) {
            throw new Fail(Cmd.NOT_FOUND, "内容不存在");
        }
    }

    List<Integer> agreeUsers(String type, int postid) {
        List<Integer> out = new ArrayList<>();
        for (Agree a : d.agrees) {
            if (a.postid == postid && type.equals(a.type)) {
                out.add(a.userid);
            }
        }
        return out;
    }

    int commentCount(String type, int postid) {
        int n = 0;
        for (Comment c : d.comments) {
            if (c.postid == postid && type.equals(c.type)) {
                n++;
            }
        }
        return n;
    }

    List<Buy> buysOf(User u) {
        List<Buy> out = new ArrayList<>();
        for (Buy b : d.buys) {
            if (b.userid == u.id) {
                out.add(b);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- rewards and users

    /** Pays the reward of an action to the user and returns it as the entry's "reward". */
    Map<String, Object> reward(User u, String action) {
        Reward r = d.rewards.get(action);
        if (r == null) {
            return noReward();
        }
        u.score += r.score;
        u.coin += r.coin;
        return obj("coin", r.coin, "score", r.score, "info", nz(r.info));
    }

    static Map<String, Object> noReward() {
        return obj("coin", 0, "score", 0, "info", "");
    }

    Level level(User u) {
        Level best = null;
        for (Level l : d.levels) {
            if (u.score >= l.score && (best == null || l.score >= best.score)) {
                best = l;
            }
        }
        return best;
    }

    String levelName(User u) {
        Level l = level(u);
        return l == null ? "" : l.name;
    }

    /** UserInfo, counted from the store; the token only for the user's own view. */
    Map<String, Object> userInfo(User u, boolean own) {
        List<Buy> buys = buysOf(u);
        List<Integer> bought = new ArrayList<>();
        int reviews = 0;
        for (Buy b : buys) {
            if (b.proid != 0 && !bought.contains(b.proid)) {
                bought.add(b.proid);
            }
            if (b.isgood > 0) {
                reviews++;
            }
        }
        int tips = 0;
        int views = 0;
        for (Tip t : d.tips) {
            if (t.userid == u.id && t.isshow == 1) {
                tips++;
                views += t.count_view;
            }
        }
        int unread = 0;
        for (Data.Message m : d.messages) {
            if (m.to == u.id && m.read == 0) {
                unread++;
            }
        }
        int[] pkg = ListCommands.packageCounts(this, u);
        int buyClasses = u.buyclass.size();
        int toBuyClasses = u.tobuyclass.size();
        float percent = buyClasses + toBuyClasses == 0 ? 0f
                : Math.round(buyClasses * 1000f / (buyClasses + toBuyClasses)) / 10f;
        Level level = level(u);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("relationship", u.relationship);
        m.put("username", nz(u.username));
        m.put("sex", nz(u.sex));
        m.put("borndate", nz(u.borndate));
        m.put("reg", 0);
        m.put("follower", u.follower);
        m.put("followed", u.followed);
        m.put("level", level == null ? 0 : level.level);
        m.put("levelname", level == null ? "" : level.name);
        m.put("usertoken", own ? u.usertoken : "");
        m.put("state", u.state);
        m.put("changestate", u.changestate);
        m.put("babystate", u.babystate);
        m.put("babysex", u.babysex);
        m.put("bought", csv(bought));
        m.put("liked", csv(u.liked));
        m.put("pkg_buycount", pkg[0]);
        m.put("pkg_allcount", pkg[1]);
        m.put("percent", percent);
        m.put("coin", u.coin);
        m.put("tipcount", tips);
        m.put("likecount", u.liked.size());
        m.put("buycount", buys.size());
        m.put("buyclasscount", buyClasses);
        m.put("viewcount", views);
        m.put("reviewcount", reviews);
        m.put("regtime", nz(u.regtime));
        m.put("score", u.score);
        m.put("avatar", u.avatar);
        m.put("newmsg", own ? unread : 0);
        m.put("buyclass", csv(u.buyclass));
        m.put("tobuyclass", csv(u.tobuyclass));
        m.put("iscreate", u.iscreate);
        m.put("tobuyclasscount", toBuyClasses);
        return m;
    }

    /** Sorts newest first by a "yyyy-MM-dd HH:mm:ss" key, then by id descending. */
    static <T> void newestFirst(List<T> list, final java.util.function.Function<T, String> time,
                                final java.util.function.ToIntFunction<T> id) {
        Collections.sort(list, (a, b) -> {
            int c = nz(time.apply(b)).compareTo(nz(time.apply(a)));
            return c != 0 ? c : Integer.compare(id.applyAsInt(b), id.applyAsInt(a));
        });
    }
}
