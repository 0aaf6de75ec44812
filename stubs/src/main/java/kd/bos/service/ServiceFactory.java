// Stand-in of the platform: hands out a service by its class.
package kd.bos.service;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No service " + type.getName(), e);
        }
    }
}
