// Stand-in for the kd.bos host platform: saves application parameters.
package kd.bos.servicehelper.parameter;

import java.util.Map;

public class SystemParamServiceHelper {

    public static void saveAppParameter(String appId, long orgId, long actBookId, String extParam,
            Map<String, Object> paramMap) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }
}
