// Stand-in for the kd.bos host platform: writes application operation logs.
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    public static void addLog(AppLogInfo appLogInfo) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }
}
