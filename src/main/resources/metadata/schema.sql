CREATE TABLE IF NOT EXISTS t_mds_fnreportbk AS SELECT * FROM t_mds_fnreport WITH NO DATA;
