/* Stand-in: the in-memory DataSet behind every DataSet of the stand-in. */
package kd.bos.algo.dataset;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListDataSet implements DataSet {
    protected final RowMeta rowMeta;
    protected final List<Object[]> rows;
    private int pos;

    public ListDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public List<Object[]> rows() {
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(rowMeta, rows.subList(pos, rows.size()));
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) throw new NoSuchElementException();
        return new AbstractRow(rowMeta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }
}
