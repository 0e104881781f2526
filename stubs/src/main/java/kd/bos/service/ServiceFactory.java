// Stand-in for the kd.bos host platform: finds a business service by its interface.
package kd.bos.service;

import kd.bos.coderule.StandInCodeRuleService;
import kd.bos.coderule.api.ICodeRuleService;

public class ServiceFactory {

    // The stand-in serves ICodeRuleService.
    public static <T> T getService(Class<T> serviceType) {
        if (serviceType == ICodeRuleService.class) {
            return serviceType.cast(new StandInCodeRuleService());
        }
        throw new IllegalArgumentException("The stand-in serves no " + serviceType.getName() + ".");
    }
}
