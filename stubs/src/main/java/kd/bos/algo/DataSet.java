/* Stand-in for the platform's kd.bos.algo.DataSet: rows with a RowMeta, read once by iteration (copy() to read again). */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    @Override
    void close();
}
