// Stand-in of the platform: calls a service of another application; the stand-in knows the ones the module calls.
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        throw new KDBizException("Unknown service " + cloud + "." + app + "." + service + "." + method);
    }
}
