-- Seed of the README's "Split a plan version": org 1, unit 21 (2 decimals), source version 1 (month, cytype 3) with
-- two rows for October 2024, target version 2 (week, cytype 1), and org 1's workdays from Sep 30 to Nov 2 2024.
-- The tables are made here if the stand-in has not made them yet; it adds their other columns at its start.
CREATE TABLE IF NOT EXISTS t_mds_vrds (fid BIGINT PRIMARY KEY, fnumber VARCHAR, fcytype VARCHAR, fvertype VARCHAR, fcreateorgid BIGINT);
CREATE TABLE IF NOT EXISTS t_mds_fcdata (fid BIGINT PRIMARY KEY, ffcvrnnum BIGINT);
CREATE TABLE IF NOT EXISTS t_mds_fcdatadtlent (fentryid BIGINT PRIMARY KEY, fid BIGINT, fmaterialid BIGINT, fbaseunitid BIGINT,
  fprodorg BIGINT, fdatenode TIMESTAMP, ffcqty DECIMAL(38,10));
CREATE TABLE IF NOT EXISTS t_bd_measureunits (fid BIGINT PRIMARY KEY, fprecision INT, fprecisionaccount VARCHAR);
CREATE TABLE IF NOT EXISTS t_mpdm_workcalendar (fid BIGINT PRIMARY KEY, forgid BIGINT, fworkdate TIMESTAMP, fdateproperty VARCHAR);
INSERT INTO t_mds_vrds (fid, fnumber, fcytype, fvertype, fcreateorgid) VALUES (1, 'MONTH', '3', '0', 1), (2, 'WEEK', '1', '0', 1);
INSERT INTO t_bd_measureunits (fid, fprecision, fprecisionaccount) VALUES (21, 2, '1');
INSERT INTO t_mds_fcdata (fid, ffcvrnnum) VALUES (10, 1);
INSERT INTO t_mds_fcdatadtlent (fentryid, fid, fmaterialid, fbaseunitid, fprodorg, fdatenode, ffcqty)
  VALUES (11, 10, 501, 21, 1, DATE '2024-10-01', 100), (12, 10, 502, 21, 1, DATE '2024-10-15', 40);
INSERT INTO t_mpdm_workcalendar (fid, forgid, fworkdate, fdateproperty)
  SELECT 100 + X, 1, DATEADD(DAY, X, DATE '2024-09-30'), CASE WHEN ISO_DAY_OF_WEEK(DATEADD(DAY, X, DATE '2024-09-30')) < 6 THEN '1' ELSE '0' END FROM SYSTEM_RANGE(0, 33);
