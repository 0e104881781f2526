// Stand-in for the kd.bos host platform: finds a business service by its interface.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;

public class ServiceFactory {

    // The stand-in serves ICodeRuleService; it holds no code rule, so it hands out no numbers.
    public static <T> T getService(Class<T> serviceType) {
        if (serviceType == ICodeRuleService.class) {
            ICodeRuleService codeRules = (entityNumber, dataEntity, orgId, count) -> new String[0];
            return serviceType.cast(codeRules);
        }
        throw new IllegalArgumentException("The stand-in serves no " + serviceType.getName() + ".");
    }
}
