/*
 * Checks the mappers of a delivery query scheme before it is queried: there must be a source, and
 * each source must map the material, quantity and delivery date and carry a percentage above zero
 * (a blank one reads as zero). Each fault appends one message.
 */
package kd.mmc.mds.common.deliveryquery;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mds.common.deliveryquery.model.DeliveryBillMapper;

public class DeliveryQueryValidationUtil {

	public static boolean checkDeliveryQuerySet(List<DeliveryBillMapper> mappers, StringBuilder errMsg) {
		if (mappers == null || mappers.isEmpty()) {
			errMsg.append(ResManager.loadKDString("“发货查询方案”无发货数据源，请检查配置。", "DeliveryQueryValidationUtil_0", "mmc-mds-common", new Object[0]));
			return false;
		}
		int length = errMsg.length();
		for (DeliveryBillMapper mapper : mappers) {
			Map<String, String> destRelSrcMap = mapper.getDestRelSrcMap();
			String missing = Stream.of("materiel", "qty", "deliverydate")
					.filter(f -> destRelSrcMap == null || destRelSrcMap.get(f) == null || destRelSrcMap.get(f).trim().isEmpty())
					.collect(Collectors.joining("、"));
			if (!missing.isEmpty()) {
				errMsg.append(String.format(ResManager.loadKDString("发货数据源“%s”未映射字段：%s。", "DeliveryQueryValidationUtil_1", "mmc-mds-common", new Object[0]), mapper.getSourceName(), missing));
			}
			if (mapper.getPropt() == null || mapper.getPropt().signum() <= 0) {
				errMsg.append(String.format(ResManager.loadKDString("发货数据源“%s”未设置比例。", "DeliveryQueryValidationUtil_2", "mmc-mds-common", new Object[0]), mapper.getSourceName()));
			}
		}
		return errMsg.length() == length;
	}
}
