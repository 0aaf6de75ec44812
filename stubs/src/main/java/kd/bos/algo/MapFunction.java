/* Stand-in for the platform's kd.bos.algo.MapFunction: turns each row into a row of the result meta. */
package kd.bos.algo;

public abstract class MapFunction {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
