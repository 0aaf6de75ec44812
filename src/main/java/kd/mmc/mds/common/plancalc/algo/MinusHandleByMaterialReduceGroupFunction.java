/*
 * Splits each row's negative ffcqty by taking it from the positive ffcqty of other rows in the
 * same reduce group. The positive rows with the latest date node are used first. reduce copies
 * every incoming row into an array. It takes the negative arrays as demands and the positive
 * arrays as supplies, and writes the netted quantities back into those same arrays. The arrays
 * come back in their original order, so the output has as many rows as the input. Rows with zero
 * or null quantity pass through unchanged.
 */
package kd.mmc.mds.common.plancalc.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按物料维度处理负数剩余供需数量
 */
public class MinusHandleByMaterialReduceGroupFunction extends ReduceGroupFunction {
	private int qtyIndex = 0;
	private int dateNodeIndex = 0;
	private RowMeta rowMeta;

	public MinusHandleByMaterialReduceGroupFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		qtyIndex = rowMeta.getFieldIndex("ffcqty");
		dateNodeIndex = rowMeta.getFieldIndex("fdatenode");
	}

	@Override
	public Iterator<Object[]> reduce(Iterator<Row> it) {
		List<Object[]> results = new ArrayList<>(16);
		while (it.hasNext()) {
			Row row = it.next();
			String[] names = rowMeta.getFieldNames();
			// The copies are needed because the netting loop below writes into these arrays. The
			// Row objects from the iterator are never changed.
			Object[] data = new Object[rowMeta.getFieldNames().length];
			for (int i = 0; i < names.length; i++) {
				data[i] = row.get(i);
			}
			results.add(data);
		}

		List<Object[]> hasMinus = results.stream().filter(this::isMinus).collect(Collectors.toList());
		if (!hasMinus.isEmpty()) {
			// Supplies are sorted newest date node first. A demand therefore uses up the latest
			// supply before any older one.
			List<Object[]> hasQty = results.stream().filter(this::greatZero)
					.sorted((o1, o2) -> getDate(o2[dateNodeIndex]).compareTo(getDate(o1[dateNodeIndex])))
					.collect(Collectors.toList());
			for (Object[] reqRow : hasMinus) {
				BigDecimal req = getBigDecimal(reqRow[qtyIndex]);
				for (Object[] supRow : hasQty) {
					BigDecimal sup = getBigDecimal(supRow[qtyIndex]);
					// An earlier demand may have already drained this supply to zero.
					if (sup.compareTo(BigDecimal.ZERO) <= 0) {
						continue;
					}
					BigDecimal newQty = req.add(sup);
					// For example, req -30 against sup 50 leaves the supply at 20 and the demand
					// at 0, and the loop stops. req -80 against sup 50 sets the supply to 0 and
					// carries -30 on to the next supply.
					if (newQty.compareTo(BigDecimal.ZERO) >= 0) {
						supRow[qtyIndex] = newQty;
						req = BigDecimal.ZERO;
						break;
					} else {
						req = newQty;
						supRow[qtyIndex] = BigDecimal.ZERO;
					}
				}
				// When the supplies run out, the negative amount that is left stays on the demand
				// row.
				reqRow[qtyIndex] = req;
			}
		}
		return results.iterator();
	}

	private boolean greatZero(Object[] o) {
		BigDecimal qty = getBigDecimal(o[qtyIndex]);
		if (qty != null && (qty.compareTo(BigDecimal.ZERO) > 0)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isMinus(Object[] o) {
		BigDecimal qty = getBigDecimal(o[qtyIndex]);
		if (qty != null && (qty.compareTo(BigDecimal.ZERO) < 0)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	/**
	 * A null quantity counts as zero, so the null checks in greatZero and isMinus always pass.
	 */
	private BigDecimal getBigDecimal(Object v) {
		if (v == null) {
			return BigDecimal.ZERO;
		}
		return v instanceof BigDecimal ? (BigDecimal) v
				: (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
	}

	private Date getDate(Object v) {
		if (v == null) {
			return null;
		}
		return v instanceof Date ? (Date) v
				: (Date) DataType.convertValue(DataType.DateType, v);
	}
}
