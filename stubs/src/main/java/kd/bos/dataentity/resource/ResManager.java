// Stand-in of the platform: localized texts; the given text is the only language.
package kd.bos.dataentity.resource;

public class ResManager {
    /** Returns the text as given; callers fill in their own arguments (all pass none here). */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
