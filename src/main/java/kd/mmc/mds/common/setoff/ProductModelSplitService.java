/*
 * Breaks product-model demand records into material-level records using ratio bills from
 * mds_productmodel_matratio. splitProductModelToMaterial collects model ids, fetches all effective
 * ratios in one query through getEffectiveRatios, and replaces each record that has ratios with
 * one copy per material. Each copy's qty is total times ratio, except the last copy, which absorbs
 * the remainder. Records with no model or no ratios pass through unchanged, and two further
 * lookups map materials to models, one from ratio bills and one from the material master.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成品型号拆分服务类
 */
public class ProductModelSplitService {

    private static final Log logger = LogFactory.getLog(ProductModelSplitService.class);

    private static final String ENTITY_MATRATIO = "mds_productmodel_matratio";

    // 数量精度常量
    private static final int DEFAULT_QTY_SCALE = 10;

    /**
     * 根据成品型号获取生效的物料配比
     *
     * @param productModelIds 成品型号ID集合
     * @return Map<成品型号ID, Map<物料ID, 配比>>
     */
    public static Map<Long, LinkedHashMap<Long, BigDecimal>> getEffectiveRatios(Set<Long> productModelIds) {
        if (productModelIds == null || productModelIds.isEmpty()) {
            return new HashMap<>();
        }

        Map<Long, LinkedHashMap<Long, BigDecimal>> result = new HashMap<>(productModelIds.size());

        // 查询条件：单据状态为C、可用性为可用、当前日期在生效日期到失效日期之间（失效日期为空视为长期有效）
        Date now = new Date();
        QFilter qf = new QFilter("productmodel.id", "in", productModelIds);
        qf.and(new QFilter("billstatus", "=", "C"));
        qf.and(new QFilter("availablestatus", "=", "available"));
        qf.and(new QFilter("effectdate", "<=", now));
        // The OR is built inside the and() call, so the null-expiry branch only relaxes the expiry
        // check and leaves the other conditions in force.
        qf.and(new QFilter("expiredate", ">=", now).or(new QFilter("expiredate", "is null", null)));

        // Entry fields are selected, so the query returns one row per ratio line and a model
        // appears once for each of its materials.
        DynamicObjectCollection ratio_data = QueryServiceHelper.query(ENTITY_MATRATIO,
                "productmodel.id,entryentity.material.id,entryentity.ratio", qf.toArray());

        // 构建结果Map
        for (DynamicObject row : ratio_data) {
            Long pmId = row.getLong("productmodel.id");
            Long matId = row.getLong("entryentity.material.id");
            BigDecimal ratio = row.getBigDecimal("entryentity.ratio");

            // The LinkedHashMap keeps row order, which decides which material becomes the last
            // split record and takes the remainder. A material that repeats within one model keeps
            // its later ratio.
            LinkedHashMap<Long, BigDecimal> matRatios = result.computeIfAbsent(pmId, k -> new LinkedHashMap<>());
            matRatios.put(matId, ratio);
        }

        return result;
    }

    /**
     * 根据物料ID查找对应的成品型号ID
     *
     * @param materialIds 物料ID集合
     * @return Map<物料ID, 成品型号ID>
     */
    public static Map<Long, Long> getMaterialToProductModelMap(Set<Long> materialIds) {
        if (materialIds == null || materialIds.isEmpty()) {
            return new HashMap<>();
        }


        Map<Long, Long> result = new HashMap<>(materialIds.size());

        // 查询条件：物料在配比表中且单据状态为C
        QFilter qf = new QFilter("entryentity.material.id", "in", materialIds);
        // Unlike getEffectiveRatios, this lookup checks only bill status, with no availability or
        // date checks.
        qf.and(new QFilter("billstatus", "=", "C"));

        DynamicObjectCollection data = QueryServiceHelper.query(ENTITY_MATRATIO,
                "productmodel.id,entryentity.material.id", qf.toArray());

        for (DynamicObject row : data) {
            Long matId = row.getLong("entryentity.material.id");
            Long pmId = row.getLong("productmodel.id");
            // 一个物料关联多个成品型号时，后查到的覆盖先查到的
            result.put(matId, pmId);
        }

        return result;

    }

    /**
     * 直接从物料档案的成品型号字段获取映射（适用于物料头上有成品型号字段的情况）
     *
     * @param materialIds 物料ID集合
     * @return Map<物料ID, 成品型号ID>
     */
    public static Map<Long, Long> getMaterialToProductModelMapFromMaterial(Set<Long> materialIds) {
        if (materialIds == null || materialIds.isEmpty()) {
            return new HashMap<>();
        }

        Map<Long, Long> result = new HashMap<>(materialIds.size());

        QFilter qf = new QFilter("id", "in", materialIds);
        // The productmodel.id > 0 condition drops materials that have no product model set, so
        // those materials are absent from the map.
        qf.and(new QFilter("productmodel.id", ">", 0L));
        DynamicObjectCollection data = QueryServiceHelper.query("bd_material",
                "id,productmodel.id", qf.toArray());

        for (DynamicObject row : data) {
            Long matId = row.getLong("id");
            Long pmId = row.getLong("productmodel.id");
            result.put(matId, pmId);
        }

        return result;

    }

