/* Stand-in for the platform's kd.bos.algox.DataSetX: a lazily computed DataSet of an AlgoX job. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ListDataSet;
import kd.bos.algo.output.DataSetOutput;

/** Each step is the matching DataSet operation, run when the session commits; its RowMeta is known at once. */
public class DataSetX {
    final JobSession session;
    private final RowMeta rowMeta;
    private final Supplier<DataSet> source;
    private DataSet result;

    DataSetX(JobSession session, RowMeta rowMeta, Supplier<DataSet> source) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.source = source;
    }

    /** The step op applied to parent; its RowMeta comes from running op on no rows. */
    DataSetX(DataSetX parent, UnaryOperator<DataSet> op) {
        this(parent.session, op.apply(new ListDataSet(parent.rowMeta, new ArrayList<>())).getRowMeta(),
                () -> op.apply(parent.compute()));
    }

    DataSet compute() {
        if (result == null) result = source.get();
        return result.copy();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSetX filter(String expr) {
        return new DataSetX(this, ds -> ds.filter(expr));
    }

    public DataSetX select(String[] exprs) {
        return new DataSetX(this, ds -> ds.select(exprs));
    }

    public DataSetX map(MapFunction function) {
        return new DataSetX(this, ds -> ds.map(function));
    }

    /** Appends the fields with one constant value each. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        Field[] all = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, rowMeta.getFieldCount(), fields.length);
        RowMeta meta = new RowMeta(all);
        Object[] added = new Object[fields.length];
        for (int n = 0; n < fields.length; n++) added[n] = DataType.convertValue(fields[n].getDataType(), values[n]);
        return map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] v = new Object[all.length];
                for (int i = 0; i < rowMeta.getFieldCount(); i++) v[i] = row.get(i);
                System.arraycopy(added, 0, v, rowMeta.getFieldCount(), added.length);
                return v;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return meta;
            }
        });
    }

    /** The other's rows appended by position under this RowMeta. */
    public DataSetX union(DataSetX other) {
        return new DataSetX(session, rowMeta, () -> compute().union(other.compute()));
    }

    public Grouper groupBy(String[] fields) {
        return new Grouper(this, fields, new ArrayList<>());
    }

    public void output(DataSetOutput output) {
        session.output(output, this);
    }
}
