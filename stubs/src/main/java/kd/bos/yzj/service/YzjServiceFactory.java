// Stand-in for the Yunzhijia directory: hands out the directory services for a config.
package kd.bos.yzj.service;

import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.interfaces.IYzjPartnerService;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;

public class YzjServiceFactory {

    public static IYzjOrgService getOrgService(YzjConfig config) {
        return new YzjOrgService(config);
    }

    public static IYzjOrgService getOrgService() {
        return getOrgService(YzjConfigServiceHelper.getConfig());
    }

    public static IYzjUserService getUserService(YzjConfig config) {
        return new YzjUserService(config);
    }

    public static IYzjUserService getUserService() {
        return getUserService(YzjConfigServiceHelper.getConfig());
    }

    public static IYzjPartnerService getPartnerService(YzjConfig config) {
        return new YzjPartnerService(config);
    }
}
