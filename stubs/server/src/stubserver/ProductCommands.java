package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Cmd.Fail;
import stubserver.Cmd.Handler;
import stubserver.Cmd.Params;
import stubserver.Data.AgeTag;
import stubserver.Data.Buy;
import stubserver.Data.Category;
import stubserver.Data.CategoryGroup;
import stubserver.Data.Discount;
import stubserver.Data.Price;
import stubserver.Data.Product;
import stubserver.Data.TaoDiscount;
import stubserver.Data.Tip;
import stubserver.Data.User;

/**
 * Products: getProducts, getProDetail, getPrice, getDiscounts, getDiscountsTaoBao, addLike,
 * removeLike, getLikeList, getLikeListById, addBuy, removeBuy, getBuyList, getBuyListById.
 */
final class ProductCommands {

    private static final int PAGE = 10;

    private ProductCommands() {
    }

    static void register(Map<String, Handler> m) {
        m.put("getProducts", ProductCommands::getProducts);
        m.put("getProDetail", ProductCommands::getProDetail);
        m.put("getPrice", ProductCommands::getPrice);
        m.put("getDiscounts", ProductCommands::getDiscounts);
        m.put("getDiscountsTaoBao", ProductCommands::getDiscountsTaoBao);
        m.put("addLike", (s, p, e) -> like(s, p, true));
        m.put("removeLike", (s, p, e) -> like(s, p, false));
        m.put("getLikeList", (s, p, e) -> likeList(s, s.auth(p)));
        m.put("getLikeListById", (s, p, e) -> likeList(s, s.userParam(p)));
        m.put("addBuy", ProductCommands::addBuy);
        m.put("removeBuy", ProductCommands::removeBuy);
        m.put("getBuyList", (s, p, e) -> buyList(s, s.auth(p), "1".equals(p.str("showClass"))));
        m.put("getBuyListById", (s, p, e) -> buyList(s, s.userParam(p), false));
    }

    // ---------------------------------------------------------------- counts

    static int buyCount(Store s, Product pr) {
        List<Integer> users = new ArrayList<>();
        for (Buy b : s.d.buys) {
            if (b.proid == pr.id && !users.contains(b.userid)) {
                users.add(b.userid);
            }
        }
        return users.size();
    }

    static List<Buy> reviewsOf(Store s, Product pr) {
        List<Buy> out = new ArrayList<>();
        for (Buy b : s.d.buys) {
            if (b.proid == pr.id && b.isgood > 0) {
                out.add(b);
            }
        }
        return out;
    }

    static int tipCount(Store s, Product pr) {
        int n = 0;
        for (Tip t : s.d.tips) {
            if (t.isshow == 1 && about(t, pr)) {
                n++;
            }
        }
        return n;
    }

    /** A post is about a product when it links it, or names it in its title or text (a post written from the product's page carries no link). */
    static boolean about(Tip t, Product pr) {
        return pr != null && (t.proids.contains(pr.id) || Store.contains(t.title, pr.proname)
                || Store.contains(Store.plain(t.txt), pr.proname));
    }

    /** 0-100: the reviews' mean rating, or the file's score while nobody has rated it. */
    static float score(Store s, Product pr) {
        List<Buy> reviews = reviewsOf(s, pr);
        if (reviews.isEmpty()) {
            return pr.score;
        }
        float sum = 0;
        for (Buy b : reviews) {
            sum += b.isgood;
        }
        return Math.round(sum * 200f / reviews.size()) / 10f;
    }

    static List<Price> offers(Store s, Product pr) {
        List<Price> out = new ArrayList<>();
        for (Price pc : s.d.prices) {
            if (pc.proid == pr.id) {
                out.add(pc);
            }
        }
        return out;
    }

    static float bestPrice(Store s, Product pr) {
        float best = 0;
        for (Price pc : offers(s, pr)) {
            if (best == 0 || pc.price < best) {
                best = pc.price;
            }
        }
        return best;
    }

    static int shopCount(Store s, Product pr) {
        List<String> shops = new ArrayList<>();
        for (Price pc : offers(s, pr)) {
            if (!shops.contains(pc.company)) {
                shops.add(pc.company);
            }
        }
        return shops.size();
    }

