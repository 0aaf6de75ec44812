/* Stand-in for the platform's kd.bos.algo.Algo: the factory of DataSet builders. */
package kd.bos.algo;

public class Algo {
    /** The stand-in runs every DataSet in memory; the key names nothing it keeps. */
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
