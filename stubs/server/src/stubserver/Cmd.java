package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One command of a request: its handler type, its params and the failure a handler throws.
 * Codes: 0 done, 1 refused (bad or missing param), 2 not logged in, 3 unknown id, 4 unknown command.
 */
public final class Cmd {

    public static final int REFUSED = 1;
    public static final int NOT_LOGGED_IN = 2;
    public static final int NOT_FOUND = 3;
    public static final int UNKNOWN = 4;

    private Cmd() {
    }

    /** Runs one command. Returns the entry's "data" (null: none) and may put "total"/"reward" in entry. */
    public interface Handler {
        Object run(Store s, Params p, Map<String, Object> entry) throws Fail;
    }

    /** A refusal, answered as {"code": code, "msg": msg}. */
    public static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        public final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** The command's "data": every value read as a trimmed string; "null" counts as absent. */
    public static class Params {
        private final Map<String, String> map;

        public Params(Map<String, String> map) {
            this.map = map == null ? new LinkedHashMap<String, String>() : map;
        }

        public Map<String, String> all() {
            return map;
        }

        public String str(String key) {
            String v = map.get(key);
            if (v == null) {
                return "";
            }
            v = v.trim();
            return "null".equals(v) ? "" : v;
        }

        /** The raw value (not trimmed), "" when absent: for text a user wrote. */
        public String text(String key) {
            String v = map.get(key);
            return v == null ? "" : v;
        }

        public boolean has(String key) {
            return !str(key).isEmpty();
        }

        public int integer(String key, int def) throws Fail {
            String v = str(key);
            if (v.isEmpty()) {
                return def;
            }
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new Fail(REFUSED, "参数" + key + "不正确");
            }
        }

        public int required(String key) throws Fail {
            if (!has(key)) {
                throw new Fail(REFUSED, "缺少参数" + key);
            }
            return integer(key, 0);
        }

        /** A comma-separated list of ids; blanks are skipped. */
        public List<Integer> ids(String key) throws Fail {
            List<Integer> out = new ArrayList<>();
            for (String part : str(key).split(",")) {
                part = part.trim();
                if (part.isEmpty()) {
                    continue;
                }
                try {
                    out.add(Integer.parseInt(part));
                } catch (NumberFormatException e) {
                    throw new Fail(REFUSED, "参数" + key + "不正确");
                }
            }
            return out;
        }

        public int page() throws Fail {
            return Math.max(1, integer("page", 1));
        }

        public int pageSize(int def) throws Fail {
            int n = integer("pagesize", def);
            return n <= 0 ? def : Math.min(n, 100);
        }
    }
}
