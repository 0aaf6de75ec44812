/* Stand-in for the platform's kd.bos.algo.DataSet: rows with a RowMeta, read once by iteration (copy() to read again). */
package kd.bos.algo;

import java.util.Iterator;

/** The transformations read the rows not yet iterated and give a new DataSet; this one stays as it is. */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    @Override
    void close();

    /** The number of non-null values of the field, of distinct ones when distinct is set. */
    int count(String field, boolean distinct);

    /** Rows for which the expression is true (see kd.bos.algo.dataset.Expr). */
    DataSet filter(String expr);

    DataSet filter(FilterFunction function);

    /** A comma list of "expr [as alias]". */
    DataSet select(String exprs);

    DataSet select(String[] exprs);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    /** Replaces the field's values by the expression's, keeping the field's type. */
    DataSet updateField(String field, String expr);

    DataSet map(MapFunction function);

    /** One reduce over all rows (none when empty). */
    DataSet reduceGroup(ReduceGroupFunction function);

    DataSet reduceGroup(ReduceGroupFunctionWithCollector function);

    GroupbyDataSet groupBy(String[] fields);

    /** An inner join. */
    JoinDataSet join(DataSet right);

    /** A left join: a row without a match keeps null right values. */
    JoinDataSet leftJoin(DataSet right);

    /** The other's rows appended by position under this RowMeta. */
    DataSet union(DataSet other);
}
