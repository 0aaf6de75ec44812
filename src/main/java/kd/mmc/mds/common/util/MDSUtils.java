/*
 * Small helpers of the module: an empty-text check and the module's system parameters, read as
 * Java system properties of the same key.
 */
package kd.mmc.mds.common.util;

public class MDSUtils {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /** The system parameter of that key as text, or defaultValue when it is not set. */
    public static String getMdsSysConfig(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
