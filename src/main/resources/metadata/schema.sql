CREATE TABLE IF NOT EXISTS t_mds_fnreportbk AS SELECT * FROM t_mds_fnreport WITH NO DATA;
MERGE INTO t_sch_taskdefine (fid, fnumber, fname, fclassname) KEY (fid) VALUES ('MDS_PLANDATASPLITCALC', 'MDS_PLANDATASPLITCALC', 'Split a plan version', 'kd.mmc.mds.formplugin.PlanDataSplitCalcTask');
