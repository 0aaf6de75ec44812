// Stand-in of a neighbouring module: the result of a calculation step, stored by its alias.
package kd.mpscmm.msplan.mservice.service.mrp;

public enum ExecuteStatus {
    RUNNING, FINISHED, ERROR_STOP;

    public String getAlias() { return name(); }
}
