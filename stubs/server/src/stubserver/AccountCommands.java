package stubserver;

import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import stubserver.Cmd.Fail;
import stubserver.Cmd.Handler;
import stubserver.Cmd.Params;
import stubserver.Data.RegCode;
import stubserver.Data.User;

/**
 * Accounts: sendRegCode, reg, login, openLogin, getQiniuToken, getUserInfo, getUserInfoById,
 * updateUserInfo, deleteAvatar.
 */
final class AccountCommands {

    private static final Pattern MOBILE = Pattern.compile("1\\d{10}");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Random RANDOM = new Random();

    private AccountCommands() {
    }

    static void register(Map<String, Handler> m) {
        m.put("sendRegCode", AccountCommands::sendRegCode);
        m.put("reg", AccountCommands::reg);
        m.put("login", AccountCommands::login);
        m.put("openLogin", AccountCommands::openLogin);
        m.put("getQiniuToken", (s, p, e) -> s.newUploadToken());
        m.put("getUserInfo", (s, p, e) -> s.userInfo(s.auth(p), true));
        m.put("getUserInfoById", (s, p, e) -> s.userInfo(s.userParam(p), false));
        m.put("updateUserInfo", AccountCommands::updateUserInfo);
        m.put("deleteAvatar", AccountCommands::deleteAvatar);
    }

    /** {mobile}: remembers a fresh code for an unregistered phone; with no SMS gateway, prints it. */
    private static Object sendRegCode(Store s, Params p, Map<String, Object> e) throws Fail {
        String mobile = mobile(p);
        if (s.userByPhone(mobile) != null) {
            throw new Fail(Cmd.REFUSED, "该手机号已注册");
        }
        RegCode rc = new RegCode();
        rc.mobile = mobile;
        rc.code = String.format("%06d", RANDOM.nextInt(1000000));
        rc.time = Store.now();
        s.d.regCodes.add(rc);
        System.out.println("[stub server] sendRegCode " + mobile + " -> " + rc.code);
        return null;
    }

    /** {mobile, password, regcode}: a new user for a phone not yet taken, with the code sent to it. */
    private static Object reg(Store s, Params p, Map<String, Object> e) throws Fail {
        String mobile = mobile(p);
        String password = p.text("password");
        if (!p.has("regcode") || !p.str("regcode").equals(s.regCode(mobile))) {
            throw new Fail(Cmd.REFUSED, "验证码不正确");
        }
        if (s.userByPhone(mobile) != null) {
            throw new Fail(Cmd.REFUSED, "该手机号已注册");
        }
        if (password.length() < 6) {
            throw new Fail(Cmd.REFUSED, "密码至少6位");
        }
        User u = s.user(s.addUser(mobile, password, ""));
        s.d.regCodes.removeIf(rc -> rc.mobile.equals(mobile));
        e.put("reward", s.reward(u, "reg"));
        return s.userInfo(u, true);
    }

    /** {username (the phone), password}. */
    private static Object login(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.userByPhone(p.str("username"));
        if (!p.has("username") || u == null || !p.text("password").equals(u.password)) {
            throw new Fail(Cmd.REFUSED, "手机号或密码错误");
        }
        return s.userInfo(u, true);
    }

    /** {openid, token, exptime, username, headpic, sex, platform}: finds or creates the platform's user. */
    private static Object openLogin(Store s, Params p, Map<String, Object> e) throws Fail {
        String platform = p.str("platform");
        String openid = p.str("openid");
        if (platform.isEmpty() || openid.isEmpty() || !p.has("token")) {
            throw new Fail(Cmd.REFUSED, "授权信息不完整");
        }
        for (User u : s.d.users) {
            if (platform.equals(u.platform) && openid.equals(u.openid)) {
                e.put("reward", Store.noReward());
                return s.userInfo(u, true);
            }
        }
        User u = s.user(s.addUser(null, null, freeName(s, p.str("username"), 0)));
        u.platform = platform;
        u.openid = openid;
        u.headpic = p.str("headpic");
        u.sex = p.str("sex");
        e.put("reward", s.reward(u, "reg"));
        Map<String, Object> info = s.userInfo(u, true);
        info.put("reg", 1);
        return info;
    }

    /** The name itself, or with a number appended when another user has it. */
    private static String freeName(Store s, String name, int selfId) {
        String candidate = name;
        for (int n = 2; taken(s, candidate, selfId); n++) {
            candidate = name + n;
        }
        return candidate;
    }

    private static boolean taken(Store s, String name, int selfId) {
        if (name.isEmpty()) {
            return false;
        }
        for (User u : s.d.users) {
            if (u.id != selfId && name.equals(u.username)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {usertoken, and any of username, relationship, babystate, babysex, borndate, avatar,
     * iscreate}: the first completed profile earns the "info" reward.
     */
    private static Object updateUserInfo(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        String name = p.str("username");
        if (p.all().containsKey("username")) {
            if (name.isEmpty()) {
                throw new Fail(Cmd.REFUSED, "昵称不能为空");
            }
            if (taken(s, name, u.id)) {
                throw new Fail(Cmd.REFUSED, "昵称已被使用");
            }
        }
        int relationship = p.integer("relationship", u.relationship);
        if (relationship < 1) {
            throw new Fail(Cmd.REFUSED, "请选择与宝宝的关系");
        }
        int babystate = p.integer("babystate", u.babystate);
        if (babystate != 0 && babystate != 1) {
            throw new Fail(Cmd.REFUSED, "参数babystate不正确");
        }
        int babysex = p.integer("babysex", u.babysex);
        if (babysex < 0 || babysex > 2) {
            babysex = 2;
        }
        String borndate = p.all().containsKey("borndate") ? p.str("borndate") : u.borndate;
        if (!borndate.isEmpty() && !DATE.matcher(borndate).matches()) {
            throw new Fail(Cmd.REFUSED, "日期格式不正确");
        }
        int iscreate = p.integer("iscreate", u.iscreate);
        int avatar = p.integer("avatar", u.avatar);
        if (!name.isEmpty()) {
            u.username = name;
        }
        u.relationship = relationship;
        u.babystate = babystate;
        u.babysex = babysex;
        u.borndate = borndate;
        u.iscreate = iscreate == 1 ? 1 : u.iscreate;
        u.avatar = avatar;
        if (!u.infoRewarded && !u.username.isEmpty() && !u.borndate.isEmpty()) {
            u.infoRewarded = true;
            e.put("reward", s.reward(u, "info"));
        } else {
            e.put("reward", Store.noReward());
        }
        return s.userInfo(u, true);
    }

    /** {usertoken}: back to the built-in avatar. */
    private static Object deleteAvatar(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        u.avatar = 1;
        return s.userInfo(u, true);
    }

    private static String mobile(Params p) throws Fail {
        String mobile = p.str("mobile");
        if (!MOBILE.matcher(mobile).matches()) {
            throw new Fail(Cmd.REFUSED, "手机号格式不正确");
        }
        return mobile;
    }
}
