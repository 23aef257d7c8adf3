package stubserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Cmd.Fail;
import stubserver.Cmd.Handler;
import stubserver.Cmd.Params;
import stubserver.Data.Log;

/** Logs: sendActionLog (share, buy) and sendDeviceLog (BaseActivity.requestSendDeviceLog). */
final class LogCommands {

    private LogCommands() {
    }

    static void register(Map<String, Handler> m) {
        m.put("sendActionLog", LogCommands::sendActionLog);
        m.put("sendDeviceLog", (s, p, e) -> record(s.d.deviceLogs, "sendDeviceLog", p));
    }

    /** {action, userid (0 = nobody logged in), deviceid, data, platform}. */
    private static Object sendActionLog(Store s, Params p, Map<String, Object> e) throws Fail {
        if (!p.has("action")) {
            throw new Fail(Cmd.REFUSED, "缺少参数action");
        }
        int userid = p.integer("userid", 0);
        if (userid > 0 && s.user(userid) == null) {
            throw new Fail(Cmd.NOT_FOUND, "用户不存在");
        }
        return record(s.d.actionLogs, "sendActionLog", p);
    }

    private static Object record(List<Log> into, String command, Params p) {
        Log log = new Log();
        log.time = Store.now();
        log.command = command;
        log.data = new LinkedHashMap<>(p.all());
        into.add(log);
        return null;
    }
}
