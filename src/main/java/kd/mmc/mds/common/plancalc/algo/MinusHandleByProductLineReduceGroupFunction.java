/*
 * Nets negative ffcqty against positive ffcqty inside one reduce group, as the per-material
 * version does, but it picks supplies material by material. The positive rows are grouped by
 * fmaterialid, and each material's total positive quantity is added up. Materials are then tried
 * from the largest total to the smallest. Within a material, the rows with the latest date node
 * are used first. A demand carries what it still needs from one material to the next. The totals
 * and their order are worked out once, before any netting, so they do not reflect what earlier
 * demands have used up.
 */
package kd.mmc.mds.common.plancalc.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按生产线维度处理负数剩余供需数量
 */
public class MinusHandleByProductLineReduceGroupFunction extends ReduceGroupFunction {
	private int qtyIndex = 0;
	private int dateNodeIndex = 0;
	private int materialIndex = 0;
	private RowMeta rowMeta;

	public MinusHandleByProductLineReduceGroupFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		qtyIndex = rowMeta.getFieldIndex("ffcqty");
		dateNodeIndex = rowMeta.getFieldIndex("fdatenode");
		materialIndex = rowMeta.getFieldIndex("fmaterialid");
	}

	@Override
	public Iterator<Object[]> reduce(Iterator<Row> it) {
		List<Object[]> results = new ArrayList<>(16);
		while (it.hasNext()) {
			Row row = it.next();
			String[] names = rowMeta.getFieldNames();
			Object[] data = new Object[rowMeta.getFieldNames().length];
			for (int i = 0; i < names.length; i++) {
				data[i] = row.get(i);
			}
			results.add(data);
		}

		List<Object[]> hasMinus = results.stream().filter(this::isMinus).collect(Collectors.toList());
		if (!hasMinus.isEmpty()) {
			List<Object[]> hasQtyAll = results.stream().filter(this::greatZero).collect(Collectors.toList());
			Map<Long, List<Object[]>> materialRelHasQty = new HashMap<>(16);
			for (Object[] row : hasQtyAll) {
				// A null material id becomes 0L, so all such rows share one bucket.
				Long material = getLong(row[materialIndex]);
				List<Object[]> list = materialRelHasQty.computeIfAbsent(material, k -> new ArrayList<>(16));
				list.add(row);
			}
			Map<Long, BigDecimal> materialRelQty = new HashMap<>(16);
			for (Map.Entry<Long, List<Object[]>> entry : materialRelHasQty.entrySet()) {
				Long key = entry.getKey();
				List<Object[]> value = entry.getValue();
				BigDecimal total = BigDecimal.ZERO;
				for (Object[] row : value) {
					total = total.add(getBigDecimal(row[qtyIndex]));
				}
				materialRelQty.put(key, total);
			}

			// Materials are sorted by total, largest first. For example, totals A=100 and B=40
			// give the order [A, B].
			List<Long> materialSort = materialRelQty.entrySet().stream()
					.sorted((o1, o2) -> o2.getValue().compareTo(o1.getValue())).map(e -> e.getKey())
					.collect(Collectors.toList());
			for (Object[] reqRow : hasMinus) {
				BigDecimal req = getBigDecimal(reqRow[qtyIndex]);
				for (Long material : materialSort) {
					List<Object[]> hasQty = materialRelHasQty.get(material);
					// Every key in materialSort comes from materialRelHasQty, so this lookup
					// always finds a list.
					if (hasQty == null) {
						continue;
					}
					// The list is sorted again for every demand row. The sorted list holds the
					// same arrays, so writes to supRow reach results.
					hasQty = hasQty.stream()
							.sorted((o1, o2) -> getDate(o2[dateNodeIndex]).compareTo(getDate(o1[dateNodeIndex])))
							.collect(Collectors.toList());
					for (Object[] supRow : hasQty) {
						BigDecimal sup = getBigDecimal(supRow[qtyIndex]);
						if (sup.compareTo(BigDecimal.ZERO) <= 0) {
							continue;
						}
						BigDecimal newQty = req.add(sup);
						if (newQty.compareTo(BigDecimal.ZERO) >= 0) {
							supRow[qtyIndex] = newQty;
							req = BigDecimal.ZERO;
							// The break only leaves this material's rows. Later materials are
							// still visited with req at zero, and each first positive supply is
							// then given its own value again, so nothing changes.
							break;
						} else {
							req = newQty;
							supRow[qtyIndex] = BigDecimal.ZERO;
						}
					}
				}
				// Whatever could not be covered by any material stays negative on the demand row.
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

	/**
	 * A null id maps to 0L, not null.
	 */
	private Long getLong(Object v) {
		if (v == null) {
			return 0L;
		}
		return v instanceof Long ? (Long) v
				: (Long) DataType.convertValue(DataType.LongType, v);
	}
}
