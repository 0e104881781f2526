// Stand-in for the Yunzhijia directory: reads the Yunzhijia settings, which the stand-in keeps (a test may set them).
package kd.bos.yzj.config;

import com.alibaba.fastjson.JSON;

import kd.bos.db.StandInDatabase;
import kd.bos.yzj.model.YzjConfig;

public class YzjConfigServiceHelper {

    static {
        StandInDatabase.addResetListener(YzjConfigServiceHelper::reset);
    }

    private static volatile YzjConfig config = defaultConfig();

    // A new copy of the settings per call (callers change it for their run).
    public static YzjConfig getConfig() {
        return copy(config);
    }

    // The settings kept as system parameters (sync mode, limits): the stand-in keeps one set, so the same.
    public static YzjConfig getParameterConfig() {
        return getConfig();
    }

    // Stand-in internal, for tests: the settings from now on (a copy is kept).
    public static void setConfig(YzjConfig newConfig) {
        config = copy(newConfig);
    }

    // Stand-in internal: the default settings again. They load and sync from Yunzhijia to the system (mode 2), so
    // the compare runs and saving orgs calls no Yunzhijia.
    public static void reset() {
        config = defaultConfig();
    }

    private static YzjConfig defaultConfig() {
        YzjConfig defaults = new YzjConfig();
        defaults.setSuccess(true);
        defaults.setMsg("");
        defaults.setEnable(true);
        defaults.setTenantId("standin");
        defaults.setEid("10000001");
        defaults.setKeyStr("");
        defaults.setUrl("");
        defaults.setSyncMode(2);
        defaults.setStartModel(1);
        defaults.setKeepSyncTaskCount(10);
        defaults.setOrgDisableLimit(50);
        defaults.setUserDisableLimit(50);
        return defaults;
    }

    private static YzjConfig copy(YzjConfig source) {
        return JSON.parseObject(JSON.toJSONString(source), YzjConfig.class);
    }
}
