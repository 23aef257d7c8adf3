/*
 * Gson wrapper whose JSON shape is {"result":[{"data":[Bbs, ...]}, ...]}: a list of groups, each
 * holding a list of boards.
 */
package jy.DangMaLa.expense.bean;

import java.util.ArrayList;
import java.util.List;

public class BbsDoc {

    public BbsFeedResult result;

    /**
     * A named subclass of ArrayList gives Gson a concrete element type to read from JSON.
     */
    public static final class BbsFeedResult extends ArrayList<BbsData> {

    }

    public static final class BbsData {
        public List<Bbs> data;
    }
}
