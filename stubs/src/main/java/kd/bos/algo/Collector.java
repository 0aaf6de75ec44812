/* Stand-in for the platform's kd.bos.algo.Collector: receives the rows a reduce function emits. */
package kd.bos.algo;

public interface Collector {
    void collect(Object[] row);
}
