// Stand-in of the platform: string checks.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}
