package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import stubserver.Cmd.Fail;
import stubserver.Cmd.Handler;
import stubserver.Cmd.Params;
import stubserver.Data.AgeTag;
import stubserver.Data.Agree;
import stubserver.Data.Board;
import stubserver.Data.Buy;
import stubserver.Data.Carousel;
import stubserver.Data.Category;
import stubserver.Data.CategoryGroup;
import stubserver.Data.Comment;
import stubserver.Data.Favorite;
import stubserver.Data.PackageGroup;
import stubserver.Data.PackageItem;
import stubserver.Data.Product;
import stubserver.Data.Scene;
import stubserver.Data.SceneGroup;
import stubserver.Data.Subject;
import stubserver.Data.SubjectGroup;
import stubserver.Data.Tip;
import stubserver.Data.User;

/**
 * Feeds: getConfig, getTags, getSubjects, getBBSList, getIndexFocus, getIndexTimeLine,
 * getHotReviews, getReviewDetail, getTipDetail, getReviews, getTips, getMyTips, getMyTopics,
 * getTopics, manageTip, addReview, addAgree, addFavorite, getFavorites, getComments, addComment.
 * A "tip" is a post (also a board topic); a "review" is a bought record that has a rating.
 */
final class FeedCommands {

    private static final int PAGE = 10;
    private static final int HOT_REVIEWS = 5;
    private static final String TIP_COLOR = "f45b6b";
    private static final String REVIEW_COLOR = "1f7900";

    private FeedCommands() {
    }

    static void register(Map<String, Handler> m) {
        m.put("getConfig", FeedCommands::getConfig);
        m.put("getTags", FeedCommands::getTags);
        m.put("getSubjects", FeedCommands::getSubjects);
        m.put("getBBSList", FeedCommands::getBBSList);
        m.put("getIndexFocus", FeedCommands::getIndexFocus);
        m.put("getIndexTimeLine", FeedCommands::getIndexTimeLine);
        m.put("getHotReviews", FeedCommands::getHotReviews);
        m.put("getReviewDetail", FeedCommands::getReviewDetail);
        m.put("getTipDetail", FeedCommands::getTipDetail);
        m.put("getReviews", FeedCommands::getReviews);
        m.put("getTips", FeedCommands::getTips);
        m.put("getMyTips", (s, p, e) -> myTips(s, p, e, false));
        m.put("getMyTopics", (s, p, e) -> myTips(s, p, e, true));
        m.put("getTopics", FeedCommands::getTopics);
        m.put("manageTip", FeedCommands::manageTip);
        m.put("addReview", FeedCommands::addReview);
        m.put("addAgree", FeedCommands::addAgree);
        m.put("addFavorite", FeedCommands::addFavorite);
        m.put("getFavorites", FeedCommands::getFavorites);
        m.put("getComments", FeedCommands::getComments);
        m.put("addComment", FeedCommands::addComment);
    }

    // ---------------------------------------------------------------- start-up lists

    /** product.ConfigInfo. */
    private static Object getConfig(Store s, Params p, Map<String, Object> e) {
        int packageCount = 0;
        for (PackageGroup g : s.d.packages) {
            for (PackageItem item : g.childclasses) {
                if (item.isdel == 0) {
                    packageCount++;
                }
            }
        }
        int listCreate = 0;
        for (User u : s.d.users) {
            listCreate += u.iscreate == 1 ? 1 : 0;
        }
        int todayDiscount = 0;
        String today = Store.today();
        for (Data.Discount dc : s.d.discounts) {
            todayDiscount += Store.nz(dc.itime).startsWith(today) ? 1 : 0;
        }
        return Store.obj("buyfrom", s.d.config.buyfrom, "androidVersion", s.d.config.androidVersion,
                "packageCount", packageCount, "searchKey", s.d.config.searchKey, "taoClasses", s.d.config.taoClasses,
                "listCreate", listCreate, "todayDiscount", todayDiscount);
    }

