/*
 * Loads the set-off result of the scheme's set-off setting (mds_fnreport rows of the setting, which
 * each set-off run replaces, so they are its latest result) as net demand, in the columns of
 * VrdsLoadDataHandler: the matched part of each order (setofftype A, setoffqty) and its unmatched
 * rest (C, remainqty) at the order date, and the forecast no order consumed (D, remainqty) at the
 * forecast date; rows after the outlook date are left out.
 */
package kd.mmc.mds.common.plancalc.source.loadhandler.impl;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SetoffLoadDataHandler extends VrdsLoadDataHandler {

    public SetoffLoadDataHandler(DynamicObject scheme, Date outlookDate) {
        super(scheme.getDynamicObject(scheme.containsProperty("sourcename") ? "sourcename" : "forecast").getPkValue(), outlookDate, null);
    }

    @Override
    protected DataSet query() {
        return query("A", "okdate", "setoffqty", "reqorg").union(query("C", "okdate", "remainqty", "reqorg"))
                .union(query("D", "fordate", "remainqty", "proorg"));
    }

    private DataSet query(String setofftype, String date, String qty, String org) {
        String select = "id,cast(0 as bigint) as fcvrnnum,materialid as fmaterialid,unitid as fbaseunitid," + date + " as fdatenode,"
                + qty + " as ffcqty," + org + " as fprodorg,unitid.precision as fprecision,unitid.precisionaccount as fprecisionaccount,"
                + "cast(0 as bigint) as ftarget_version_id,'' as curcytype";
        QFilter filter = new QFilter("setid", "=", sourceId).and(new QFilter("setofftype", "=", setofftype))
                .and(new QFilter(qty, ">", 0)).and(new QFilter(date, "<=", outlookDate));
        return QueryServiceHelper.queryDataSet("setoffData", "mds_fnreport", select, new QFilter[] {filter}, null);
    }
}
