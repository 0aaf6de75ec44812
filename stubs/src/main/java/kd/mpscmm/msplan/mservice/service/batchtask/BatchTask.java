// Stand-in of a neighbouring module: a batch of events run in this process by the registered event class.
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.exception.KDBizException;

public class BatchTask {
    private final String name;
    private String queueName;
    private String bizClassName;
    private final List<Map> events = new ArrayList<>();

    private BatchTask(String name) { this.name = name; }

    public static BatchTask create(String name) { return new BatchTask(name); }

    public void setQueueName(String queueName) { this.queueName = queueName; }

    /** The event class is kept by name, as a worker would load it, and made anew for every event. */
    public void registBizClass(Class<? extends BatchTaskEvent> cls) { bizClassName = cls.getName(); }

    public synchronized void addEvent(Map params) { events.add(params); }

    /** Runs every queued event in turn; when all ran, throws with the first failure's message, if any. */
    public void startTask() {
        List<Map> todo;
        synchronized (this) {
            todo = new ArrayList<>(events);
            events.clear();
        }
        if (!todo.isEmpty() && bizClassName == null) throw new KDBizException("BatchTask " + name + ": no event class registered.");
        RuntimeException failed = null;
        for (Map params : todo) {
            try {
                Class<?> cls = Class.forName(bizClassName, true, Thread.currentThread().getContextClassLoader());
                ((BatchTaskEvent) cls.getDeclaredConstructor().newInstance()).execute(params);
            } catch (Exception e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                if (failed == null) failed = new KDBizException("BatchTask " + name + " (" + queueName + "): " + cause.getMessage());
                failed.addSuppressed(cause);
            }
        }
        if (failed != null) throw failed;
    }

    /** Drops the events not yet run. */
    public synchronized void terminate() { events.clear(); }
}
