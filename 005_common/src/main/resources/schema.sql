-- Tables of the fixed-assets module that its SQL reads and writes, with the columns that SQL names.
CREATE TABLE t_fa_additiondevrecord (
    fid BIGINT
);
CREATE TABLE t_fa_apply_asseet_detail (
    fnumber DECIMAL(23,10),
    fid BIGINT,
    famount DECIMAL(23,10),
    fbillstatus VARCHAR,
    fdetailid BIGINT,
    finventschemeid BIGINT,
    finventoryrecordid BIGINT,
    fconsigneeid BIGINT,
    finventschemeentryid BIGINT
);
CREATE TABLE t_fa_apply_repair (
    fnumber VARCHAR,
    fid BIGINT,
    famount DECIMAL(23,10),
    fbillstatus VARCHAR,
    fdetailid BIGINT,
    finventschemeid BIGINT,
    finventoryrecordid BIGINT,
    fconsigneeid BIGINT,
    finventschemeentryid BIGINT
);
CREATE TABLE t_fa_apply_repair_entry (
    fid BIGINT,
    fapplyusername VARCHAR,
    fbillstatus VARCHAR,
    fsenderid BIGINT,
    fbizstatus VARCHAR,
    fapplierid BIGINT,
    fassetqty DECIMAL(23,10),
    frealcardid BIGINT,
    fdetailid BIGINT,
    fbasedataid BIGINT,
    finventorytaskid BIGINT,
    finventorystate VARCHAR
);
CREATE TABLE t_fa_asset_apply (
    fid BIGINT,
    fbillstatus VARCHAR,
    fapplyusername VARCHAR,
    fsenderid BIGINT,
    fbizstatus VARCHAR,
    fapplierid BIGINT,
    fassetqty DECIMAL(23,10),
    frealcardid BIGINT,
    fdetailid BIGINT,
    fbasedataid BIGINT,
    finventorytaskid BIGINT,
    finventorystate VARCHAR
);
CREATE TABLE t_fa_asset_finentry (
    fid BIGINT,
    fseq INT,
    ffincardid BIGINT,
    foriginalfincardid BIGINT,
    fentryid BIGINT
);
CREATE TABLE t_fa_assetbook (
    fcurrentperiodid BIGINT,
    fid BIGINT,
    forgid BIGINT,
    fdepreuse VARCHAR,
    fismainbook VARCHAR,
    fenableperiodid BIGINT,
    fstatus VARCHAR,
    facctperiodtypeid BIGINT,
    fmxcloseperiodid BIGINT
);
CREATE TABLE t_fa_assetcategory (
    flevel INT,
    fid BIGINT
);
CREATE TABLE t_fa_assetdrawback (
    fid BIGINT,
    fapplyusername VARCHAR,
    fbillstatus VARCHAR,
    fsenderid BIGINT,
    fbizstatus VARCHAR,
    fapplierid BIGINT,
    fassetqty DECIMAL(23,10),
    frealcardid BIGINT,
    fdetailid BIGINT,
    fbasedataid BIGINT,
    finventorytaskid BIGINT,
    finventorystate VARCHAR
);
CREATE TABLE t_fa_assetdrawback_entry (
    fnumber VARCHAR,
    fid BIGINT,
    famount DECIMAL(23,10),
    fbillstatus VARCHAR,
    fdetailid BIGINT,
    finventschemeid BIGINT,
    finventoryrecordid BIGINT,
    fconsigneeid BIGINT,
    finventschemeentryid BIGINT,
    frealcardid BIGINT
);
CREATE TABLE t_fa_assetmanager_entry (
    fid BIGINT,
    fmanagerid BIGINT
);
CREATE TABLE t_fa_assetsplitbill (
    fentryid BIGINT,
    ffincardid BIGINT,
    fid BIGINT,
    fbillstatus VARCHAR,
    fvoucherflag VARCHAR
);
CREATE TABLE t_fa_assetsplitentry (
    fentryid BIGINT,
    fdepreuseid BIGINT,
    ffincardid BIGINT,
    fid BIGINT,
    faccumdepre DECIMAL(23,10),
    frealcardid BIGINT,
    fbillstatus VARCHAR
);
CREATE TABLE t_fa_assetsplitentry_d (
    fid BIGINT,
    fdetailid BIGINT,
    fentryid BIGINT,
    fseq INT,
    faccumdepre DECIMAL(23,10),
    ffinaccountdate TIMESTAMP,
    fpreusingamount DECIMAL(23,10),
    findex INT,
    fissourcecard VARCHAR,
    fassetcatid BIGINT,
    fbarcode VARCHAR,
    frealaccountdate TIMESTAMP,
    foriginmethodid BIGINT,
    fsupplierid BIGINT,
    fstoreplaceid BIGINT,
    fusestatusid BIGINT,
    fheadusepersonid BIGINT,
    fheadusedeptid BIGINT,
    fcostcentrerid BIGINT,
    fproductlineid BIGINT,
    fisfacility VARCHAR,
    fisstoraged VARCHAR,
    fdepreuseid BIGINT,
    fmonthaccumdeprechg DECIMAL(23,10),
    fcardnumber VARCHAR
);
CREATE TABLE t_fa_assettransfer (
    fid BIGINT,
    fapplyusername VARCHAR,
    fbillstatus VARCHAR,
    fsenderid BIGINT,
    fbizstatus VARCHAR,
    fapplierid BIGINT,
    fassetqty DECIMAL(23,10),
    frealcardid BIGINT,
    fdetailid BIGINT,
    fbasedataid BIGINT,
    finventorytaskid BIGINT,
    finventorystate VARCHAR
);
CREATE TABLE t_fa_assettransfer_entry (
    fnumber VARCHAR,
    fid BIGINT,
    famount DECIMAL(23,10),
    fbillstatus VARCHAR,
    fdetailid BIGINT,
    finventschemeid BIGINT,
    finventoryrecordid BIGINT,
    fconsigneeid BIGINT,
    finventschemeentryid BIGINT,
    frealcardid BIGINT
);
CREATE TABLE t_fa_billparam (
    fid BIGINT,
    forgid BIGINT,
    fcreatedate TIMESTAMP,
    fparam VARCHAR,
    fvalue VARCHAR,
    fenable VARCHAR,
    fsyspre VARCHAR,
    fbizcloudid VARCHAR,
    fbizappid VARCHAR,
    fparamtypeid BIGINT,
    fcanmodify VARCHAR
);
CREATE TABLE t_fa_booksynctask (
    fendtime TIMESTAMP,
    fstatus VARCHAR,
    ferrormsg VARCHAR,
    ferrormsg_tag VARCHAR,
    fid BIGINT
);
CREATE TABLE t_fa_booksynctaskentry (
    fid BIGINT,
    fentryid BIGINT,
    fseq INT,
    fentitytype VARCHAR,
    fbatchcard VARCHAR,
    fbatchcard_tag VARCHAR,
    fstatus VARCHAR,
    fbatchcnt INT,
    fbegintime TIMESTAMP,
    finstnode VARCHAR,
    fendtime TIMESTAMP,
    fbatchsynccnt INT,
    ferrormsg VARCHAR,
    ferrormsg_tag VARCHAR
);
CREATE TABLE t_fa_card_dynamic (
    fid BIGINT,
    frealcardid BIGINT,
    fassetbookid BIGINT,
    fentityname VARCHAR
);
CREATE TABLE t_fa_card_fin (
    frealcardid BIGINT,
    fbizperiodid BIGINT,
    fisneeddepre VARCHAR,
    fid BIGINT,
    fmonthdepre DECIMAL(23,10),
    fhisadddepreamt DECIMAL(23,10),
    fdeprerate DECIMAL(23,10),
    fdepredamount DECIMAL(23,10),
    faddidepreamount DECIMAL(23,10),
    faccumdepre DECIMAL(23,10),
    faddupyeardepre DECIMAL(23,10),
    fnetworth DECIMAL(23,10),
    fnetamount DECIMAL(23,10),
    fmonthorigvalchg DECIMAL(23,10),
    fmonthdeprechg DECIMAL(23,10),
    fyearorigvalchg DECIMAL(23,10),
    fmonthaccumdeprechg DECIMAL(23,10),
    frestartaddeddepre DECIMAL(23,10),
    frestartdepreamount DECIMAL(23,10),
    foriginalfincardid BIGINT,
    frealcardmasterid BIGINT,
    fdepreuseid BIGINT,
    fperiodid BIGINT,
    fendperiodid BIGINT,
    ffincardid BIGINT,
    fnumber VARCHAR,
    fdepremethodid BIGINT,
    fbillstatus VARCHAR,
    forg VARCHAR,
    fclearperiodid BIGINT,
    fassetcatid BIGINT,
    fentryid BIGINT,
    fdecval DECIMAL(23,10),
    ffinaccountdate TIMESTAMP,
    fleasedebtorigin DECIMAL(23,10),
    fleasedebtpresent DECIMAL(23,10),
    fnoconfirmfinancost DECIMAL(23,10),
    foriginalval DECIMAL(23,10),
    fpreusingamount DECIMAL(23,10),
    fworkloadunitid BIGINT,
    fpreresidualval DECIMAL(23,10)
);
CREATE TABLE t_fa_card_fin_lk (
    fid BIGINT,
    fpkid BIGINT,
    fseq INT,
    fstableid BIGINT,
    fsbillid BIGINT,
    fsid BIGINT
);
CREATE TABLE t_fa_card_fin_tc (
    ftid BIGINT,
    fttableid BIGINT,
    ftbillid BIGINT,
    fsbillid BIGINT,
    fsid BIGINT,
    fid BIGINT,
    fstableid BIGINT
);
CREATE TABLE t_fa_card_real (
    fid BIGINT,
    fsrcbillid BIGINT,
    forgid BIGINT,
    fbillstatus VARCHAR,
    fsourceflag VARCHAR,
    fmasterid BIGINT,
    fbizstatus VARCHAR,
    fheadusepersonid BIGINT,
    fbarcode VARCHAR,
    frealaccountdate TIMESTAMP,
    foriginmethodid BIGINT,
    fsupplierid BIGINT,
    fstoreplaceid BIGINT,
    fusestatusid BIGINT,
    fheadusedeptid BIGINT,
    fcostcentrerid BIGINT,
    fproductlineid BIGINT,
    fisfacility VARCHAR,
    fisstoraged VARCHAR,
    foriginaldata VARCHAR,
    fauditdate TIMESTAMP,
    fauditorid BIGINT,
    fbillno VARCHAR,
    fnumber VARCHAR,
    fassetname VARCHAR,
    fsrcbillentityname VARCHAR,
    fisinitialcard VARCHAR,
    fisbak VARCHAR,
    fbegindate TIMESTAMP,
    ftypeid BIGINT,
    fassetcatid BIGINT,
    fassetqty DECIMAL(23,10),
    funitid BIGINT
);
CREATE TABLE t_fa_card_real_lk (
    fid BIGINT,
    fsbillid BIGINT,
    fstableid BIGINT,
    fpkid BIGINT,
    fseq INT,
    fsid BIGINT,
    fassetqty_old DECIMAL(23,10),
    fassetqty DECIMAL(23,10)
);
CREATE TABLE t_fa_card_real_tc (
    fid BIGINT,
    fsid BIGINT,
    ftid BIGINT,
    fttableid BIGINT,
    ftbillid BIGINT,
    fsbillid BIGINT,
    fstableid BIGINT
);
CREATE TABLE t_fa_cardsyncentry (
    fid BIGINT,
    fdepreuseid BIGINT,
    fentryid BIGINT,
    ffincardid BIGINT,
    forgid BIGINT,
    fsyncstatus VARCHAR,
    fsyncinfo VARCHAR
);
CREATE TABLE t_fa_change_item (
    ftopic VARCHAR,
    fnumber VARCHAR,
    fid BIGINT,
    ffincardid BIGINT,
    fentryid BIGINT,
    fbeforefininfo VARCHAR,
    fbillstatus VARCHAR
);
CREATE TABLE t_fa_changebak_fin (
    fid BIGINT,
    fleasedebtorigin DECIMAL(23,10),
    fleasedebtpresent DECIMAL(23,10),
    fnoconfirmfinancost DECIMAL(23,10),
    fdepredamount DECIMAL(23,10),
    fpreusingamount DECIMAL(23,10),
    fdepremethodid BIGINT,
    foriginalval DECIMAL(23,10),
    fworkloadunitid BIGINT,
    fpreresidualval DECIMAL(23,10),
    faccumdepre DECIMAL(23,10),
    fdecval DECIMAL(23,10)
);
CREATE TABLE t_fa_changebill (
    fid BIGINT,
    forgid BIGINT,
    fnewchangetype VARCHAR,
    fbillstatus VARCHAR,
    fnumber VARCHAR,
    fchangedate TIMESTAMP,
    fsourceid BIGINT,
    fsourcetype VARCHAR
);
CREATE TABLE t_fa_changebill_chgitem (
    fid BIGINT,
    fbasedataid BIGINT,
    fentryid BIGINT
);
CREATE TABLE t_fa_changebillfinentry (
    ftopic VARCHAR,
    fnumber VARCHAR,
    fid BIGINT,
    ffincardid BIGINT,
    fentryid BIGINT,
    fbeforefininfo VARCHAR,
    fisadjustdepre VARCHAR,
    fbizdate TIMESTAMP,
    fafterfininfo VARCHAR,
    fbefcontractid BIGINT,
    faftcontractid BIGINT
);
CREATE TABLE t_fa_changebillmainentry (
    fid BIGINT,
    fentryid BIGINT,
    frealcardid BIGINT,
    fseq INT,
    fdepreuseid BIGINT,
    freason VARCHAR,
    fbasecurrencyid BIGINT,
    fbeforiginalval DECIMAL(23,10),
    faftoriginalval DECIMAL(23,10),
    fbefpreresidualval DECIMAL(23,10),
    faftpreresidualval DECIMAL(23,10),
    faftassetcatid BIGINT,
    fbefassetcatid BIGINT,
    faftusestatusid BIGINT,
    fbefusestatusid BIGINT,
    faftheadusedeptid BIGINT,
    fbefheadusedeptid BIGINT,
    fbefheadusepersonid BIGINT,
    faftheadusepersonid BIGINT,
    fbefstoreplaceid BIGINT,
    faftstoreplaceid BIGINT,
    fbefisstoraged VARCHAR,
    faftisstoraged VARCHAR,
    ffincardid BIGINT,
    fbefdepremethodid BIGINT,
    faftdepremethodid BIGINT,
    fisadjustdepre VARCHAR,
    fbefrealaccountdate TIMESTAMP,
    faftrealaccountdate TIMESTAMP,
    fbizdate TIMESTAMP,
    faftoriginmethodid BIGINT,
    fbeforiginmethodid BIGINT,
    fbefunitid BIGINT,
    faftunitid BIGINT,
    fbefassetamount DECIMAL(23,10),
    faftassetamount DECIMAL(23,10),
    fbefassetname VARCHAR,
    faftassetname VARCHAR,
    fbefsupplierid BIGINT,
    faftsupplierid BIGINT,
    fbefcostcentrerid BIGINT,
    faftcostcentrerid BIGINT,
    fbefworkloadunitid BIGINT,
    fbefpreusingamount DECIMAL(23,10),
    faftpreusingamount DECIMAL(23,10),
    fchangemodeid BIGINT,
    fdeletemodeid BIGINT,
    faddmodeid BIGINT,
    faftworkloadunitid BIGINT,
    fbefdepredamount DECIMAL(23,10),
    faftdepredamount DECIMAL(23,10),
    fcurrencyid BIGINT,
    foriginalvalchg DECIMAL(23,10),
    fbefleasedebtorigin DECIMAL(23,10),
    faftleasedebtorigin DECIMAL(23,10),
    fleasedebtoriginchg DECIMAL(23,10),
    fbefleasedebtpresent DECIMAL(23,10),
    faftleasedebtpresent DECIMAL(23,10),
    fleasedebtpresentchg DECIMAL(23,10),
    fbefnoconfirmfincost DECIMAL(23,10),
    faftnoconfirmfincost DECIMAL(23,10),
    fnoconfirmfincostchg DECIMAL(23,10),
    foriginalvaltp DECIMAL(23,10),
    faccumdepretp DECIMAL(23,10),
    fdecvaltp DECIMAL(23,10)
);
CREATE TABLE t_fa_changebillotherentry (
    fid BIGINT,
    fentryid BIGINT,
    frealcardid BIGINT,
    fdepreuseid BIGINT,
    fseq INT,
    freason VARCHAR,
    fbasecurrencyid BIGINT,
    fbeforiginalval DECIMAL(23,10),
    faftoriginalval DECIMAL(23,10),
    fbefpreresidualval DECIMAL(23,10),
    faftpreresidualval DECIMAL(23,10),
    ffincardid BIGINT,
    faftdepremethodid BIGINT,
    fbefdepremethodid BIGINT,
    fisadjustdepre VARCHAR,
    fbizdate TIMESTAMP,
    fbefpreusingamount DECIMAL(23,10),
    faftpreusingamount DECIMAL(23,10),
    fbefworkloadunitid BIGINT,
    fchangemodeid BIGINT,
    fdeletemodeid BIGINT,
    faddmodeid BIGINT,
    faftworkloadunitid BIGINT,
    fbefdepredamount DECIMAL(23,10),
    faftdepredamount DECIMAL(23,10),
    fcurrencyid BIGINT,
    foriginalvalchg DECIMAL(23,10),
    fbefleasedebtorigin DECIMAL(23,10),
    faftleasedebtorigin DECIMAL(23,10),
    fleasedebtoriginchg DECIMAL(23,10),
    fbefleasedebtpresent DECIMAL(23,10),
    faftleasedebtpresent DECIMAL(23,10),
    fleasedebtpresentchg DECIMAL(23,10),
    fbefnoconfirmfincost DECIMAL(23,10),
    faftnoconfirmfincost DECIMAL(23,10),
    fnoconfirmfincostchg DECIMAL(23,10),
    foriginalvaltp DECIMAL(23,10),
    faccumdepretp DECIMAL(23,10),
    fdecvaltp DECIMAL(23,10)
);
CREATE TABLE t_fa_changebillrealentry (
    fid BIGINT,
    fbasedataid BIGINT,
    fentryid BIGINT,
    frealcardid BIGINT,
    faftrealcardid BIGINT
);
CREATE TABLE t_fa_changefieldentry (
    fid BIGINT,
    frealcardid BIGINT,
    ffield VARCHAR,
    fchangeitemid BIGINT,
    fentryid BIGINT,
    fseq INT,
    fdepreuseid BIGINT,
    fcurrencyid BIGINT,
    fbasecurrencyid BIGINT,
    ffincardid BIGINT,
    freason VARCHAR,
    fisadjustdepre VARCHAR,
    fbizdate TIMESTAMP,
    fassetnumber VARCHAR,
    frealcardmasterid BIGINT,
    fchangemode VARCHAR,
    fdeletemode VARCHAR,
    faddmode VARCHAR,
    fbeforevalue VARCHAR,
    faftervalue VARCHAR
);
CREATE TABLE t_fa_changetype (
    fid BIGINT,
    fnumber VARCHAR
);
CREATE TABLE t_fa_changetype_entry (
    fid BIGINT,
    frealcardid BIGINT,
    ffield VARCHAR,
    fchangeitemid BIGINT
);
CREATE TABLE t_fa_clrbill (
    fsourcebillid BIGINT,
    fclearperiodid BIGINT,
    fclearsource VARCHAR,
    fid BIGINT,
    fmergeperiodid BIGINT,
    forgid BIGINT
);
CREATE TABLE t_fa_clrbillentry_d (
    fleasedebtorigin DECIMAL(23,10),
    fleasedebtpresent DECIMAL(23,10),
    fnoconfirmfincost DECIMAL(23,10),
    fid BIGINT,
    finrealcardid BIGINT,
    frealcardid BIGINT,
    fisclearall VARCHAR,
    fentrysid BIGINT
);
CREATE TABLE t_fa_data_asset (
    fbizstatus VARCHAR,
    fid BIGINT
);
CREATE TABLE t_fa_depre (
    fdeprestatus VARCHAR,
    fauditdate TIMESTAMP,
    fauditorid BIGINT,
    fassetbookid BIGINT,
    fdepreuseid BIGINT,
    fperiodid BIGINT,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fstatus VARCHAR,
    fid BIGINT,
    fismanual VARCHAR,
    ffromentityname VARCHAR,
    forgid BIGINT
);
CREATE TABLE t_fa_depreadjustbill (
    fid BIGINT,
    forgid BIGINT,
    fdepreuseid BIGINT,
    fperiodid BIGINT,
    fbillstatus VARCHAR
);
CREATE TABLE t_fa_depreadjustentry (
    frealcardid BIGINT,
    fid BIGINT
);
CREATE TABLE t_fa_depredetailentry (
    fid BIGINT,
    frealcardid BIGINT,
    fperiodid BIGINT,
    fentryid BIGINT,
    fdetailsid BIGINT,
    forgdutyid BIGINT,
    fsplitamount DECIMAL(23,10)
);
CREATE TABLE t_fa_depredetailsubentry (
    fid BIGINT,
    fentryid BIGINT,
    fasstype VARCHAR,
    fassid BIGINT
);
CREATE TABLE t_fa_depresplitdetail (
    fid BIGINT,
    frealcardid BIGINT,
    fperiodid BIGINT,
    fdetailsid BIGINT,
    forgid BIGINT,
    fdepreuseid BIGINT,
    fsplitdeptid BIGINT,
    fassetcatid BIGINT,
    ffincardid BIGINT
);
CREATE TABLE t_fa_depresplitsetup (
    fmsg VARCHAR,
    fid BIGINT,
    fendperiodid BIGINT,
    fdepreuseid BIGINT,
    frealcardid BIGINT,
    fstatus VARCHAR,
    fbeginperiodid BIGINT
);
CREATE TABLE t_fa_depresum_assentry (
    fasstype VARCHAR,
    fid BIGINT
);
CREATE TABLE t_fa_depreuse (
    fid BIGINT,
    ftaxdepre VARCHAR
);
CREATE TABLE t_fa_disdepre_log (
    fdeprestatus VARCHAR,
    fauditdate TIMESTAMP,
    fauditorid BIGINT,
    fassetbookid BIGINT,
    fdepreuseid BIGINT,
    fperiodid BIGINT,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fstatus VARCHAR,
    fid BIGINT,
    fismanual VARCHAR,
    ffromentityname VARCHAR,
    ffinishtime TIMESTAMP,
    fisnew VARCHAR
);
CREATE TABLE t_fa_disdepre_task (
    fid BIGINT,
    fentrystatus VARCHAR
);
CREATE TABLE t_fa_facility (
    fid BIGINT,
    fentryid BIGINT,
    fdevicename VARCHAR
);
CREATE TABLE t_fa_future_chg_fin_rel (
    fid BIGINT,
    fisgenfin VARCHAR,
    fisdeleted VARCHAR,
    fchangebillid BIGINT
);
CREATE TABLE t_fa_interest_detail (
    fid BIGINT,
    forgid BIGINT,
    fleasecontractid BIGINT,
    fdailyrate DECIMAL(23,10),
    fcurrencyid BIGINT
);
CREATE TABLE t_fa_interest_detail_e (
    fseq INT,
    fdate TIMESTAMP,
    fbeginbalance DECIMAL(23,10),
    fleaseliabint DECIMAL(23,10),
    fendbalance DECIMAL(23,10),
    frealdailyrate DECIMAL(23,10),
    fsourcetype VARCHAR,
    flatestdata VARCHAR,
    famortizationperiodid BIGINT,
    fcontractversion VARCHAR,
    fid BIGINT,
    fleaseliabpay DECIMAL(23,10),
    fentryid BIGINT
);
CREATE TABLE t_fa_invent_taskrule (
    fentryid BIGINT,
    fnumber VARCHAR,
    fid BIGINT,
    famount DECIMAL(23,10),
    fbillstatus VARCHAR,
    fdetailid BIGINT,
    finventschemeid BIGINT,
    fentrystatus VARCHAR,
    finventoryrecordid BIGINT,
    fconsigneeid BIGINT,
    finventschemeentryid BIGINT
);
CREATE TABLE t_fa_invent_taskrule_chk (
    fid BIGINT,
    fapplyusername VARCHAR,
    fbillstatus VARCHAR,
    fsenderid BIGINT,
    fbizstatus VARCHAR,
    fapplierid BIGINT,
    fassetqty DECIMAL(23,10),
    frealcardid BIGINT,
    fdetailid BIGINT,
    fbasedataid BIGINT,
    finventorytaskid BIGINT,
    finventorystate VARCHAR
);
CREATE TABLE t_fa_inventory_entrust (
    fnumber VARCHAR,
    fid BIGINT,
    famount DECIMAL(23,10),
    fbillstatus VARCHAR,
    finventoryrecordid BIGINT,
    finventschemeentryid BIGINT,
    fconsigneeid BIGINT,
    fdetailid BIGINT,
    finventschemeid BIGINT
);
CREATE TABLE t_fa_inventory_record (
    fheadusepersonid BIGINT,
    frealcardid BIGINT,
    finventorystate VARCHAR,
    fid BIGINT,
    fapplyusername VARCHAR,
    fbillstatus VARCHAR,
    fsenderid BIGINT,
    fbizstatus VARCHAR,
    fapplierid BIGINT,
    fassetqty DECIMAL(23,10),
    finventorytaskid BIGINT,
    fdetailid BIGINT,
    fbasedataid BIGINT,
    finventschemeentryid BIGINT,
    finventoryway VARCHAR,
    finventoryquantity DECIMAL(23,10),
    finventorytime TIMESTAMP,
    fdifference DECIMAL(23,10),
    fbookquantity DECIMAL(23,10),
    freason VARCHAR,
    finventoryuser BIGINT
);
CREATE TABLE t_fa_inventscheme (
    fid BIGINT,
    fbillstate VARCHAR
);
CREATE TABLE t_fa_lease_change_bill (
    feffectivedate TIMESTAMP,
    fleasecontractid BIGINT,
    fbillstatus VARCHAR,
    famortizationdate TIMESTAMP,
    forgid BIGINT,
    faftcontractid BIGINT,
    fbeforefininfo VARCHAR,
    fafterfininfo VARCHAR,
    fentryid BIGINT,
    fid BIGINT,
    fbefcontractid BIGINT,
    famortizationperiodid BIGINT,
    fauditdate TIMESTAMP
);
CREATE TABLE t_fa_lease_contract_new (
    frentsettlestatus VARCHAR,
    fmasterid BIGINT,
    fid BIGINT,
    fversion INT,
    fendleaseliab DECIMAL(23,10),
    fleasecontractid BIGINT,
    fleaseterminationdate TIMESTAMP,
    fsettledatemonth INT,
    famortizationperiodid BIGINT,
    forgid BIGINT,
    fisbak VARCHAR,
    fbegindate TIMESTAMP,
    ftypeid BIGINT,
    finitconfirmdate TIMESTAMP,
    fsourcetype VARCHAR,
    fisexempt VARCHAR,
    fstatus VARCHAR,
    faccountdate TIMESTAMP,
    fleaseliabori DECIMAL(23,10),
    fleaseliab DECIMAL(23,10),
    fleaseliaboribalance DECIMAL(23,10),
    fleaseliabbalance DECIMAL(23,10),
    fleaseenddate TIMESTAMP
);
CREATE TABLE t_fa_lease_debit_balance (
    fleasecontractid BIGINT,
    fcontractmasterid BIGINT,
    famortizationperiodid BIGINT,
    forgid BIGINT,
    fid BIGINT,
    fcurrencyid BIGINT,
    fdeadlinedate TIMESTAMP,
    finterestbalance DECIMAL(23,10),
    fleaseliaboribalbance DECIMAL(23,10)
);
CREATE TABLE t_fa_lease_init (
    fid BIGINT,
    forgid BIGINT,
    fcurrentperiodid BIGINT,
    fperiodtypeid BIGINT,
    fenableperiodid BIGINT
);
CREATE TABLE t_fa_lease_rent_settle (
    frent DECIMAL(23,10),
    fid BIGINT,
    fmasterid BIGINT,
    fversion INT,
    fendleaseliab DECIMAL(23,10),
    fleasecontractid BIGINT,
    fsettledatemonth INT,
    famortizationperiodid BIGINT,
    forgid BIGINT,
    finterest DECIMAL(23,10),
    finterestdays INT,
    fsourcetype VARCHAR
);
CREATE TABLE t_fa_lease_term_records (
    fid BIGINT,
    famortizationperiodid BIGINT,
    fleasecontractid BIGINT,
    fundotermination VARCHAR
);
CREATE TABLE t_fa_masterid_upgrade_log (
    fid BIGINT,
    fbilltype VARCHAR,
    fbizstatus VARCHAR
);
CREATE TABLE t_fa_merge_in (
    finrealcardid BIGINT,
    fid BIGINT,
    frealcardid BIGINT,
    fisclearall VARCHAR
);
CREATE TABLE t_fa_mergebill (
    fid BIGINT,
    fmergeperiodid BIGINT,
    fclearperiodid BIGINT
);
CREATE TABLE t_fa_orgmanagers (
    fid BIGINT,
    fbasedataid BIGINT
);
CREATE TABLE t_fa_purchasebill (
    fid BIGINT
);
CREATE TABLE t_fa_purchasebillentry (
    fid BIGINT,
    fassetqtyleft DECIMAL(23,10),
    fentryid BIGINT
);
CREATE TABLE t_fa_rpt_mediate (
    fid BIGINT,
    fsourceid BIGINT,
    fassetnumber VARCHAR,
    fsourcetype VARCHAR,
    fchangetype VARCHAR,
    fchangemodeid BIGINT
);
CREATE TABLE t_fa_storekeeper (
    fid BIGINT,
    forgid BIGINT,
    fenable VARCHAR,
    frole VARCHAR
);
CREATE TABLE t_fa_upgraded_data (
    fupgradedid BIGINT,
    fpurpose VARCHAR,
    fid BIGINT,
    fupgradedentieyname VARCHAR
);
