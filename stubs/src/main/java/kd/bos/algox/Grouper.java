/* Stand-in for the platform's kd.bos.algox.Grouper: a grouped DataSetX whose aggregates are chained. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunction;

/** As a DataSetX it is the group keys followed by the aggregates in call order. */
public class Grouper extends DataSetX {
    private final DataSetX parent;
    private final String[] keys;
    private final List<String[]> aggs;

    Grouper(DataSetX parent, String[] keys, List<String[]> aggs) {
        super(parent, ds -> {
            GroupbyDataSet g = ds.groupBy(keys);
            for (String[] a : aggs) g = "sum".equals(a[0]) ? g.sum(a[1]) : g.max(a[1]);
            return g.finish();
        });
        this.parent = parent;
        this.keys = keys;
        this.aggs = aggs;
    }

    public Grouper sum(String field) {
        return with("sum", field);
    }

    /** Each group's rows through the function. */
    public DataSetX reduceGroup(ReduceGroupFunction function) {
        return new DataSetX(parent, ds -> ds.groupBy(keys).reduceGroup(function));
    }

    public Grouper max(String field) {
        return with("max", field);
    }

    private Grouper with(String agg, String field) {
        List<String[]> more = new ArrayList<>(aggs);
        more.add(new String[] {agg, field});
        return new Grouper(parent, keys, more);
    }
}
