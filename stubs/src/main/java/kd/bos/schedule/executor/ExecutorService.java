// Stand-in of the platform: the scheduler's executor, handing out its data access objects.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.TaskDao;

public class ExecutorService {
    private static final ExecutorService INSTANCE = new ExecutorService();
    private final ObjectFactory objectFactory = new ObjectFactory();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public static class ObjectFactory {
        public ScheduleDao getScheduleDao() {
            return new ScheduleDao();
        }

        public TaskDao getTaskDao() {
            return new TaskDao();
        }
    }
}
