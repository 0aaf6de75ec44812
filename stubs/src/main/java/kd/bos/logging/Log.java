// Stand-in of the platform: a logger writing through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) { this.logger = Logger.getLogger(name); }

    public void debug(String msg) { logger.fine(msg); }
    public void info(String msg) { logger.info(msg); }
    /** "{}" placeholders are filled in order. */
    public void info(String msg, Object... args) { logger.info(fill(msg, args)); }
    public void info(String msg, Throwable t) { logger.log(Level.INFO, msg, t); }
    public void warn(String msg) { logger.warning(msg); }
    public void warn(Throwable t) { logger.log(Level.WARNING, String.valueOf(t), t); }
    public void error(String msg) { logger.severe(msg); }
    public void error(Throwable t) { logger.log(Level.SEVERE, String.valueOf(t), t); }
    public void error(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }

    private static String fill(String msg, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int from = 0, i = 0, at;
        while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }
}
