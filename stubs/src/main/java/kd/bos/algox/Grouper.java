/* Stand-in for the platform's kd.bos.algox.Grouper: a grouped DataSetX whose aggregates are chained. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunction;

/** As a DataSetX it is the group keys followed by the aggregates in call order. */
public class Grouper extends DataSetX {
    private final DataSetX parent;
    private final String[] keys;
    private final List<UnaryOperator<GroupbyDataSet>> aggs;

    Grouper(DataSetX parent, String[] keys, List<UnaryOperator<GroupbyDataSet>> aggs) {
        super(parent, ds -> {
            GroupbyDataSet g = ds.groupBy(keys);
            for (UnaryOperator<GroupbyDataSet> a : aggs) g = a.apply(g);
            return g.finish();
        });
        this.parent = parent;
        this.keys = keys;
        this.aggs = aggs;
    }

    public Grouper sum(String field) {
        return with(g -> g.sum(field));
    }

    /** Each group's rows through the function. */
    public DataSetX reduceGroup(ReduceGroupFunction function) {
        return new DataSetX(parent, ds -> ds.groupBy(keys).reduceGroup(function));
    }

    public Grouper max(String field) {
        return with(g -> g.max(field));
    }

    private Grouper with(UnaryOperator<GroupbyDataSet> agg) {
        List<UnaryOperator<GroupbyDataSet>> more = new ArrayList<>(aggs);
        more.add(agg);
        return new Grouper(parent, keys, more);
    }
}
