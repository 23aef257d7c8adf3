/*
 * Shapes a config response for deserialization: result is a list whose entries each wrap one
 * ConfigInfo.
 */
package jy.DangMaLa.product;

import java.util.ArrayList;

public class ConfigDoc {

    public static final class ConfigResult extends ArrayList<ConfigData> {
    }

    public static final class ConfigData {
        public ConfigInfo data;
    }

    public ConfigResult result;
}
