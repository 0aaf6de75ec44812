// Stand-in of the platform: a lock per key, held within this process (reentrant per thread).
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;

    private DLock(String key) { this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock()); }

    public static DLock create(String key) { return new DLock(key); }
    public static DLock create(String key, String description) { return new DLock(key); }

    public void lock() { lock.lock(); }
    public void unlock() { lock.unlock(); }
}
