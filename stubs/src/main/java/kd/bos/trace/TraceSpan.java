// Stand-in of the platform: a trace span; on close its duration is logged (level FINE).
package kd.bos.trace;

import java.util.logging.Logger;

public class TraceSpan implements AutoCloseable {
    private static final Logger LOG = Logger.getLogger(TraceSpan.class.getName());
    private final String name;
    private final long start = System.currentTimeMillis();

    TraceSpan(String name) { this.name = name; }

    @Override
    public void close() { LOG.fine(() -> name + " took " + (System.currentTimeMillis() - start) + " ms"); }
}
