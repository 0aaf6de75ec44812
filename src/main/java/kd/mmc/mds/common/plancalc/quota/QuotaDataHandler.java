/*
 * Shares planned quantities over production orgs by the stored material quotas
 * (mds_materialquota: per material, entry rows of production org and ratio). Each row of a material
 * with a quota becomes one row per quota org, its quantity times the org's share of the material's
 * ratios, rounded to the unit's precision (fprecisionaccount "2" down, "3" up, else half up); the
 * last org takes the rest, so the shares add up to the quantity. Rows of materials without a quota
 * stay as they are.
 */
package kd.mmc.mds.common.plancalc.quota;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QuotaDataHandler {

    /** Quota rows: fmaterialid, fprodorg, fratio. */
    public static DataSetX loadMaterialQuotaDataSetX(JobSession session) {
        return session.fromInput(new DataSetInput(QueryServiceHelper.queryDataSet("materialQuota", "mds_materialquota",
                "material as fmaterialid,entryentity.prodorg as fprodorg,entryentity.ratio as fratio",
                new QFilter[] {new QFilter("entryentity.ratio", ">", 0)}, null)));
    }

    /**
     * data holds fmaterialid, fbaseunitid, fdatenode, ffcqty, id, fprodorg, fprecision,
     * fprecisionaccount and the extAlias columns; the result holds id, fmaterialid, fbaseunitid,
     * fdatenode, ffcqty, fprodorg and the extAlias columns, in this order.
     */
    public static DataSetX calculateQuotaData(DataSetX data, DataSetX quota, DynamicObject scheme, List<String> extAlias) {
        List<String> resultFields = new ArrayList<>(Arrays.asList("id", "fmaterialid", "fbaseunitid", "fdatenode", "ffcqty", "fprodorg"));
        resultFields.addAll(extAlias);
        List<String> dataFields = new ArrayList<>(resultFields);
        dataFields.addAll(Arrays.asList("fprecision", "fprecisionaccount"));
        List<String> quotaFields = new ArrayList<>();
        for (String f : dataFields) {
            quotaFields.add("fmaterialid".equals(f) || "fprodorg".equals(f) ? f : "null as " + f);
        }
        quotaFields.add("fratio");
        DataSetX all = data.select(dataFields.toArray(new String[0]))
                .addFields(new Field[] {new Field("fratio", DataType.BigDecimalType)}, new Object[] {null});
        all = all.union(quota.select(quotaFields.toArray(new String[0])));
        return all.groupBy(new String[] {"fmaterialid"}).reduceGroup(new QuotaShareFunction(all.getRowMeta(), resultFields.size()));
    }

    private static class QuotaShareFunction extends ReduceGroupFunction {
        private final RowMeta rowMeta;
        private final RowMeta resultRowMeta;

        QuotaShareFunction(RowMeta rowMeta, int resultFields) {
            this.rowMeta = rowMeta;
            this.resultRowMeta = new RowMeta(Arrays.copyOf(rowMeta.getFields(), resultFields));
        }

        @Override
        public Iterator<Object[]> reduce(Iterator<Row> rows) {
            Map<Long, BigDecimal> ratios = new LinkedHashMap<>();
            BigDecimal total = BigDecimal.ZERO;
            List<Object[]> data = new ArrayList<>();
            while (rows.hasNext()) {
                Row row = rows.next();
                BigDecimal ratio = row.getBigDecimal("fratio");
                if (ratio != null) {
                    ratios.merge(row.getLong("fprodorg"), ratio, BigDecimal::add);
                    total = total.add(ratio);
                    continue;
                }
                Object[] values = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                data.add(values);
            }
            int qtyIndex = rowMeta.getFieldIndex("ffcqty");
            int orgIndex = rowMeta.getFieldIndex("fprodorg");
            List<Object[]> result = new ArrayList<>();
            for (Object[] values : data) {
                if (ratios.isEmpty()) {
                    result.add(Arrays.copyOf(values, resultRowMeta.getFieldCount()));
                    continue;
                }
                BigDecimal qty = (BigDecimal) DataType.convertValue(DataType.BigDecimalType, values[qtyIndex]);
                Object precision = values[rowMeta.getFieldIndex("fprecision")];
                Object account = values[rowMeta.getFieldIndex("fprecisionaccount")];
                RoundingMode mode = "2".equals(account) ? RoundingMode.DOWN : "3".equals(account) ? RoundingMode.UP : RoundingMode.HALF_UP;
                BigDecimal rest = qty;
                int left = ratios.size();
                for (Map.Entry<Long, BigDecimal> org : ratios.entrySet()) {
                    BigDecimal share = --left == 0 ? rest : qty.multiply(org.getValue())
                            .divide(total, precision == null ? 2 : ((Number) precision).intValue(), mode);
                    rest = rest.subtract(share);
                    Object[] shared = Arrays.copyOf(values, resultRowMeta.getFieldCount());
                    shared[orgIndex] = org.getKey();
                    shared[qtyIndex] = share;
                    result.add(shared);
                }
            }
            return result.iterator();
        }

        @Override
        public RowMeta getResultRowMeta() {
            return resultRowMeta;
        }
    }
}
