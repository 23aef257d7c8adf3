/*
 * Nests the package reply: result is a list of PackageData, each wrapping a list of PackageInfo.
 */
package jy.DangMaLa.userinfo;

import java.util.ArrayList;
import java.util.List;

public class PackageDoc {

    public PackageResult result;

    public static final class PackageData {
        public List<PackageInfo> data;
    }

    public static final class PackageResult extends ArrayList<PackageData> {
    }
}
