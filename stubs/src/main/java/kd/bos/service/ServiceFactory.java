// Stand-in for the kd.bos host platform: finds a business service by its interface.
package kd.bos.service;

public class ServiceFactory {

    public static <T> T getService(Class<T> serviceType) {
        throw new UnsupportedOperationException("issue 3: host data (code rules)");
    }
}
