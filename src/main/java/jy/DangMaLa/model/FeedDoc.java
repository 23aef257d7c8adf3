/*
 * Wrapper whose result is a list of entries, each holding a data list of Feed items.
 */
package jy.DangMaLa.model;

import java.util.ArrayList;
import java.util.List;

public class FeedDoc {
    public FeedResult result;

    public static final class FeedResult extends ArrayList<FeedData> {

    }

    public static final class FeedData {
        public List<Feed> data;
    }
}
