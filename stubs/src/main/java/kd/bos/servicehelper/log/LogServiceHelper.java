// Stand-in for the kd.bos host platform: writes application operation logs (kept in memory).
package kd.bos.servicehelper.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    private static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

    public static void addLog(AppLogInfo appLogInfo) {
        LOGS.add(appLogInfo);
    }

    // Stand-in internal: the logs written so far, oldest first (a test may clear the list).
    public static List<AppLogInfo> getLogs() {
        return LOGS;
    }
}
