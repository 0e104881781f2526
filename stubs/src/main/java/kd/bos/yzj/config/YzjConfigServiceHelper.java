// Stand-in for the Yunzhijia directory: reads the Yunzhijia settings.
package kd.bos.yzj.config;

import kd.bos.yzj.model.YzjConfig;

public class YzjConfigServiceHelper {

    public static YzjConfig getConfig() {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    public static YzjConfig getParameterConfig() {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }
}
