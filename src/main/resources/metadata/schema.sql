CREATE TABLE IF NOT EXISTS t_mds_fnreportbk AS SELECT * FROM t_mds_fnreport WITH NO DATA;
MERGE INTO t_sch_taskdefine (fid, fnumber, fname, fclassname) KEY (fid) VALUES ('MDS_PLANDATASPLITCALC', 'MDS_PLANDATASPLITCALC', 'Split a plan version', 'kd.mmc.mds.formplugin.PlanDataSplitCalcTask');
CREATE TABLE IF NOT EXISTS t_mds_receivedata (fid BIGINT PRIMARY KEY, fmaterialid BIGINT DEFAULT 0, ftargetdate TIMESTAMP,
  fqty DECIMAL(38,10) DEFAULT 0, ffcvrnnum BIGINT DEFAULT 0, fbaseunitid BIGINT DEFAULT 0, fprodorg BIGINT DEFAULT 0,
  fproductmodel_p BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_mds_fcdatadtlentbk (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT DEFAULT 0,
  fmaterialid BIGINT DEFAULT 0, fcycletyped VARCHAR DEFAULT '', fdatenode TIMESTAMP, ffcqty DECIMAL(38,10) DEFAULT 0,
  fnowqty DECIMAL(38,10) DEFAULT 0, fqtysrc VARCHAR DEFAULT '', fplangp BIGINT DEFAULT 0, fwriteoffnum DECIMAL(38,10) DEFAULT 0,
  fprodorg BIGINT DEFAULT 0, fbaseunitid BIGINT DEFAULT 0, fremark VARCHAR DEFAULT '', fverid BIGINT DEFAULT 0,
  fweekrollid BIGINT DEFAULT 0);
