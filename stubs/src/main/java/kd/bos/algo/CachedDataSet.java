/* Stand-in for the platform's kd.bos.algo.CachedDataSet: rows that can be read by position. */
package kd.bos.algo;

import java.util.Iterator;

public interface CachedDataSet {
    RowMeta getRowMeta();

    int getRowCount();

    Iterator<Row> iterator(int start, int count);
}
