// Stand-in of the platform: wraps a task so its thread's state is released when it ends.
package kd.bos.thread;

import kd.bos.util.ThreadLocals;

public class ThreadLifeCycleManager {
    public static Runnable wrapRunnable(Runnable task) {
        return () -> {
            try {
                task.run();
            } finally {
                ThreadLocals.release();
            }
        };
    }
}
