// Stand-in of the platform: starts trace spans.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String name, String component) { return new TraceSpan(component + "." + name); }
}
