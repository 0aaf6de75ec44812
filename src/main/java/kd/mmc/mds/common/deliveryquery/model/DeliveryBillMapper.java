/*
 * Holds, as a plain mutable bean, the settings that relate a target bill to its source bill: two
 * string-to-string maps, header and entry filter tags, entity and source identifiers, a delivery
 * type, a bill type, a query set id and a BigDecimal ratio. It has no logic of its own. Each
 * getter returns exactly the object last passed to its setter, and every field stays null until it
 * is set.
 */
package kd.mmc.mds.common.deliveryquery.model;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 单据对应源单id属性关系
 *
 */
public class DeliveryBillMapper {
    /**
     * Both maps are stored by reference as given, so later changes the caller makes to them stay
     * visible through the getters.
     */
    private Map<String, String> destRelSrcMap;
    private Map<String, String> destRelConvertTypeMap;
    private String filters_tag;
    private String entryfilters_tag;
    private String entityNumber;
    private String sourceNumber;
    private String sourceName;
    private String deliverytype;
    /**
     * billtype and deliveryquerysetId are typed Object, so readers must know what key type was
     * stored and cast it themselves.
     */
    private Object billtype;
    private Object deliveryquerysetId;
    /**
     * No default is applied, so reading the ratio before setPropt is called returns null.
     */
    private BigDecimal propt;

    public Object getDeliveryquerysetId() {
        return deliveryquerysetId;
    }

    public void setDeliveryquerysetId(Object deliveryquerysetId) {
        this.deliveryquerysetId = deliveryquerysetId;
    }

    public String getDeliverytype() {
        return deliverytype;
    }

    public void setDeliverytype(String deliverytype) {
        this.deliverytype = deliverytype;
    }

    public Object getBilltype() {
        return billtype;
    }

    public void setBilltype(Object billtype) {
        this.billtype = billtype;
    }

    public Map<String, String> getDestRelSrcMap() {
        return destRelSrcMap;
    }

    public void setDestRelSrcMap(Map<String, String> destRelSrcMap) {
        this.destRelSrcMap = destRelSrcMap;
    }

    public Map<String, String> getDestRelConvertTypeMap() { return destRelConvertTypeMap; }

    public void setDestRelConvertTypeMap(Map<String, String> destRelConvertTypeMap) { this.destRelConvertTypeMap = destRelConvertTypeMap; }

    public String getFilters_tag() {
        return filters_tag;
    }

    public void setFilters_tag(String filters_tag) {
        this.filters_tag = filters_tag;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public BigDecimal getPropt() {
        return propt;
    }

    public void setPropt(BigDecimal propt) {
        this.propt = propt;
    }

    public String getEntryfilters_tag() {
        return entryfilters_tag;
    }

    public void setEntryfilters_tag(String entryfilters_tag) {
        this.entryfilters_tag = entryfilters_tag;
    }
}
