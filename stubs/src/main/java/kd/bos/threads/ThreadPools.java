// Stand-in of the platform: named thread pools that carry the caller's request context.
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    /** Runs task on a thread of the named pool, under the caller's request context; does not wait. */
    public static void executeOnceIncludeRequestContext(String poolName, Runnable task) {
        RequestContext ctx = RequestContext.get();
        // Idle threads end after a second, so a finished run does not keep the process alive.
        ExecutorService pool = POOLS.computeIfAbsent(poolName,
                n -> new ThreadPoolExecutor(0, Integer.MAX_VALUE, 1, TimeUnit.SECONDS, new SynchronousQueue<>()));
        pool.execute(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