    static String className(Store s, int classid) {
        Category c = s.category(classid);
        return c == null ? "其他" : c.classname;
    }

    // ---------------------------------------------------------------- shapes

    /** product.Product. */
    static Map<String, Object> product(Store s, Product pr, User viewer) {
        List<Object> ages = new ArrayList<>();
        for (Integer ageId : pr.ages) {
            for (AgeTag a : s.d.ages) {
                if (a.id == ageId) {
                    ages.add(Store.obj("id", a.id, "agename", a.agename));
                }
            }
        }
        List<Object> discounts = new ArrayList<>();
        for (Discount dc : s.d.discounts) {
            if (dc.proid == pr.id) {
                discounts.add(Store.obj("id", dc.id, "title", dc.title, "site", dc.site, "price", dc.price,
                        "content", dc.content, "picurl", dc.picurl, "gourl", dc.gourl));
            }
        }
        float best = bestPrice(s, pr);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", pr.id);
        m.put("price", best);
        m.put("ages", ages);
        m.put("classid", pr.classid);
        m.put("classname", className(s, pr.classid));
        m.put("pros", pr.pros);
        m.put("cons", pr.cons);
        m.put("recommends", pr.recommends);
        m.put("proname", pr.proname);
        m.put("brandname", Store.nz(pr.brandname));
        m.put("brandeng", Store.nz(pr.brandeng));
        m.put("iconpic", Store.nz(pr.iconpic));
        m.put("salecount", offers(s, pr).size());
        m.put("buycount", buyCount(s, pr));
        m.put("tipcount", tipCount(s, pr));
        m.put("reviewcount", reviewsOf(s, pr).size());
        m.put("models", String.join(" ", pr.models));
        m.put("isfavorite", viewer != null && viewer.liked.contains(pr.id) ? 1 : 0);
        m.put("score", score(s, pr));
        m.put("lite", pr.lite);
        m.put("pricedata", Store.obj("shopCount", shopCount(s, pr), "bestPrice", best));
        m.put("discounts", discounts);
        return m;
    }

    /** details.FeedDetailProlistData: a product card under a post. */
    static Map<String, Object> card(Store s, Product pr) {
        return Store.obj("id", pr.id, "brandname", Store.nz(pr.brandname), "infocount", tipCount(s, pr),
                "reviewcount", reviewsOf(s, pr).size(), "proname", pr.proname, "score", score(s, pr),
                "shopCount", shopCount(s, pr), "bestPrice", String.valueOf(bestPrice(s, pr)),
                "iconpic", Store.nz(pr.iconpic), "lite", pr.lite);
    }

    // ---------------------------------------------------------------- catalogue

    /** {classid | searchkey (both may be given), order: buycount|score|price|itime, pagesize, page}. */
    private static Object getProducts(Store s, Params p, Map<String, Object> e) throws Fail {
        final int classid = p.integer("classid", 0);
        final String key = p.str("searchkey");
        if (classid > 0 && s.category(classid) == null) {
            throw new Fail(Cmd.NOT_FOUND, "分类不存在");
        }
        List<Product> found = new ArrayList<>();
        for (Product pr : s.d.products) {
            if (classid > 0 && pr.classid != classid) {
                continue;
            }
            if (!key.isEmpty() && !matches(s, pr, key)) {
                continue;
            }
            found.add(pr);
        }
        String order = p.str("order");
        Comparator<Product> byId = Comparator.comparingInt(pr -> pr.id);
        Comparator<Product> c;
        if ("score".equals(order)) {
            c = Comparator.comparingDouble((Product pr) -> -score(s, pr));
        } else if ("price".equals(order)) {
            c = Comparator.comparingDouble((Product pr) -> bestPrice(s, pr));
        } else if ("itime".equals(order)) {
            c = Comparator.comparing((Product pr) -> Store.nz(pr.itime)).reversed();
        } else {
            c = Comparator.comparingInt((Product pr) -> -buyCount(s, pr));
        }
        Collections.sort(found, c.thenComparing(byId));
        List<Object> out = new ArrayList<>();
        for (Product pr : Store.paged(e, found, p, PAGE)) {
            out.add(product(s, pr, null));
        }
        return out;
    }

