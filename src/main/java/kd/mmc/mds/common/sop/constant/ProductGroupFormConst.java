/*
 * String keys for the entity mds_productgroup and its fields, including the entryentity entry
 * rows, so code reading or writing product groups can share one spelling of each key.
 */
package kd.mmc.mds.common.sop.constant;

public class ProductGroupFormConst {

    public final static String ENTITYKEY = "mds_productgroup";
    public final static String PRODUCTLINEID = "productline.id";
    public final static String PRODUCTLINE = "productline";
    public static final String STATUS = "status";
    public static final String ENTRYENTITY = "entryentity";
    public static final String MATERIAL = "material";
    public static final String REPLACEMATERIELNAME = "replacematerielname";
    public static final String unit = "unit";
    public static final String ISDEFAULT = "isdefault";
}
