/*
 * Gson wrapper for feed posts, shaped as {"result":[{"data":[TopFeed, ...]}]}, a list of groups
 * each holding posts.
 */
package jy.DangMaLa.expense.bean;

import java.util.ArrayList;
import java.util.List;

public class TopFeedDoc {

    public TopFeedResult result;

    public static final class TopFeedResult extends ArrayList<TopFeedData> {

    }

    public static final class TopFeedData {
        public List<TopFeed> data;
    }
}