    static boolean matches(Store s, Product pr, String key) {
        return Store.contains(pr.proname, key) || Store.contains(pr.brandname, key)
                || Store.contains(pr.brandeng, key) || Store.contains(pr.searchkey, key)
                || Store.contains(className(s, pr.classid), key)
                || Store.contains(Store.nz(pr.brandname) + " " + pr.proname, key);
    }

    /** {id[, usertoken]}. */
    private static Object getProDetail(Store s, Params p, Map<String, Object> e) throws Fail {
        Product pr = s.productParam(p, "id");
        User viewer = p.has("usertoken") ? s.auth(p) : null;
        return product(s, pr, viewer);
    }

    /** {proid | searchkey}: the offers by model, then by seller, cheapest first. */
    private static Object getPrice(Store s, Params p, Map<String, Object> e) throws Fail {
        Product pr = null;
        if (p.has("proid") && p.integer("proid", 0) > 0) {
            pr = s.productParam(p, "proid");
        } else if (p.has("searchkey")) {
            for (Product candidate : s.d.products) {
                if (matches(s, candidate, p.str("searchkey"))) {
                    pr = candidate;
                    break;
                }
            }
            if (pr == null) {
                throw new Fail(Cmd.NOT_FOUND, "没有找到相关商品");
            }
        } else {
            throw new Fail(Cmd.REFUSED, "缺少参数proid");
        }
        List<Price> offers = offers(s, pr);
        Collections.sort(offers, Comparator.comparingDouble((Price pc) -> pc.price).thenComparingInt(pc -> pc.id));
        List<String> models = new ArrayList<>(pr.models);
        if (models.size() <= 1) {
            models = Collections.singletonList("全部");
        }
        List<Object> priceData = new ArrayList<>();
        for (String model : models) {
            Map<String, List<Object>> bySeller = new LinkedHashMap<>();
            for (Price pc : offers) {
                if (!"全部".equals(model) && !pc.model.isEmpty() && !pc.model.equals(model)) {
                    continue;
                }
                List<Object> pros = bySeller.get(pc.company);
                if (pros == null) {
                    pros = new ArrayList<>();
                    bySeller.put(pc.company, pros);
                }
                String unitPrice = pc.unit > 0 ? String.format("%.2f", pc.price / pc.unit) : "";
                pros.add(Store.obj("index", bySeller.size(), "title", pc.title, "unitPrice", unitPrice,
                        "id", String.valueOf(pc.id), "pic", Store.nz(pc.pic), "price", pc.price,
                        "salecount", pc.salecount, "from", pc.company, "gourl", pc.gourl, "unit", pc.unit,
                        "unitName", Store.nz(pc.unitName)));
            }
            List<Object> data = new ArrayList<>();
            for (Map.Entry<String, List<Object>> seller : bySeller.entrySet()) {
                data.add(Store.obj("company", seller.getKey(), "pros", seller.getValue()));
            }
            priceData.add(Store.obj("model", model, "data", data));
        }
        float sum = 0;
        for (Price pc : offers) {
            sum += pc.price;
        }
        String avg = offers.isEmpty() ? "" : String.format("%.2f", sum / offers.size());
        Map<String, Object> proInfo = Store.obj("id", pr.id, "models", String.join(" ", pr.models),
                "proname", pr.proname, "searchkey", Store.nz(pr.searchkey), "brandname", Store.nz(pr.brandname),
                "brandeng", Store.nz(pr.brandeng), "iconpic", Store.nz(pr.iconpic), "buycount", buyCount(s, pr),
                "score", Math.round(score(s, pr)), "avg", avg);
        return Store.obj("proInfo", proInfo, "priceData", priceData);
    }