    /** {"scene": SceneGroup[], "hotcategory": HotCategoryGroup[], "category": CategoryGroup[], "age": AgeTag[]}. */
    private static Object getTags(Store s, Params p, Map<String, Object> e) {
        List<Object> scenes = new ArrayList<>();
        for (SceneGroup g : s.d.scenes) {
            List<Object> children = new ArrayList<>();
            for (Scene sc : g.childtags) {
                children.add(Store.obj("id", sc.id, "tagname", sc.tagname));
            }
            scenes.add(Store.obj("id", g.id, "tagname", g.tagname, "pic", Store.nz(g.pic), "childtags", children));
        }
        List<Object> hot = new ArrayList<>();
        List<Object> groups = new ArrayList<>();
        for (CategoryGroup g : s.d.categoryGroups) {
            List<Object> children = new ArrayList<>();
            for (Category c : g.childclasses) {
                children.add(Store.obj("id", c.id, "classname", c.classname, "pic", Store.nz(c.pic),
                        "intro", Store.nz(c.intro), "ishot", c.ishot, "istaobao", c.istaobao));
                if (c.ishot == 1) {
                    hot.add(Store.obj("id", c.id, "classname", c.classname, "picurl", Store.nz(c.pic)));
                }
            }
            groups.add(Store.obj("id", g.id, "classname", g.classname, "intro", Store.nz(g.intro),
                    "childclasses", children));
        }
        Category more = s.d.config.moreCategory;
        if (more != null) {
            hot.add(Store.obj("id", 0, "classname", more.classname, "picurl", Store.nz(more.pic)));
        }
        List<Object> ages = new ArrayList<>();
        for (AgeTag a : s.d.ages) {
            ages.add(Store.obj("id", a.id, "agename", a.agename));
        }
        return Store.obj("scene", scenes, "hotcategory", hot, "category", groups, "age", ages);
    }

    /** find.SubjectTag[]. */
    private static Object getSubjects(Store s, Params p, Map<String, Object> e) {
        List<Object> out = new ArrayList<>();
        for (SubjectGroup g : s.d.subjectGroups) {
            List<Object> subjects = new ArrayList<>();
            for (Subject sub : g.subjects) {
                subjects.add(Store.obj("id", sub.id, "name", sub.name, "pic", Store.nz(sub.pic)));
            }
            out.add(Store.obj("id", g.id, "classname", g.classname, "tagname", Store.nz(g.tagname),
                    "subjects", subjects));
        }
        return out;
    }

    /** expense.bean.Bbs[] (NewBbs reads the same entries without childtags). */
    private static Object getBBSList(Store s, Params p, Map<String, Object> e) {
        List<Object> out = new ArrayList<>();
        for (Board b : s.d.boards) {
            List<Object> children = new ArrayList<>();
            for (Board c : b.childtags) {
                children.add(Store.obj("id", c.id, "bbsname", c.bbsname));
            }
            out.add(Store.obj("id", b.id, "bbsname", b.bbsname, "pic", Store.nz(b.pic), "childtags", children));
        }
        return out;
    }

    /** home.bean.Carousel[]. */
    private static Object getIndexFocus(Store s, Params p, Map<String, Object> e) {
        List<Object> out = new ArrayList<>();
        for (Carousel c : s.d.carousel) {
            out.add(Store.obj("id", c.id, "picurl", c.picurl, "title", c.title, "type", c.type, "data", c.data));
        }
        return out;
    }

    // ---------------------------------------------------------------- shapes

    private static Map<String, Object> author(Store s, int userid) {
        User u = s.user(userid);
        if (u == null) {
            return Store.obj("username", "", "avatar", 1, "levelname", "", "borndate", "");
        }
        return Store.obj("username", Store.nz(u.username), "avatar", u.avatar, "levelname", s.levelName(u),
                "borndate", Store.nz(u.borndate));
    }

    static String tag(Store s, Tip t) {
        Board b = s.topBoard(t.bbsid);
        if (b != null) {
            return b.bbsname;
        }
        for (SceneGroup g : s.d.scenes) {
            for (Scene sc : g.childtags) {
                if (sc.id == t.sceneid) {
                    return sc.tagname;
                }
            }
        }
        return "经验";
    }

    static String tagColor(Store s, Tip t) {
        Board b = s.topBoard(t.bbsid);
        return b != null && b.color != null ? b.color : TIP_COLOR;
    }

    private static String firstImage(String html) {
        List<String> images = Store.images(html);
        return images.isEmpty() ? "" : images.get(0);
    }

    /** account.Feed of a tip. */
    static Map<String, Object> feed(Store s, Tip t) {
        Map<String, Object> a = author(s, t.userid);
        Product first = t.proids.isEmpty() ? null : s.product(t.proids.get(0));
        return Store.obj("id", t.id, "type", "tip", "title", t.title, "itime", t.itime, "exptime", Store.nz(t.exptime),
                "avatar", a.get("avatar"), "levelname", a.get("levelname"), "brandname", "",
                "say", "", "infotype", t.infotype, "proname", first == null ? "" : first.proname,
                "tag", tag(s, t), "tagcolor", tagColor(s, t), "srcid", t.srcid, "srctxt", Store.nz(t.txt),
                "count_agree", s.agreeUsers("tip", t.id).size(), "count_view", t.count_view,
                "count_comment", s.commentCount("tip", t.id), "pic", firstImage(t.txt), "userid", t.userid,
                "username", a.get("username"), "timestamp", Store.millis(t.itime), "isshow", t.isshow);
    }

