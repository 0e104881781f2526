// Stand-in for the kd.bos host platform: finds a platform service by its interface.
package kd.bos.service;

import kd.bos.param.service.IParameterHelperService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ServiceSvcFactory {

    // The stand-in serves IParameterHelperService: application parameters are kept under the root org.
    public static Object getService(Class<?> serviceType) {
        if (serviceType == IParameterHelperService.class) {
            return (IParameterHelperService) OrgUnitServiceHelper::getRootOrgId;
        }
        throw new IllegalArgumentException("The stand-in serves no " + serviceType.getName() + ".");
    }
}