    /** {itime}: site discounts older than itime ("" = newest), newest first. */
    private static Object getDiscounts(Store s, Params p, Map<String, Object> e) throws Fail {
        String before = p.str("itime");
        List<Discount> found = new ArrayList<>();
        for (Discount dc : s.d.discounts) {
            if (before.isEmpty() || Store.nz(dc.itime).compareTo(before) < 0) {
                found.add(dc);
            }
        }
        Store.newestFirst(found, dc -> dc.itime, dc -> dc.id);
        List<Object> out = new ArrayList<>();
        for (Discount dc : Store.page(found, 1, p.pageSize(PAGE))) {
            out.add(Store.obj("id", dc.id, "proid", String.valueOf(dc.proid), "title", dc.title,
                    "content", dc.content, "picurl", dc.picurl, "price", dc.price, "pricex", dc.pricex,
                    "site", dc.site, "itime", dc.itime, "gourl", dc.gourl));
        }
        e.put("total", found.size());
        return out;
    }

    /** {classid (0 = all), page}: shop coupons, newest first. */
    private static Object getDiscountsTaoBao(Store s, Params p, Map<String, Object> e) throws Fail {
        int classid = p.integer("classid", 0);
        boolean known = classid <= 0;
        for (Data.TaoClass c : s.d.config.taoClasses) {
            known |= c.id == classid;
        }
        if (!known) {
            throw new Fail(Cmd.NOT_FOUND, "分类不存在");
        }
        List<TaoDiscount> found = new ArrayList<>();
        for (TaoDiscount t : s.d.taoDiscounts) {
            if (classid <= 0 || t.classid == classid) {
                found.add(t);
            }
        }
        Store.newestFirst(found, t -> t.updatime, t -> t.id);
        List<Object> out = new ArrayList<>();
        for (TaoDiscount t : Store.paged(e, found, p, PAGE)) {
            out.add(Store.obj("id", t.id, "reason", t.reason, "price", t.price, "priceY", t.priceY,
                    "url", t.url, "title", t.title, "short_title", t.short_title, "start", t.start, "end", t.end,
                    "classid", t.classid, "picurl", t.picurl, "updatime", t.updatime, "taoid", t.taoid,
                    "sitesrc", t.sitesrc));
        }
        return out;
    }

    // ---------------------------------------------------------------- likes

    /** {proid, usertoken}. */
    private static Object like(Store s, Params p, boolean add) throws Fail {
        User u = s.auth(p);
        Product pr = s.productParam(p, "proid");
        Integer id = pr.id;
        if (add) {
            if (u.liked.contains(id)) {
                throw new Fail(Cmd.REFUSED, "已经喜欢过了");
            }
            u.liked.add(id);
        } else if (!u.liked.remove(id)) {
            throw new Fail(Cmd.REFUSED, "还没有喜欢这个商品");
        }
        return null;
    }

