/*
 * Plain holder of configuration fields read from ConfigDoc entries; TaoClass is a non-static inner
 * id and name pair.
 */
package jy.DangMaLa.product;

import java.util.List;

public class ConfigInfo {
    public List<String> buyfrom;
    public int androidVersion;
    public int packageCount;
    public List<String> searchKey;
    public List<TaoClass> taoClasses;
    public int listCreate;
    public int todayDiscount;

    public class TaoClass {
        public int id;
        public String name;
    }
}