    /**
     * 拆分成品型号需求单记录为物料级别需求记录
     *
     * @param proModelDataList 成品型号需求单记录列表
     * @return 物料级别需求记录列表
     */
    public static List<DynamicObject> splitProductModelToMaterial(List<DynamicObject> proModelDataList) {
        if (proModelDataList == null || proModelDataList.isEmpty()) {
            return new ArrayList<>();
        }

        // 1. 收集所有成品型号ID
        Set<Long> pmIds = new HashSet<>();
        for (DynamicObject record : proModelDataList) {
            Long pmId = record.getLong("productmodel");
            // Records whose model id is not positive are not collected, and they later find no
            // ratios, so they pass through as they are.
            if (pmId > 0) {
                pmIds.add(pmId);
            }
        }

        if (pmIds.isEmpty()) {
            // With no models at all, the method returns a new list holding the same record
            // objects.
            return new ArrayList<>(proModelDataList);
        }

        // 2. 批量查询所有成品型号的配比数据
        Map<Long, LinkedHashMap<Long, BigDecimal>> allRatios = getEffectiveRatios(pmIds);

        // 3. 按成品型号拆分记录
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : proModelDataList) {
            Long pmId = record.getLong("productmodel");
            LinkedHashMap<Long, BigDecimal> ratios = allRatios.get(pmId);

            if (ratios == null || ratios.isEmpty()) {
                // 不存在成品型号配比单，直接添加原记录
                result.add(record);
                continue;
            }

            // 存在成品型号配比单，按配比拆分
            BigDecimal totalQty = record.getBigDecimal("qty");
            // Each model record is replaced by its split copies, and the original record is not
            // added to the result.
            List<DynamicObject> splitRecords = splitByRatios(record, totalQty, ratios);
            result.addAll(splitRecords);
        }

        return result;
    }

    /**
     * 按配比拆分单条记录为多条物料级别记录
     *
     * @param original 原始记录
     * @param totalQty 总需求量
     * @param ratios   配比Map<物料ID, 配比>
     * @return 拆分后的记录列表
     */
    private static List<DynamicObject> splitByRatios(DynamicObject original, BigDecimal totalQty,
                                                      LinkedHashMap<Long, BigDecimal> ratios) {
        List<DynamicObject> splitRecords = new ArrayList<>(ratios.size());
        BigDecimal allocatedQty = BigDecimal.ZERO;
        int index = 0;
        int total = ratios.size();

        for (Map.Entry<Long, BigDecimal> entry : ratios.entrySet()) {
            index++;
            Long matId = entry.getKey();
            BigDecimal ratio = entry.getValue();

            // 复制原记录，设置物料
            DynamicObject splitRecord = copyDynamicObject(original);
            splitRecord.set("materiel", matId);
            // Each copy gets the ratio's material id and demandoffset "B"; the original record is
            // never modified.
            splitRecord.set("demandoffset", "B");

            BigDecimal splitQty;
            // The last material takes whatever is left rather than applying its own ratio. For
            // example, a total of 10 with ratios 0.3333, 0.3333 and 0.3334 gives 3.333, 3.333 and
            // 3.334, and ratios 0.5 and 0.2 give 5 and 5.
            if (index == total) {
                // 最后一条（兜底余数）
                splitQty = totalQty.subtract(allocatedQty);
            } else {
                // Each non-last share is rounded half-up to 10 decimal places and added to
                // allocatedQty, so the final remainder absorbs all rounding.
                splitQty = totalQty.multiply(ratio).setScale(DEFAULT_QTY_SCALE, RoundingMode.HALF_UP);
                allocatedQty = allocatedQty.add(splitQty);
            }

            splitRecord.set("qty", splitQty);
            splitRecords.add(splitRecord);
        }

        return splitRecords;
    }

    /**
     * 复制DynamicObject
     */
    private static DynamicObject copyDynamicObject(DynamicObject source) {
        // Copies values property by property into a new object of the same type. Null values are
        // left at the new object's defaults, and a property whose get or set throws is skipped
        // with a debug log line.
        DynamicObjectType dtype = source.getDynamicObjectType();
        DynamicObject copy = new DynamicObject(dtype);
        for (IDataEntityProperty prop : dtype.getProperties()) {
            try {
                Object value = source.get(prop.getName());
                if (value != null) {
                    copy.set(prop.getName(), value);
                }
            } catch (Exception e) {
                // 跳过不支持的属性
                logger.debug(String.format("copyDynamicObject skip property: %s", prop.getName()));
            }
        }
        return copy;
    }
}
