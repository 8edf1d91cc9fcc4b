-- Stand-in for the host platform: plain, in-memory replacement of the tables of other products.
-- Tables of other products that the fixed-assets SQL reads and writes, with the columns it names.
CREATE TABLE t_ai_daptracker (
    fid BIGINT,
    fvoucherid BIGINT,
    fbilltype VARCHAR,
    fsourcebillid BIGINT,
    fperiodid BIGINT,
    forgid BIGINT
);
CREATE TABLE t_bas_sysparameter (
    fid BIGINT,
    fdata VARCHAR,
    forgid BIGINT,
    fparamid BIGINT
);
CREATE TABLE t_bd_accountbooks (
    forgid BIGINT,
    faccounttableid BIGINT,
    fid BIGINT
);
CREATE TABLE t_bd_assetbookentry (
    fid BIGINT,
    fbasedataid BIGINT
);
CREATE TABLE t_bd_period (
    fid BIGINT,
    fbegindate TIMESTAMP,
    fenddate TIMESTAMP,
    ftypeid BIGINT,
    fisadjustperiod VARCHAR,
    fsrcbillid BIGINT,
    fsrcbillentityname VARCHAR,
    fisbak VARCHAR
);
CREATE TABLE t_botp_billtracker (
    ftbillid BIGINT,
    fttableid BIGINT,
    fid BIGINT,
    fsbillid BIGINT,
    fstableid BIGINT,
    fcreatetime TIMESTAMP
);
CREATE TABLE t_fcm_checkitemstatus (
    fid BIGINT,
    fcheckitemid BIGINT,
    fuseorgid BIGINT,
    fiseffective VARCHAR,
    fsubbizappid BIGINT
);
CREATE TABLE t_gl_voucher (
    fnumber VARCHAR,
    fid BIGINT
);