    /** account.Feed of a review. */
    static Map<String, Object> feed(Store s, Buy b) {
        Map<String, Object> a = author(s, b.userid);
        Product pr = s.product(b.proid);
        String name = pr == null ? b.protitle : pr.proname;
        String brand = pr == null ? "" : Store.nz(pr.brandname);
        return Store.obj("id", b.id, "type", "review", "title", (brand + " " + name).trim(), "itime", reviewTime(b),
                "exptime", Store.nz(b.exptime), "avatar", a.get("avatar"), "levelname", a.get("levelname"),
                "brandname", brand, "say", Store.plain(b.say), "infotype", 0, "proname", name, "tag", "点评",
                "tagcolor", REVIEW_COLOR, "srcid", 0, "srctxt", "", "count_agree", s.agreeUsers("review", b.id).size(),
                "count_view", b.count_view, "count_comment", s.commentCount("review", b.id),
                "pic", pr == null ? "" : Store.nz(pr.iconpic), "userid", b.userid, "username", a.get("username"),
                "timestamp", Store.millis(reviewTime(b)), "isshow", 1);
    }

    private static String reviewTime(Buy b) {
        return b.reviewtime != null ? b.reviewtime : Store.nz(b.itime);
    }

    /** expense.bean.TopFeed. */
    static Map<String, Object> topFeed(Store s, Tip t) {
        Map<String, Object> a = author(s, t.userid);
        List<String> pics = Store.images(t.txt);
        return Store.obj("id", t.id, "bbsid", t.bbsid, "title", t.title, "tag", tag(s, t), "tagcolor", tagColor(s, t),
                "type", "tip", "infotype", t.infotype, "itime", t.itime, "istop", t.istop, "isbest", t.isbest,
                "isshow", t.isshow, "srcid", t.srcid, "userid", t.userid, "lastupdate", Store.nz(t.lastupdate),
                "coin", t.coin, "username", a.get("username"), "levelname", a.get("levelname"),
                "avatar", a.get("avatar"), "count_comment", s.commentCount("tip", t.id),
                "count_view", t.count_view, "count_agree", s.agreeUsers("tip", t.id).size(),
                "timestamp", Store.millis(t.itime), "piclist", pics.subList(0, Math.min(3, pics.size())),
                "srctxt", Store.nz(t.txt));
    }

    /** tab.HotReviews. */
    static Map<String, Object> hotReview(Store s, Buy b) {
        Product pr = s.product(b.proid);
        return Store.obj("id", b.id, "say", Store.plain(b.say), "isgood", b.isgood,
                "proname", pr == null ? b.protitle : pr.proname, "proid", b.proid,
                "pic", pr == null ? "" : Store.nz(pr.iconpic), "brandname", pr == null ? "" : Store.nz(pr.brandname),
                "brandeng", pr == null ? "" : Store.nz(pr.brandeng), "username", author(s, b.userid).get("username"));
    }

    /** details.Comment of a review (getReviews). */
    private static Map<String, Object> reviewComment(Store s, Buy b) {
        Map<String, Object> a = author(s, b.userid);
        Product pr = s.product(b.proid);
        List<String> pics = Store.images(b.say);
        return Store.obj("id", b.id, "username", a.get("username"), "brandname", pr == null ? "" : Store.nz(pr.brandname),
                "levelname", a.get("levelname"), "count_comment", s.commentCount("review", b.id),
                "itime", reviewTime(b), "txt", Store.plain(b.say), "say", b.say, "count_view", b.count_view,
                "count_agree", s.agreeUsers("review", b.id).size(), "userid", b.userid,
                "agreeids", Store.csv(s.agreeUsers("review", b.id)), "isgood", b.isgood,
                "pic", pics.isEmpty() ? "" : pics.get(0), "proname", pr == null ? b.protitle : pr.proname,
                "avatar", a.get("avatar"), "replies", new ArrayList<Object>(), "pics", pics);
    }

