// Stand-in of the platform: per-thread caches; the stand-in keeps none, so release has nothing to drop.
package kd.bos.util;

public class ThreadLocals {
    public static void release() {
    }
}
