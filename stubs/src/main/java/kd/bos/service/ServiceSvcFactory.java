// Stand-in for the kd.bos host platform: finds a platform service by its interface.
package kd.bos.service;

public class ServiceSvcFactory {

    public static Object getService(Class<?> serviceType) {
        throw new UnsupportedOperationException("issue 4: host parameters");
    }
}
