package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Cmd.Fail;
import stubserver.Cmd.Handler;
import stubserver.Cmd.Params;
import stubserver.Data.Category;
import stubserver.Data.CategoryGroup;
import stubserver.Data.PackageGroup;
import stubserver.Data.PackageItem;
import stubserver.Data.Product;
import stubserver.Data.User;

/**
 * Lists: getToBuyClass, getToBuyClassById, manageClassList (the stage checklist of classes: type 1
 * to buy, type 2 bought), getPackage, getMyPackage, managePackage (the hospital bag),
 * getPackageTxt, setPackageTxt.
 */
final class ListCommands {

    private ListCommands() {
    }

    static void register(Map<String, Handler> m) {
        m.put("getToBuyClass", (s, p, e) -> toBuy(s, s.auth(p)));
        m.put("getToBuyClassById", (s, p, e) -> toBuy(s, s.userParam(p)));
        m.put("manageClassList", ListCommands::manageClassList);
        m.put("getPackage", (s, p, e) -> packages(s, null));
        m.put("getMyPackage", (s, p, e) -> packages(s, s.auth(p)));
        m.put("managePackage", ListCommands::managePackage);
        m.put("getPackageTxt", (s, p, e) -> s.auth(p).packageTxt);
        m.put("setPackageTxt", (s, p, e) -> {
            s.auth(p).packageTxt = p.text("txt");
            return null;
        });
    }

    /** stocklist.bean.BoughtDoc data: the to-buy classes by group, each with the user's liked products in it. */
    private static Object toBuy(Store s, User u) {
        List<Object> out = new ArrayList<>();
        for (CategoryGroup g : s.d.categoryGroups) {
            List<Object> subclass = new ArrayList<>();
            for (Category c : g.childclasses) {
                if (!u.tobuyclass.contains(c.id)) {
                    continue;
                }
                List<Object> liked = new ArrayList<>();
                for (Integer id : u.liked) {
                    Product pr = s.product(id);
                    if (pr != null && pr.classid == c.id) {
                        liked.add(Store.obj("classid", c.id, "id", pr.id, "iconpic", Store.nz(pr.iconpic),
                                "brandname", Store.nz(pr.brandname), "proname", pr.proname));
                    }
                }
                int products = 0;
                for (Product pr : s.d.products) {
                    products += pr.classid == c.id ? 1 : 0;
                }
                subclass.add(Store.obj("id", c.id, "classname", c.classname, "intro", Store.nz(c.intro),
                        "pic", Store.nz(c.pic), "classid", g.id, "num", products, "liked", liked));
            }
            if (!subclass.isEmpty()) {
                out.add(Store.obj("classid", g.id, "classname", g.classname, "subclass", subclass));
            }
        }
        return out;
    }

    /** {classids (csv, may be empty), type 1 (to buy) | 2 (bought), opt add|remove, usertoken}. */
    private static Object manageClassList(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        String type = p.str("type");
        String opt = p.str("opt");
        if (!"1".equals(type) && !"2".equals(type)) {
            throw new Fail(Cmd.REFUSED, "参数type不正确");
        }
        if (!"add".equals(opt) && !"remove".equals(opt)) {
            throw new Fail(Cmd.REFUSED, "参数opt不正确");
        }
        List<Integer> ids = p.ids("classids");
        for (Integer id : ids) {
            if (s.category(id) == null) {
                throw new Fail(Cmd.NOT_FOUND, "分类不存在");
            }
        }
        List<Integer> list = "1".equals(type) ? u.tobuyclass : u.buyclass;
        List<Integer> other = "1".equals(type) ? u.buyclass : u.tobuyclass;
        for (Integer id : ids) {
            if ("add".equals(opt)) {
                if (!list.contains(id)) {
                    list.add(id);
                }
                other.remove(id);
            } else {
                list.remove(id);
            }
        }
        return null;
    }

    static boolean deleted(User u, PackageItem item) {
        if (u == null) {
            return item.isdel == 1;
        }
        return item.isdel == 1 ? !u.pkgAdded.contains(item.id) : u.pkgRemoved.contains(item.id);
    }

    /** {bought, on the list} of the user's hospital bag. */
    static int[] packageCounts(Store s, User u) {
        int bought = 0;
        int all = 0;
        for (PackageGroup g : s.d.packages) {
            for (PackageItem item : g.childclasses) {
                if (!deleted(u, item)) {
                    all++;
                    bought += u.pkgBought.contains(item.id) ? 1 : 0;
                }
            }
        }
        return new int[] {bought, all};
    }

    /** userinfo.PackageDoc data: every item, with the user's isbuy/isdel (the defaults without a user). */
    private static Object packages(Store s, User u) {
        List<Object> out = new ArrayList<>();
        for (PackageGroup g : s.d.packages) {
            List<Object> children = new ArrayList<>();
            for (PackageItem item : g.childclasses) {
                children.add(Store.obj("id", item.id, "classname", item.classname, "intro", Store.nz(item.intro),
                        "isbuy", u != null && u.pkgBought.contains(item.id) ? 1 : 0,
                        "isdel", deleted(u, item) ? 1 : 0, "classid", g.id));
            }
            out.add(Store.obj("id", g.id, "classname", g.classname, "intro", Store.nz(g.intro),
                    "childclasses", children));
        }
        return out;
    }

    /** {id (an item), opt: buy|nobuy|remove|add, usertoken}. */
    private static Object managePackage(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        int id = p.required("id");
        PackageItem item = null;
        for (PackageGroup g : s.d.packages) {
            for (PackageItem candidate : g.childclasses) {
                if (candidate.id == id) {
                    item = candidate;
                }
            }
        }
        if (item == null) {
            throw new Fail(Cmd.NOT_FOUND, "待产包项目不存在");
        }
        Integer key = id;
        String opt = p.str("opt");
        if ("buy".equals(opt) || "nobuy".equals(opt)) {
            if (deleted(u, item)) {
                throw new Fail(Cmd.REFUSED, "该项目不在您的清单中");
            }
            u.pkgBought.remove(key);
            if ("buy".equals(opt)) {
                u.pkgBought.add(key);
            }
        } else if ("remove".equals(opt)) {
            u.pkgAdded.remove(key);
            if (item.isdel == 0 && !u.pkgRemoved.contains(key)) {
                u.pkgRemoved.add(key);
            }
        } else if ("add".equals(opt)) {
            u.pkgRemoved.remove(key);
            if (item.isdel == 1 && !u.pkgAdded.contains(key)) {
                u.pkgAdded.add(key);
            }
        } else {
            throw new Fail(Cmd.REFUSED, "参数opt不正确");
        }
        return null;
    }
}