    /** stocklist.bean.BuyDoc data: liked products by class; each row's id is the product id. */
    private static Object likeList(Store s, User u) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Integer id : u.liked) {
            Product pr = s.product(id);
            if (pr != null) {
                rows.add(buyInfo(pr.id, pr, pr.classid, "", 0, bestPrice(s, pr), s));
            }
        }
        return byClass(s, rows, new ArrayList<Integer>());
    }

    // ---------------------------------------------------------------- bought records

    /** {proid (0: typed by hand), protitle, totalprice, num, buyfrom, classid, usertoken[, id to edit]}. */
    private static Object addBuy(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        Buy b = null;
        if (p.integer("id", 0) > 0) {
            b = s.buy(p.integer("id", 0));
            if (b == null || b.userid != u.id) {
                throw new Fail(Cmd.NOT_FOUND, "已买记录不存在");
            }
        }
        int proid = p.integer("proid", 0);
        Product pr = proid > 0 ? s.productParam(p, "proid") : null;
        if (pr == null && p.str("protitle").isEmpty() && (b == null || b.proid == 0)) {
            throw new Fail(Cmd.REFUSED, "请填写商品名称");
        }
        int num = p.integer("num", 0);
        if (num < 1) {
            throw new Fail(Cmd.REFUSED, "请填写购买数量");
        }
        float total;
        try {
            total = Float.parseFloat(p.str("totalprice"));
        } catch (NumberFormatException ex) {
            throw new Fail(Cmd.REFUSED, "请填写购买价格");
        }
        if (total < 0) {
            throw new Fail(Cmd.REFUSED, "请填写购买价格");
        }
        if (p.str("buyfrom").isEmpty()) {
            throw new Fail(Cmd.REFUSED, "请选择购买渠道");
        }
        int classid = p.integer("classid", 0);
        if (classid > 0 && s.category(classid) == null) {
            throw new Fail(Cmd.NOT_FOUND, "分类不存在");
        }
        if (classid <= 0) {
            classid = pr != null ? pr.classid : (b != null ? b.classid : 0);
        }
        boolean added = b == null;
        if (added) {
            b = new Buy();
            b.id = Store.nextId(s.d.buys);
            b.userid = u.id;
            b.itime = Store.now();
            s.d.buys.add(b);
        }
        if (pr != null) {
            b.proid = pr.id;
        }
        if (p.has("protitle")) {
            b.protitle = p.str("protitle");
        }
        b.num = num;
        b.totalprice = p.str("totalprice");
        b.buyfrom = p.str("buyfrom");
        b.classid = classid;
        if (classid > 0 && !u.buyclass.contains(classid)) {
            u.buyclass.add(classid);
        }
        u.tobuyclass.remove(Integer.valueOf(classid));
        e.put("reward", added ? s.reward(u, "buy") : Store.noReward());
        return b.id;
    }

    /** {proid, usertoken}: drops the user's records of that product. */
    private static Object removeBuy(Store s, Params p, Map<String, Object> e) throws Fail {
        User u = s.auth(p);
        int proid = p.required("proid");
        boolean removed = s.d.buys.removeIf(b -> b.userid == u.id && b.proid == proid);
        if (!removed) {
            throw new Fail(Cmd.NOT_FOUND, "没有该商品的已买记录");
        }
        return null;
    }

    /** BuyDoc data: the user's records by class; with showClass, also bought classes with no record (id 0). */
    private static Object buyList(Store s, User u, boolean showClass) {
        List<Buy> buys = s.buysOf(u);
        Store.newestFirst(buys, b -> b.itime, b -> b.id);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Buy b : buys) {
            Product pr = s.product(b.proid);
            float price;
            try {
                price = Float.parseFloat(b.totalprice);
            } catch (NumberFormatException ex) {
                price = 0;
            }
            Map<String, Object> row = buyInfo(b.id, pr, b.classid, b.protitle, b.isgood, price, s);
            rows.add(row);
        }
        return byClass(s, rows, showClass ? u.buyclass : new ArrayList<Integer>());
    }

    private static Map<String, Object> buyInfo(int id, Product pr, int classid, String protitle, int isgood,
                                               float price, Store s) {
        return Store.obj("id", id, "score", pr == null ? 0f : score(s, pr),
                "brandname", pr == null ? "" : Store.nz(pr.brandname), "protitle", Store.nz(protitle),
                "isgood", isgood, "buycount", pr == null ? 0 : buyCount(s, pr), "price", price,
                "classid", classid, "proid", pr == null ? 0 : pr.id, "classname", className(s, classid),
                "proname", pr == null ? Store.nz(protitle) : pr.proname, "iconpic", pr == null ? "" : Store.nz(pr.iconpic));
    }

    /** Groups rows by class, in the catalogue's class order ("其他" last); empty classes get an id-0 row. */
    private static List<Object> byClass(Store s, List<Map<String, Object>> rows, List<Integer> emptyClasses) {
        List<Integer> order = new ArrayList<>();
        for (CategoryGroup g : s.d.categoryGroups) {
            for (Category c : g.childclasses) {
                order.add(c.id);
            }
        }
        order.add(0);
        List<Object> out = new ArrayList<>();
        for (Integer classid : order) {
            List<Object> products = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                int rowClass = (Integer) row.get("classid");
                if (rowClass == classid || (classid == 0 && !order.contains(rowClass))) {
                    products.add(row);
                }
            }
            if (products.isEmpty() && emptyClasses.contains(classid)) {
                products.add(buyInfo(0, null, classid, "", 0, 0f, s));
            }
            if (!products.isEmpty()) {
                out.add(Store.obj("classid", classid, "classname", className(s, classid), "products", products));
            }
        }
        return out;
    }
}
