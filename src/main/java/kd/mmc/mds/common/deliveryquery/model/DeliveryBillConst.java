/*
 * The output fields of a delivery row, in the fixed order in which every source selects them, so
 * the sources' results line up for the union.
 */
package kd.mmc.mds.common.deliveryquery.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class DeliveryBillConst {

	public static final Set<String> selectFieldSet = Collections
			.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("materiel", "unit", "deliverydate", "qty")));
}
