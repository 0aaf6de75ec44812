// Stand-in of the platform: the address of this host.
package kd.bos.util;

import java.net.InetAddress;

public class NetAddressUtils {
    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }
}
