// Stand-in of the platform: hands out loggers.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) { return new Log(cls.getName()); }
}
