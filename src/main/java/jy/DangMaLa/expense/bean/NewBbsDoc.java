/*
 * Gson wrapper with the same nested shape as BbsDoc, result as a list of groups each carrying a
 * data list, but holding NewBbs entries.
 */
package jy.DangMaLa.expense.bean;

import java.util.ArrayList;
import java.util.List;

public class NewBbsDoc {

    public NewBbsFeedResult result;

    /**
     * Subclassing ArrayList lets Gson resolve NewBbsData as the element type.
     */
    public static final class NewBbsFeedResult extends ArrayList<NewBbsData> {

    }

    public static final class NewBbsData {
        public List<NewBbs> data;
    }
}
