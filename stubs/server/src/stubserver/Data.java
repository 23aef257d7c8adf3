package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stub server's whole state, in the shape of stubs/server/data.json (Gson reads the file into
 * it and StubStore.seed merges more of the same shape). Field names are the file's keys.
 */
public class Data {

    public Config config = new Config();
    public List<Level> levels = new ArrayList<>();
    public Map<String, Reward> rewards = new LinkedHashMap<>();
    public List<User> users = new ArrayList<>();
    public List<AgeTag> ages = new ArrayList<>();
    public List<SceneGroup> scenes = new ArrayList<>();
    public List<CategoryGroup> categoryGroups = new ArrayList<>();
    public List<SubjectGroup> subjectGroups = new ArrayList<>();
    public List<Board> boards = new ArrayList<>();
    public List<Product> products = new ArrayList<>();
    public List<Price> prices = new ArrayList<>();
    public List<Discount> discounts = new ArrayList<>();
    public List<TaoDiscount> taoDiscounts = new ArrayList<>();
    public List<Carousel> carousel = new ArrayList<>();
    public List<PackageGroup> packages = new ArrayList<>();
    public List<Tip> tips = new ArrayList<>();
    public List<Buy> buys = new ArrayList<>();
    public List<Comment> comments = new ArrayList<>();
    public List<Agree> agrees = new ArrayList<>();
    public List<Favorite> favorites = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public List<Log> actionLogs = new ArrayList<>();
    public List<Log> deviceLogs = new ArrayList<>();
    public List<RegCode> regCodes = new ArrayList<>();
    public List<String> uploadTokens = new ArrayList<>();

    public static class Config {
        public List<String> buyfrom = new ArrayList<>();
        public int androidVersion;
        public List<String> searchKey = new ArrayList<>();
        public List<TaoClass> taoClasses = new ArrayList<>();
        /** The last tile of the hot categories (id 0 opens the full category screen). */
        public Category moreCategory;
    }

    public static class TaoClass {
        public int id;
        public String name;
    }

    /** A level is reached at its score. */
    public static class Level {
        public int level;
        public String name;
        public int score;
    }

    /** What an action earns; the key in "rewards" names the action. */
    public static class Reward {
        public int score;
        public int coin;
        public String info = "";
    }

    public static class User {
        public int id;
        public String phone;
        public String password;
        public String username = "";
        public String sex = "";
        public String borndate = "";
        public int babystate;
        public int babysex = 2;
        public int relationship = 1;
        public int avatar = 1;
        public int score;
        public int coin;
        public String regtime;
        public String usertoken;
        public int iscreate;
        public int state;
        public int changestate;
        public int follower;
        public int followed;
        public String platform;
        public String openid;
        public String headpic;
        public List<Integer> tobuyclass = new ArrayList<>();
        public List<Integer> buyclass = new ArrayList<>();
        public List<Integer> liked = new ArrayList<>();
        public List<Integer> pkgBought = new ArrayList<>();
        public List<Integer> pkgRemoved = new ArrayList<>();
        public List<Integer> pkgAdded = new ArrayList<>();
        public String packageTxt = "";
        public boolean infoRewarded;
    }

    public static class AgeTag {
        public int id;
        public String agename;
    }

    public static class SceneGroup {
        public int id;
        public String tagname;
        public String pic;
        public List<Scene> childtags = new ArrayList<>();
    }

    public static class Scene {
        public int id;
        public String tagname;
    }

    public static class CategoryGroup {
        public int id;
        public String classname;
        public String intro;
        public List<Category> childclasses = new ArrayList<>();
    }

    public static class Category {
        public int id;
        public String classname;
        public String pic;
        public String intro;
        public int ishot;
        public int istaobao;
    }

    public static class SubjectGroup {
        public int id;
        public String classname;
        public String tagname;
        public List<Subject> subjects = new ArrayList<>();
    }

