// Stand-in of the platform: string checks.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static final String EMPTY = "";

    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static boolean isBlank(String s) { return s == null || s.isBlank(); }
    public static boolean isNotBlank(String s) { return !isBlank(s); }
    public static boolean equals(String a, String b) { return a == null ? b == null : a.equals(b); }
    public static boolean equalsIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }

    /** Pads s on the left with pad up to size characters. */
    public static String leftPad(String s, int size, String pad) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() + s.length() < size) sb.append(pad);
        return sb.substring(0, Math.max(0, size - s.length())) + s;
    }
}
