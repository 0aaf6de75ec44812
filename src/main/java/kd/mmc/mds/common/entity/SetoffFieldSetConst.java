/*
 * Holds the string keys of the set-off field set entity and its entry rows, along with a fixed set
 * of field keys that a static initializer fills once when the class loads. Any other keys come
 * from MdsBaseDataConst.
 */
package kd.mmc.mds.common.entity;

import java.util.HashSet;
import java.util.Set;

public class SetoffFieldSetConst extends MdsBaseDataConst {
    public static final String ENTITY_NAME = "mds_setofffieldset";
    public static final String EFFECT = "effect";
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String TARGET_FIELD_KEY = "targetfieldkey";
    public static final String TARGET_FIELD_NAME = "targetfieldname";
    public static final String SOURCE_TYPE = "sourcetype";
    public static final String SRC_FIELD_KEY = "srcfieldkey";
    public static final String SRC_FIELD_NAME = "srcfieldname";
    /**
     * 抵消固定字段集合
     */
    public static final Set<String> FIXED_FIELDS = new HashSet<>();
    static {
        // FIXED_FIELDS is a mutable HashSet: the final modifier only fixes the reference, so code
        // elsewhere can still add or remove keys, and every user of the class sees the change.
        // Because it is a set, a key added twice is kept once and the call does not fail.
        // Iteration order does not follow the order of these add calls. A contains lookup, for
        // example contains("qty"), is constant time on average. Keys are matched case-sensitively,
        // so "Qty" would not be found.
        FIXED_FIELDS.add("billno");
        FIXED_FIELDS.add("billstatus");
        FIXED_FIELDS.add("creator");
        FIXED_FIELDS.add("modifier");
        FIXED_FIELDS.add("auditor");
        FIXED_FIELDS.add("auditdate");
        FIXED_FIELDS.add("modifytime");
        FIXED_FIELDS.add("createtime");
        FIXED_FIELDS.add("org");
        FIXED_FIELDS.add("sno");
        FIXED_FIELDS.add("billid");
        FIXED_FIELDS.add("billentryid");
        FIXED_FIELDS.add("materialid");
        FIXED_FIELDS.add("okdate");
        FIXED_FIELDS.add("finishdate");
        FIXED_FIELDS.add("fordate");
        FIXED_FIELDS.add("setoffdate");
        FIXED_FIELDS.add("qty");
        FIXED_FIELDS.add("setoffqty");
        FIXED_FIELDS.add("setoffverid");
        FIXED_FIELDS.add("unitid");
        FIXED_FIELDS.add("rowno");
        FIXED_FIELDS.add("forecastqty");
        FIXED_FIELDS.add("remainqty");
        FIXED_FIELDS.add("epddate");
        FIXED_FIELDS.add("proorg");
        FIXED_FIELDS.add("rpddate");
        FIXED_FIELDS.add("outstockqty");
        FIXED_FIELDS.add("orderremainqty");
        FIXED_FIELDS.add("billtype");
        FIXED_FIELDS.add("sendgoodsdate");
        FIXED_FIELDS.add("toolid");
        FIXED_FIELDS.add("setid");
        FIXED_FIELDS.add("orderstatus");
        FIXED_FIELDS.add("planid");
        FIXED_FIELDS.add("planentryid");
        FIXED_FIELDS.add("kqdate");
        FIXED_FIELDS.add("execqty");
        FIXED_FIELDS.add("manufactureid");
        FIXED_FIELDS.add("srcmaterialid");
        FIXED_FIELDS.add("hwremainqty");
        FIXED_FIELDS.add("salremainqty");
        FIXED_FIELDS.add("isqtysetoff");
        FIXED_FIELDS.add("setofflogid");
        FIXED_FIELDS.add("trackid");
        FIXED_FIELDS.add("configid");
        FIXED_FIELDS.add("project");
        FIXED_FIELDS.add("planscope");
        FIXED_FIELDS.add("auxproperty");
        FIXED_FIELDS.add("proconfigid");
        FIXED_FIELDS.add("proproject");
        FIXED_FIELDS.add("proplanscope");
        FIXED_FIELDS.add("proauxproperty");
        FIXED_FIELDS.add("demandoffset");
        FIXED_FIELDS.add("reqmanufactureid");
        FIXED_FIELDS.add("demandoffproset");
        FIXED_FIELDS.add("setofftype");
        FIXED_FIELDS.add("promanufactureid");
        FIXED_FIELDS.add("saleorg");
        FIXED_FIELDS.add("reqorg");
        FIXED_FIELDS.add("reqbill");
        FIXED_FIELDS.add("probill");
        FIXED_FIELDS.add("reqexecdate");
        FIXED_FIELDS.add("reqbillid");
        FIXED_FIELDS.add("probillid");
        FIXED_FIELDS.add("srcwbs");
        FIXED_FIELDS.add("prowbs");
        FIXED_FIELDS.add("reqreqtype");
        FIXED_FIELDS.add("supreqtype");
        FIXED_FIELDS.add("sbilltype");
        FIXED_FIELDS.add("billtypetxt");
        FIXED_FIELDS.add("reqproductmodel");
        FIXED_FIELDS.add("proproductmodel");
    }
}
