/* Stand-in for the platform's kd.bos.algo.ReduceGroupFunction: turns the rows of one group into result rows. */
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunction {
    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);

    public abstract RowMeta getResultRowMeta();
}
