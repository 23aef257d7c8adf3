/*
 * Response shape whose result is a list of entries, each holding its own list of Bought
 * categories, so callers index twice.
 */
package jy.DangMaLa.stocklist.bean;

import java.util.ArrayList;
import java.util.List;

public class BoughtDoc {

    public BoughtResult result;

    public static final class BoughtData {
        public List<Bought> data;
    }

    //result是列表，每项里又有一个data列表，所以是二维的
    public static final class BoughtResult extends ArrayList<BoughtData> {
    }

}
