/*
 * Gson shape of a feed response, where result is a list of FeedData entries, each holding feeds
 * and a total.
 */
package jy.DangMaLa.account;

import java.util.ArrayList;
import java.util.List;

public class FeedDoc {

    public FeedResult result;
    public static final class FeedData {
        public List<Feed> data;
        public int total;
    }
    public static final class FeedResult extends ArrayList<FeedData> {
    }
}