    public static class Subject {
        public int id;
        public String name;
        public String pic;
    }

    public static class Board {
        public int id;
        public String bbsname;
        public String pic;
        public String color;
        public List<Board> childtags = new ArrayList<>();
    }

    public static class Product {
        public int id;
        public String proname;
        public String brandname;
        public String brandeng;
        public int classid;
        public String iconpic;
        public List<String> models = new ArrayList<>();
        public List<Integer> ages = new ArrayList<>();
        public List<String> pros = new ArrayList<>();
        public List<String> cons = new ArrayList<>();
        public List<String> recommends = new ArrayList<>();
        public float score;
        public int lite;
        public String searchkey;
        public String itime;
    }

    /** One seller's offer of a product (model "" = any model). */
    public static class Price {
        public int id;
        public int proid;
        public String model = "";
        public String company;
        public String title;
        public float price;
        public int unit;
        public String unitName;
        public int salecount;
        public String gourl;
        public String pic;
    }

    /** A site discount (a shop's offer on one product). */
    public static class Discount {
        public int id;
        public int proid;
        public String title;
        public String content;
        public String picurl;
        public String price;
        public float pricex;
        public String site;
        public String itime;
        public String gourl;
    }

    /** A shop coupon of a trade-platform class (ConfigInfo.taoClasses). */
    public static class TaoDiscount {
        public int id;
        public int classid;
        public String title;
        public String short_title;
        public String reason;
        public float price;
        public float priceY;
        public String url;
        public String picurl;
        public String start;
        public String end;
        public String updatime;
        public String taoid;
        public String sitesrc;
    }

    public static class Carousel {
        public int id;
        public String picurl;
        public String title;
        public String type;
        public String data;
    }

    public static class PackageGroup {
        public int id;
        public String classname;
        public String intro;
        public List<PackageItem> childclasses = new ArrayList<>();
    }

    /** isdel 1: not on the list unless a user adds it. */
    public static class PackageItem {
        public int id;
        public String classname;
        public String intro;
        public int isdel;
    }

    /** A post (tip/topic). isshow: 0 in review, 1 shown, 2 draft. exptime: featured on the home feed. */
    public static class Tip {
        public int id;
        public int userid;
        public String title;
        public String txt;
        public int bbsid;
        public int sceneid;
        public int ageid;
        public int subjectid;
        public int classid;
        public List<Integer> proids = new ArrayList<>();
        public int infotype;
        public int srcid;
        public int istop;
        public int isbest;
        public int isshow = 1;
        public String itime;
        public String lastupdate;
        public String exptime;
        public int count_view;
        public int coin;
        public int score;
    }

    /** A bought record; with isgood > 0 it is also a review (its id is the review id). */
    public static class Buy {
        public int id;
        public int userid;
        public int proid;
        public String protitle = "";
        public String totalprice = "0";
        public int num = 1;
        public String buyfrom = "";
        public int classid;
        public String itime;
        public int isgood;
        public String say = "";
        public String reviewtime;
        public String exptime;
        public int count_view;
        public int coin;
        public int score;
    }

    /** A comment on a tip or review; commentid != 0 makes it a reply inside that comment. */
    public static class Comment {
        public int id;
        public String type;
        public int postid;
        public int userid;
        public String txt = "";
        public String pic = "";
        public String itime;
        public int commentid;
        public int replyid;
        public int touserid;
    }

    public static class Agree {
        public int userid;
        public String type;
        public int postid;
    }

    public static class Favorite {
        public int userid;
        public String type;
        public int postid;
        public String itime;
    }

    public static class Message {
        public int id;
        public int from;
        public int to;
        public String content;
        public String itime;
        public int read;
    }

    public static class Log {
        public String time;
        public String command;
        public Map<String, String> data = new LinkedHashMap<>();
    }

    public static class RegCode {
        public String mobile;
        public String code;
        public String time;
    }
}
