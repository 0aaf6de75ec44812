/* Stand-in for the platform's kd.bos.algo.ReduceGroupFunctionWithCollector: emits the result rows of one group to a Collector. */
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector {
    public abstract void reduce(Iterator<Row> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