    /** details.Comment of a comment, with its replies (details.Reply) oldest first. */
    private static Map<String, Object> comment(Store s, Comment c) {
        Map<String, Object> a = author(s, c.userid);
        List<Object> replies = new ArrayList<>();
        for (Comment r : s.d.comments) {
            if (r.commentid == c.id) {
                Map<String, Object> ra = author(s, r.userid);
                User to = s.user(r.touserid);
                replies.add(Store.obj("avatar", ra.get("avatar"), "id", r.id, "itime", r.itime,
                        "touserid", to == null ? 0 : to.id, "tousername", to == null ? "" : Store.nz(to.username),
                        "txt", r.txt, "userid", r.userid, "username", ra.get("username")));
            }
        }
        List<String> pics = new ArrayList<>();
        if (!Store.nz(c.pic).isEmpty()) {
            pics.add(c.pic);
        }
        return Store.obj("id", c.id, "username", a.get("username"), "brandname", "", "levelname", a.get("levelname"),
                "count_comment", replies.size(), "itime", c.itime, "txt", c.txt, "say", "", "count_view", 0,
                "count_agree", s.agreeUsers("comment", c.id).size(), "userid", c.userid,
                "agreeids", Store.csv(s.agreeUsers("comment", c.id)), "isgood", 0, "pic", Store.nz(c.pic),
                "proname", "", "avatar", a.get("avatar"), "replies", replies, "pics", pics);
    }

    /** details.FeedDetail; the author's counts come with it. */
    private static Map<String, Object> detail(Store s, String type, int id, String title, String time,
                                              int userid, int views, int coin, int score) {
        User author = s.user(userid);
        Map<String, Object> info = author == null ? null : s.userInfo(author, false);
        List<Object> agreeList = new ArrayList<>();
        List<Integer> agreed = s.agreeUsers(type, id);
        for (int i = agreed.size() - 1; i >= 0; i--) {
            User u = s.user(agreed.get(i));
            if (u != null) {
                agreeList.add(Store.obj("id", u.id, "username", u.username, "avatar", u.avatar));
            }
        }
        return Store.obj("id", id, "type", type, "title", title, "itime", time, "timestamp", Store.millis(time),
                "userid", userid, "username", author == null ? "" : author.username,
                "avatar", author == null ? 1 : author.avatar, "levelname", author == null ? "" : s.levelName(author),
                "borndate", author == null ? "" : Store.nz(author.borndate),
                "buycount", info == null ? 0 : info.get("buycount"),
                "reviewcount", info == null ? 0 : info.get("reviewcount"),
                "tipcount", info == null ? 0 : info.get("tipcount"),
                "count_view", views, "count_agree", agreed.size(), "count_comment", s.commentCount(type, id),
                "coin", coin, "score", score, "agreelist", agreeList);
    }

    // ---------------------------------------------------------------- home, details

