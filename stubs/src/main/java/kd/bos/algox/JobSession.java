/* Stand-in for the platform's kd.bos.algox.JobSession: an AlgoX job, computed in the calling thread on commit. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.ListDataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {
    private final String name;
    private final Map<String, DataSetX> outputs = new LinkedHashMap<>();
    private final Map<String, DataSet> results = new HashMap<>();

    JobSession(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The union of the inputs' unread rows, under the first input's RowMeta. */
    public DataSetX fromInput(DataSetInput... inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (DataSetInput in : inputs) {
            if (in.getRowMeta().getFieldCount() != inputs[0].getRowMeta().getFieldCount()) {
                throw new IllegalArgumentException("inputs of " + name + " differ in their fields");
            }
            rows.addAll(ListDataSet.rowsOf(in.getDataSet().copy()));
        }
        DataSet all = new ListDataSet(inputs[0].getRowMeta(), rows);
        return new DataSetX(this, all.getRowMeta(), () -> all);
    }

    void output(DataSetOutput output, DataSetX dataSetX) {
        outputs.put(output.getId(), dataSetX);
    }

    /** Computes every registered output; fails when that took longer than the timeout. */
    public void commit(int timeout, TimeUnit unit) {
        long start = System.nanoTime();
        for (Map.Entry<String, DataSetX> e : outputs.entrySet()) {
            results.put(e.getKey(), e.getValue().compute());
        }
        // The elapsed time is only checked once every output has been computed, so a slow job
        // always runs to the end before this throws; the platform's commit instead waits for the
        // job at most the given timeout.
        if (System.nanoTime() - start > unit.toNanos(timeout)) {
            throw new IllegalStateException("Job " + name + " took longer than " + timeout + " " + unit);
        }
    }

    public DataSet readDataSet(String outputId) {
        DataSet ds = results.get(outputId);
        if (ds == null) throw new IllegalStateException("Output " + outputId + " of job " + name + " is not committed");
        return ds.copy();
    }
}
