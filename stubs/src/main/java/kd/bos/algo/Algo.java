/* Stand-in for the platform's kd.bos.algo.Algo: the factory of DataSet builders. */
package kd.bos.algo;

public class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
