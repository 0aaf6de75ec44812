// Stand-in of the platform: runs a scheduled task class from the command line, against the database of db.url.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TaskLauncher {
    /**
     * Arguments: the task class name, then key=value params. A value of digits only is passed as a Long
     * (an id, as a job's stored params give it back), any other as text. A failing task ends the run with its error.
     * Either way the database is closed at the end.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) throw new IllegalArgumentException("Usage: TaskLauncher <task class> [key=value ...]");
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq <= 0) throw new IllegalArgumentException("Not key=value: " + args[i]);
            String v = args[i].substring(eq + 1);
            params.put(args[i].substring(0, eq), v.matches("-?\\d{1,18}") ? (Object) Long.valueOf(v) : v);
        }
        try {
            run(args[0], params);
        } finally {
            DB.execute(DBRoute.basedata, "SHUTDOWN"); // closes the database, so a file database holds what the task committed
        }
        System.out.println("Task " + args[0] + " done.");
    }

    /** Runs the task class (an AbstractTask) with the params in the current request context. */
    public static void run(String cls, Map<String, Object> params) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(cls).getDeclaredConstructor().newInstance();
        task.execute(RequestContext.get(), params);
    }
}