    /** {itime (cursor: featured before it, "" = newest), exptime}: the featured tips and reviews. */
    private static Object getIndexTimeLine(Store s, Params p, Map<String, Object> e) throws Fail {
        String before = p.str("itime");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Tip t : s.d.tips) {
            if (t.isshow == 1 && !Store.nz(t.exptime).isEmpty()) {
                found.add(feed(s, t));
            }
        }
        for (Buy b : s.d.buys) {
            if (b.isgood > 0 && !Store.nz(b.exptime).isEmpty()) {
                found.add(feed(s, b));
            }
        }
        List<Map<String, Object>> older = new ArrayList<>();
        for (Map<String, Object> f : found) {
            if (before.isEmpty() || ((String) f.get("exptime")).compareTo(before) < 0) {
                older.add(f);
            }
        }
        Collections.sort(older, (a, b) -> ((String) b.get("exptime")).compareTo((String) a.get("exptime")));
        e.put("total", older.size());
        return Store.page(older, 1, p.pageSize(PAGE));
    }

    /** {}: the most agreed, then most viewed reviews. */
    private static Object getHotReviews(Store s, Params p, Map<String, Object> e) {
        List<Buy> reviews = new ArrayList<>();
        for (Buy b : s.d.buys) {
            if (b.isgood > 0) {
                reviews.add(b);
            }
        }
        Collections.sort(reviews, Comparator.comparingInt((Buy b) -> -s.agreeUsers("review", b.id).size())
                .thenComparingInt(b -> -b.count_view).thenComparing((Buy b) -> reviewTime(b), Comparator.reverseOrder()));
        List<Object> out = new ArrayList<>();
        for (Buy b : reviews.subList(0, Math.min(HOT_REVIEWS, reviews.size()))) {
            out.add(hotReview(s, b));
        }
        return out;
    }

    /** {id}: a bought record, rated or not (a view is counted). */
    private static Object getReviewDetail(Store s, Params p, Map<String, Object> e) throws Fail {
        Buy b = s.buy(p.required("id"));
        if (b == null) {
            throw new Fail(Cmd.NOT_FOUND, "点评不存在");
        }
        b.count_view++;
        Product pr = s.product(b.proid);
        String name = pr == null ? b.protitle : pr.proname;
        Map<String, Object> m = detail(s, "review", b.id, name, reviewTime(b), b.userid, b.count_view, b.coin, b.score);
        List<Object> prolist = new ArrayList<>();
        if (pr != null) {
            prolist.add(ProductCommands.card(s, pr));
        }
        m.put("txt", "");
        m.put("say", b.say);
        m.put("isgood", b.isgood);
        m.put("proid", b.proid);
        m.put("proname", name);
        m.put("protitle", b.protitle);
        m.put("brandname", pr == null ? "" : Store.nz(pr.brandname));
        m.put("pic", pr == null ? "" : Store.nz(pr.iconpic));
        m.put("num", b.num);
        m.put("totalprice", b.totalprice);
        m.put("buyfrom", b.buyfrom);
        m.put("infotype", 0);
        m.put("prolist", prolist);
        return m;
    }

    /** {id}: a post (a view is counted). */
    private static Object getTipDetail(Store s, Params p, Map<String, Object> e) throws Fail {
        Tip t = s.tip(p.required("id"));
        if (t == null) {
            throw new Fail(Cmd.NOT_FOUND, "内容不存在");
        }
        t.count_view++;
        Map<String, Object> m = detail(s, "tip", t.id, t.title, t.itime, t.userid, t.count_view, t.coin, t.score);
        List<Object> prolist = new ArrayList<>();
        for (Integer id : t.proids) {
            Product pr = s.product(id);
            if (pr != null) {
                prolist.add(ProductCommands.card(s, pr));
            }
        }
        m.put("txt", Store.nz(t.txt));
        m.put("say", "");
        m.put("isgood", 0);
        m.put("infotype", t.infotype);
        m.put("pic", firstImage(t.txt));
        m.put("proid", 0);
        m.put("proname", "");
        m.put("protitle", "");
        m.put("brandname", "");
        m.put("num", 0);
        m.put("totalprice", "");
        m.put("buyfrom", "");
        m.put("prolist", prolist);
        return m;
    }

    /** {proid, type (0 = all, 1-5 = that rating), pagesize, page}: newest first. */
    private static Object getReviews(Store s, Params p, Map<String, Object> e) throws Fail {
        Product pr = s.productParam(p, "proid");
        int type = p.integer("type", 0);
        List<Buy> found = new ArrayList<>();
        for (Buy b : ProductCommands.reviewsOf(s, pr)) {
            if (type <= 0 || b.isgood == type) {
                found.add(b);
            }
        }
        Store.newestFirst(found, FeedCommands::reviewTime, b -> b.id);
        List<Object> out = new ArrayList<>();
        for (Buy b : Store.paged(e, found, p, PAGE)) {
            out.add(reviewComment(s, b));
        }
        return out;
    }

    // ---------------------------------------------------------------- posts

    /**
     * {page, and any of: proid, classid (the product class, or a subject group), subjectid,
     * tagid (a scene or scene group), ageid, userid, searchkey}: shown posts, newest first.
     */
    private static Object getTips(Store s, Params p, Map<String, Object> e) throws Fail {
        int proid = p.integer("proid", 0);
        int classid = p.integer("classid", 0);
        int subjectid = p.integer("subjectid", 0);
        int tagid = p.integer("tagid", 0);
        int ageid = p.integer("ageid", 0);
        int userid = p.integer("userid", 0);
        String key = p.str("searchkey");
        boolean known = (proid <= 0 || s.product(proid) != null)
                && (classid <= 0 || s.category(classid) != null || subjectGroup(s, classid) != null)
                && (subjectid <= 0 || subject(s, subjectid) != null)
                && (tagid <= 0 || scene(s, tagid))
                && (ageid <= 0 || age(s, ageid))
                && (userid <= 0 || s.user(userid) != null);
        if (!known) {
            throw new Fail(Cmd.NOT_FOUND, "没有找到相关内容");
        }
        List<Tip> found = new ArrayList<>();
        for (Tip t : s.d.tips) {
            if (t.isshow != 1
                    || (proid > 0 && !t.proids.contains(proid) && !ProductCommands.about(t, s.product(proid)))
                    || (classid > 0 && !inClass(s, t, classid))
                    || (subjectid > 0 && t.subjectid != subjectid)
                    || (tagid > 0 && !inScene(s, t, tagid))
                    || (ageid > 0 && t.ageid != ageid)
                    || (userid > 0 && t.userid != userid)
                    || (!key.isEmpty() && !mentions(s, t, key))) {
                continue;
            }
            found.add(t);
        }
        Store.newestFirst(found, t -> t.itime, t -> t.id);
        List<Object> out = new ArrayList<>();
        for (Tip t : Store.paged(e, found, p, PAGE)) {
            out.add(feed(s, t));
        }
        return out;
    }

    private static SubjectGroup subjectGroup(Store s, int id) {
        for (SubjectGroup g : s.d.subjectGroups) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    private static Subject subject(Store s, int id) {
        for (SubjectGroup g : s.d.subjectGroups) {
            for (Subject sub : g.subjects) {
                if (sub.id == id) {
                    return sub;
                }
            }
        }
        return null;
    }

    private static boolean scene(Store s, int id) {
        for (SceneGroup g : s.d.scenes) {
            if (g.id == id) {
                return true;
            }
            for (Scene sc : g.childtags) {
                if (sc.id == id) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean age(Store s, int id) {
        for (AgeTag a : s.d.ages) {
            if (a.id == id) {
                return true;
            }
        }
        return false;
    }

    private static boolean inClass(Store s, Tip t, int classid) {
        if (t.classid == classid) {
            return true;
        }
        for (SubjectGroup g : s.d.subjectGroups) {
            for (Subject sub : g.subjects) {
                if (g.id == classid && sub.id == t.subjectid) {
                    return true;
                }
            }
        }
        for (Integer id : t.proids) {
            Product pr = s.product(id);
            if (pr != null && pr.classid == classid) {
                return true;
            }
        }
        return false;
    }

    private static boolean inScene(Store s, Tip t, int tagid) {
        if (t.sceneid == tagid) {
            return true;
        }
        for (SceneGroup g : s.d.scenes) {
            for (Scene sc : g.childtags) {
                if (g.id == tagid && sc.id == t.sceneid) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean mentions(Store s, Tip t, String key) {
        if (Store.contains(t.title, key) || Store.contains(Store.plain(t.txt), key)
                || Store.contains(ProductCommands.className(s, t.classid), key)) {
            return true;
        }
        for (Integer id : t.proids) {
            Product pr = s.product(id);
            if (pr != null && ProductCommands.matches(s, pr, key)) {
                return true;
            }
        }
        return false;
    }

    /** {page, usertoken}: the user's own posts, drafts too; as Feed (getMyTips) or TopFeed (getMyTopics). */
    private static Object myTips(Store s, Params p, Map<String, Object> e, boolean topics) throws Fail {
        User u = s.auth(p);
        List<Tip> found = new ArrayList<>();
        for (Tip t : s.d.tips) {
            if (t.userid == u.id) {
                found.add(t);
            }
        }
        Store.newestFirst(found, t -> t.itime, t -> t.id);
        List<Object> out = new ArrayList<>();
        for (Tip t : Store.paged(e, found, p, PAGE)) {
            out.add(topics ? topFeed(s, t) : feed(s, t));
        }
        return out;
    }

    /** {bbsid (0 = every board), order: lastupdate|itime, page}: shown posts, pinned ones first. */
    private static Object getTopics(Store s, Params p, Map<String, Object> e) throws Fail {
        int bbsid = p.integer("bbsid", 0);
        if (bbsid > 0 && s.board(bbsid) == null) {
            throw new Fail(Cmd.NOT_FOUND, "话题不存在");
        }
        final boolean byUpdate = !"itime".equals(p.str("order"));
        List<Tip> found = new ArrayList<>();
        for (Tip t : s.d.tips) {
            Board top = s.topBoard(t.bbsid);
            if (t.isshow == 1 && (bbsid == 0 || t.bbsid == bbsid || (top != null && top.id == bbsid))) {
                found.add(t);
            }
        }
        Collections.sort(found, Comparator.comparingInt((Tip t) -> -t.istop)
                .thenComparing((Tip t) -> Store.nz(byUpdate ? t.lastupdate : t.itime), Comparator.reverseOrder())
                .thenComparingInt(t -> -t.id));
        List<Object> out = new ArrayList<>();
        for (Tip t : Store.paged(e, found, p, PAGE)) {
            out.add(topFeed(s, t));
        }
        return out;
    }

    /**
     * {title, txt, action: add (publish) | save (draft), id ("" = new), bbsid, proids, type
     * (infotype), srcid, tagid, ageid, usertoken}: the first publication earns the "tip" reward.
     */
    private static Object manageTip(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        String action = p.str("action");
        if (!"add".equals(action) && !"save".equals(action)) {
            throw new Fail(Cmd.REFUSED, "参数action不正确");
        }
        Tip t = null;
        if (p.integer("id", 0) > 0) {
            t = s.tip(p.integer("id", 0));
            if (t == null) {
                throw new Fail(Cmd.NOT_FOUND, "内容不存在");
            }
            if (t.userid != u.id) {
                throw new Fail(Cmd.REFUSED, "不能修改别人的内容");
            }
        }
        if (p.str("title").isEmpty()) {
            throw new Fail(Cmd.REFUSED, "标题不能为空");
        }
        if ("add".equals(action) && Store.plain(p.text("txt")).isEmpty() && Store.images(p.text("txt")).isEmpty()) {
            throw new Fail(Cmd.REFUSED, "内容不能为空");
        }
        int bbsid = p.integer("bbsid", 0);
        if (bbsid > 0 && s.board(bbsid) == null) {
            throw new Fail(Cmd.NOT_FOUND, "话题不存在");
        }
        List<Integer> proids = p.ids("proids");
        for (Integer id : proids) {
            if (s.product(id) == null) {
                throw new Fail(Cmd.NOT_FOUND, "商品不存在");
            }
        }
        boolean wasShown = t != null && t.isshow == 1;
        if (t == null) {
            t = new Tip();
            t.id = Store.nextId(s.d.tips);
            t.userid = u.id;
            t.itime = Store.now();
            s.d.tips.add(t);
        }
        t.title = p.str("title");
        t.txt = p.text("txt");
        t.bbsid = bbsid;
        t.proids = proids;
        t.infotype = p.integer("type", t.infotype);
        t.srcid = p.integer("srcid", t.srcid);
        t.sceneid = p.integer("tagid", t.sceneid);
        t.ageid = p.integer("ageid", t.ageid);
        t.isshow = "add".equals(action) ? 1 : 2;
        t.lastupdate = Store.now();
        if ("add".equals(action) && !wasShown) {
            t.itime = t.lastupdate;
        }
        if ("add".equals(action) && t.coin == 0 && t.score == 0) {
            Map<String, Object> reward = s.reward(u, "tip");
            t.coin = (Integer) reward.get("coin");
            t.score = (Integer) reward.get("score");
            e.put("reward", reward);
        } else {
            e.put("reward", Store.noReward());
        }
        return t.id;
    }

    /** {id (the bought record), isgood 1-5, say, usertoken}: the first rating earns the "review" reward. */
    private static Object addReview(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        Buy b = s.buy(p.required("id"));
        if (b == null || b.userid != u.id) {
            throw new Fail(Cmd.NOT_FOUND, "已买记录不存在");
        }
        int isgood = p.integer("isgood", 0);
        if (isgood < 1 || isgood > 5) {
            throw new Fail(Cmd.REFUSED, "请给商品打分");
        }
        if (Store.plain(p.text("say")).isEmpty() && Store.images(p.text("say")).isEmpty()) {
            throw new Fail(Cmd.REFUSED, "请填写点评内容");
        }
        boolean first = b.isgood == 0;
        b.isgood = isgood;
        b.say = p.text("say");
        if (first) {
            b.reviewtime = Store.now();
            Map<String, Object> reward = s.reward(u, "review");
            b.coin = (Integer) reward.get("coin");
            b.score = (Integer) reward.get("score");
            e.put("reward", reward);
        } else {
            e.put("reward", Store.noReward());
        }
        return b.id;
    }

    /** {postid, type: tip|review|comment, usertoken}: once per user. */
    private static Object addAgree(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        String type = p.str("type");
        int postid = p.required("postid");
        s.requirePost(type, postid);
        if (s.agreeUsers(type, postid).contains(u.id)) {
            throw new Fail(Cmd.REFUSED, "您已经赞过了");
        }
        Agree a = new Agree();
        a.userid = u.id;
        a.type = type;
        a.postid = postid;
        s.d.agrees.add(a);
        e.put("reward", s.reward(u, "agree"));
        return null;
    }

    /** {postid, type: tip|review, usertoken}: once per user. */
    private static Object addFavorite(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        String type = p.str("type");
        int postid = p.required("postid");
        if (!"tip".equals(type) && !"review".equals(type)) {
            throw new Fail(Cmd.REFUSED, "参数type不正确");
        }
        s.requirePost(type, postid);
        for (Favorite f : s.d.favorites) {
            if (f.userid == u.id && f.postid == postid && type.equals(f.type)) {
                throw new Fail(Cmd.REFUSED, "您已经收藏过了");
            }
        }
        Favorite f = new Favorite();
        f.userid = u.id;
        f.type = type;
        f.postid = postid;
        f.itime = Store.now();
        s.d.favorites.add(f);
        return null;
    }

    /** {type: tip (Feed[]) | review (HotReviews[]), usertoken}: newest favourite first. */
    private static Object getFavorites(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        String type = p.str("type");
        if (!"tip".equals(type) && !"review".equals(type)) {
            throw new Fail(Cmd.REFUSED, "参数type不正确");
        }
        List<Favorite> mine = new ArrayList<>();
        for (Favorite f : s.d.favorites) {
            if (f.userid == u.id && type.equals(f.type)) {
                mine.add(f);
            }
        }
        Collections.reverse(mine);
        List<Object> out = new ArrayList<>();
        for (Favorite f : mine) {
            if ("tip".equals(type)) {
                Tip t = s.tip(f.postid);
                if (t != null) {
                    out.add(feed(s, t));
                }
            } else {
                Buy b = s.buy(f.postid);
                if (b != null && b.isgood > 0) {
                    out.add(hotReview(s, b));
                }
            }
        }
        e.put("total", out.size());
        return out;
    }

    /** {id, type: tip|review, page}: comments newest first, each with its replies. */
    private static Object getComments(Store s, Params p, Map<String, Object> e) throws Fail {
        String type = p.str("type");
        int id = p.required("id");
        if ("comment".equals(type)) {
            throw new Fail(Cmd.REFUSED, "参数type不正确");
        }
        s.requirePost(type, id);
        List<Comment> found = new ArrayList<>();
        for (Comment c : s.d.comments) {
            if (c.postid == id && type.equals(c.type) && c.commentid == 0) {
                found.add(c);
            }
        }
        Store.newestFirst(found, c -> c.itime, c -> c.id);
        List<Object> out = new ArrayList<>();
        for (Comment c : Store.paged(e, found, p, PAGE)) {
            out.add(comment(s, c));
        }
        return out;
    }

    /**
     * {postid, type: tip|review, txt, pic, commentid (0: a new comment; else a reply in it),
     * replyid (the reply answered, 0: the comment), usertoken}.
     */
    private static Object addComment(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        String type = p.str("type");
        int postid = p.required("postid");
        if ("comment".equals(type)) {
            throw new Fail(Cmd.REFUSED, "参数type不正确");
        }
        s.requirePost(type, postid);
        String txt = p.text("txt").trim();
        String pic = p.str("pic");
        if (txt.isEmpty() && pic.isEmpty()) {
            throw new Fail(Cmd.REFUSED, "请输入回复内容");
        }
        int commentid = p.integer("commentid", 0);
        int replyid = p.integer("replyid", 0);
        int touser = 0;
        if (commentid > 0) {
            Comment parent = s.comment(commentid);
            if (parent == null || parent.commentid != 0 || parent.postid != postid || !type.equals(parent.type)) {
                throw new Fail(Cmd.NOT_FOUND, "评论不存在");
            }
            if (replyid > 0) {
                Comment answered = s.comment(replyid);
                if (answered == null || answered.commentid != commentid) {
                    throw new Fail(Cmd.NOT_FOUND, "回复不存在");
                }
                touser = answered.userid;
            }
        } else if (replyid > 0) {
            throw new Fail(Cmd.REFUSED, "缺少参数commentid");
        }
        Comment c = new Comment();
        c.id = Store.nextId(s.d.comments);
        c.type = type;
        c.postid = postid;
        c.userid = u.id;
        c.txt = txt;
        c.pic = pic;
        c.itime = Store.now();
        c.commentid = commentid;
        c.replyid = replyid;
        c.touserid = touser;
        s.d.comments.add(c);
        if ("tip".equals(type)) {
            s.tip(postid).lastupdate = c.itime;
        }
        e.put("reward", s.reward(u, "comment"));
        return c.id;
    }
}
