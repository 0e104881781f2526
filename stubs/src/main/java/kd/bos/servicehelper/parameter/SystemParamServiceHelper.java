// Stand-in for the kd.bos host platform: saves application parameters (kept in memory) and reads them back.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.StandInDatabase;

public class SystemParamServiceHelper {

    static {
        StandInDatabase.addResetListener(SystemParamServiceHelper::reset);
    }

    // "appId|orgId" -> the parameters saved for that app under that org
    private static final Map<String, Map<String, Object>> PARAMETERS = new ConcurrentHashMap<>();

    // Adds the parameters to those saved before for the app under the org (a name saved again is replaced).
    public static void saveAppParameter(String appId, long orgId, long actBookId, String extParam,
            Map<String, Object> paramMap) {
        PARAMETERS.computeIfAbsent(appId + "|" + orgId, key -> new ConcurrentHashMap<>()).putAll(paramMap);
    }

    // Stand-in internal: a copy of the parameters saved for the app under the org (empty when none).
    public static Map<String, Object> loadAppParameter(String appId, long orgId) {
        Map<String, Object> saved = PARAMETERS.get(appId + "|" + orgId);
        return saved == null ? new HashMap<>() : new HashMap<>(saved);
    }

    // Stand-in internal, for tests: no parameter saved.
    public static void reset() {
        PARAMETERS.clear();
    }
}
