// Stand-in of the platform: the languages; the module's texts are in one.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /** The current language. */
    public static Lang get() { return zh_CN; }
}
