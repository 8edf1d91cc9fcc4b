/*
 * Moves the change records of change bills, one t_fa_changefieldentry row per changed card field,
 * into one row per real card and depreciation use in the main book or other book entry table. The
 * constructor fixes the mode: standard columns from the static maps, which may insert missing
 * rows, or extension columns from fa_change_dept metadata, which only update existing rows.
 * executeUpgradeService skips bills already recorded for that mode and runs batches of up to 1000
 * bills, each in a new transaction. Per batch, handler methods fill one DTO per bill,
 * queryCardData caches card values, setOneEntryData builds rows into shared SQL buffers, and
 * insertOrUpdate2DB writes them before the bills are recorded.
 */
package kd.fi.fa.business.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.service.api.FaChangeBillEntryFieldUpgradeService;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Holds per-run state in instance fields (extension maps, card field maps, SQL parameter buffers),
 * so one instance serves one mode and its batches run one after another; the buffers are filled
 * and cleared per batch by insertOrUpdateMainOtherEntry.
 */
public class FaChangeBillEntryFieldUpgradeServiceImpl implements FaChangeBillEntryFieldUpgradeService {

    public static final Log log = LogFactory.getLog(FaChangeBillEntryFieldUpgradeServiceImpl.class);

    /**
     * Number of pending change bills gathered before doUpgrade4OneBatch runs them in one
     * transaction; e.g. 2500 pending bills give batches of 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE_MAX = 1000;

    /**
     * Upper bound on card ids per IN query in queryCardData, which splits larger id sets into
     * several queries of at most this many ids.
     */
    private static final int BATCH_SIZE_QUERY_CARD = 5000;

    /**
     * fpurpose value in t_fa_upgraded_data for bills done in standard mode; read by
     * getAlreadyUpgradedIds and written by insertUpgradeRecords, so the two modes track their
     * finished bills apart.
     */
    private static final String PURPOSE_CHANGEBILL_STANDARDFIELDS = "changebillStandardFields";

    /**
     * fpurpose value for bills done in extension mode, kept apart from the standard purpose so a
     * bill can be upgraded once per mode.
     */
    private static final String PURPOSE_CHANGEBILL_EXTFIELDS = "changebillExtFields";

    /**
     * Joins real card id and depreciation use id into the group key, e.g. 1001 and 2002 give
     * "1001_2002"; insertOrUpdateMainOtherEntry splits on it again to get both ids back.
     */
    private static final String SEPARATOR = "_";

    /**
     * Prefixes of main entry property names for before and after values; stripping them yields the
     * card field name, e.g. m_bef_originalval gives originalval.
     */
    private static final String MBEF_PREFIX = "m_bef_";

    private static final String MAFT_PREFIX = "m_aft_";

    /**
     * The same before and after prefixes for properties of the other entry, e.g. o_aft_depremethod
     * gives depremethod.
     */
    private static final String OBEF_PREFIX = "o_bef_";

    private static final String OAFT_PREFIX = "o_aft_";

    /**
     * Target tables for insert2DB and update2DB, chosen by whether the row belongs to the main
     * book.
     */
    private static final String TABLE_NAME_MAINENTRY = "t_fa_changebillmainentry";

    private static final String TABLE_NAME_OTHERENTRY = "t_fa_changebillotherentry";

    /**
     * Reads every change bill; executeUpgradeService replaces the trailing semicolon with a
     * fcreatetime filter when endTime is set, so that semicolon must stay the only one in the
     * string.
     */
    private static final String CHANGEBILL_QUERY_SQL = "select fid,forgid,fnewchangetype from t_fa_changebill;";

    /**
     * Filled by insert2DB with table name, column list and placeholder list through positional
     * format arguments.
     */
    private static final String INSERT_TEMPLATE_SQL =
        "INSERT INTO %1$s (%2$s) VALUES (%3$s);";

    /**
     * Filled by update2DB with table name and the SET clause; the entry id is bound to the last
     * placeholder.
     */
    private static final String UPDATE_TEMPLATE_SQL =
        "UPDATE %1$s SET %2$s WHERE fentryid= ?;";

    /**
     * Reads the bill ids already recorded under one purpose.
     */
    private static final String QUERY_RECORD_IDS_SQL = "select fupgradedid from t_fa_upgraded_data where fpurpose = ?;";

    /**
     * Records one finished bill: generated id, bill id, entity name and purpose.
     */
    private static final String INSERT_RECORD_IDS_SQL =
        "INSERT INTO t_fa_upgraded_data(fid, fupgradedid, fupgradedentieyname, fpurpose) VALUES(?,?,?,?)";

    /**
     * Chooses the mode for the whole instance: true writes the fixed standard columns and may
     * insert entry rows, false writes only the extension columns found in metadata and needs the
     * entry rows to exist.
     */
    private boolean isStandardFields = false;

    /**
     * Optional upper bound on fcreatetime of the bills read; null reads all bills.
     */
    private Date endTime = null;

    /**
     * Standard main entry columns keyed by table column, each with the entity property name and
     * value type; the key set drives both insert and update column lists, and setOneEntryData and
     * valActualHandler look types up here by column. Filled once in the static block and only read
     * afterwards.
     */
    private static Map<String, EntryFieldAndTypeInfo> mainEntryStandardFieldMap = new HashMap<>(16);

    /**
     * Same layout as the main map for the other entry, with o_ property names and without the
     * real-card columns such as asset category, use status or store place.
     */
    private static Map<String, EntryFieldAndTypeInfo> otherEntryStandardFieldMap = new HashMap<>(16);

    /**
     * Standard fieldentry columns; handlerExtFieldsAndTypeEnum uses their property names to tell
     * extension properties apart.
     */
    private static Map<String, EntryFieldAndTypeInfo> fieldEntryStandardFieldMap = new HashMap<>(16);

    /**
     * Extension columns of the main entry keyed by column alias, filled by
     * handlerExtFieldsAndTypeEnum in extension mode and empty in standard mode; its keys become
     * the main update column list.
     */
    private Map<String, EntryFieldAndTypeInfo> mainEntryExtFieldMap = new HashMap<>(16);

    /**
     * Extension columns of the other entry, with the same layout and use as the main one.
     */
    private Map<String, EntryFieldAndTypeInfo> otherEntryExtFieldMap = new HashMap<>(16);

    /**
     * Extension columns of fieldentry; fieldEntrySourceDataHandler selects them and keeps their
     * values per row, where setOneEntryData can copy them into entry columns of the same name.
     */
    private Map<String, EntryFieldAndTypeInfo> fieldEntryExtFieldMap = new HashMap<>(16);

    /**
     * Sub-entity types of fa_change_dept, set only in extension mode by init; standard mode leaves
     * them null and never reads them.
     */
    private EntityType mainEntityType = null;

    private EntityType otherEntityType = null;

    private EntityType fieldEntityType = null;

    /**
     * Column list and pending rows for inserts; the columns are all standard keys except fentryid,
     * since insert2DB adds fid and a new fentryid itself.
     */
    private InsertSqlParam mainEntryInsertSqlParam = null;

    private InsertSqlParam otherEntryInsertSqlParam = null;

    /**
     * Column list and pending rows for updates, keyed by entry id so several groups hitting one
     * entry merge into one UPDATE.
     */
    private UpdateSqlParam mainEntryUpdateSqlParam = null;

    private UpdateSqlParam otherEntryUpdateSqlParam = null;

    /**
     * Org id to depreciation use id of that org's main book (fismainbook = '1'); a group goes to
     * the main entry only when its depreciation use id equals this value.
     */
    private Map<Long, Long> mainBookOrgId2DepreuseIdMap = new HashMap<>(16);

    /**
     * Real card property name to t_fa_card_real column, used to select card values aliased by
     * property name; fixed in standard mode, found from metadata in extension mode.
     */
    private Map<String, String> realCanChangeFieldMap = new HashMap<>(16);

    /**
     * Financial card property name to t_fa_card_fin column, used the same way for financial cards
     * and the financial backup query; it also supplies originalval, accumdepre and decval for the
     * time point columns.
     */
    private Map<String, String> finCanChangeFieldMap = new HashMap<>(16);

    static {
        // Keys are table columns, values hold the property name used to find the card field and
        // the type used by valActualHandler; fentryid and fseq are never filled from card data,
        // and columns ending in chg are computed as after minus before.
        mainEntryStandardFieldMap.put("fentryid", new EntryFieldAndTypeInfo("id", "fentryid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("fseq", new EntryFieldAndTypeInfo("seq", "fseq", FieldTypeEnum.INTEGER));
        mainEntryStandardFieldMap
            .put("frealcardid", new EntryFieldAndTypeInfo("m_realcard", "frealcardid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap
            .put("fdepreuseid", new EntryFieldAndTypeInfo("m_depreuse", "fdepreuseid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("freason", new EntryFieldAndTypeInfo("m_reason", "freason", FieldTypeEnum.STRING));
        mainEntryStandardFieldMap.put("fbasecurrencyid",
            new EntryFieldAndTypeInfo("m_basecurrency", "fbasecurrencyid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("fbeforiginalval",
            new EntryFieldAndTypeInfo("m_bef_originalval", "fbeforiginalval", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap.put("faftoriginalval",
            new EntryFieldAndTypeInfo("m_aft_originalval", "faftoriginalval", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap.put("fbefpreresidualval",
            new EntryFieldAndTypeInfo("m_bef_preresidualval", "fbefpreresidualval", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap.put("faftpreresidualval",
            new EntryFieldAndTypeInfo("m_aft_preresidualval", "faftpreresidualval", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap
            .put("faftassetcatid", new EntryFieldAndTypeInfo("m_aft_assetcat", "faftassetcatid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap
            .put("fbefassetcatid", new EntryFieldAndTypeInfo("m_bef_assetcat", "fbefassetcatid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("faftusestatusid",
            new EntryFieldAndTypeInfo("m_aft_usestatus", "faftusestatusid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("fbefusestatusid",
            new EntryFieldAndTypeInfo("m_bef_usestatus", "fbefusestatusid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("faftheadusedeptid",
            new EntryFieldAndTypeInfo("m_aft_headusedept", "faftheadusedeptid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("fbefheadusedeptid",
            new EntryFieldAndTypeInfo("m_bef_headusedept", "fbefheadusedeptid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("fbefheadusepersonid",
            new EntryFieldAndTypeInfo("m_bef_headuseperson", "fbefheadusepersonid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("faftheadusepersonid",
            new EntryFieldAndTypeInfo("m_aft_headuseperson", "faftheadusepersonid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("fbefstoreplaceid",
            new EntryFieldAndTypeInfo("m_bef_storeplace", "fbefstoreplaceid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("faftstoreplaceid",
            new EntryFieldAndTypeInfo("m_aft_storeplace", "faftstoreplaceid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("fbefisstoraged",
            new EntryFieldAndTypeInfo("m_bef_isstoraged", "fbefisstoraged", FieldTypeEnum.BOOLEANSTR));
        mainEntryStandardFieldMap.put("faftisstoraged",
            new EntryFieldAndTypeInfo("m_aft_isstoraged", "faftisstoraged", FieldTypeEnum.BOOLEANSTR));
        mainEntryStandardFieldMap.put("ffincardid", new EntryFieldAndTypeInfo("m_fincard", "ffincardid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("fbefdepremethodid",
            new EntryFieldAndTypeInfo("m_bef_depremethod", "fbefdepremethodid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("faftdepremethodid",
            new EntryFieldAndTypeInfo("m_aft_depremethod", "faftdepremethodid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("fisadjustdepre",
            new EntryFieldAndTypeInfo("m_isadjustdepre", "fisadjustdepre", FieldTypeEnum.BOOLEANSTR));
        mainEntryStandardFieldMap.put("fbefrealaccountdate",
            new EntryFieldAndTypeInfo("m_bef_realaccountdate", "fbefrealaccountdate", FieldTypeEnum.DATE));
        mainEntryStandardFieldMap.put("faftrealaccountdate",
            new EntryFieldAndTypeInfo("m_aft_realaccountdate", "faftrealaccountdate", FieldTypeEnum.DATE));
        mainEntryStandardFieldMap.put("fbizdate", new EntryFieldAndTypeInfo("m_bizdate", "fbizdate", FieldTypeEnum.DATE));
        mainEntryStandardFieldMap.put("faftoriginmethodid",
            new EntryFieldAndTypeInfo("m_aft_originmethod", "faftoriginmethodid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("fbeforiginmethodid",
            new EntryFieldAndTypeInfo("m_bef_originmethod", "fbeforiginmethodid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("fbefunitid", new EntryFieldAndTypeInfo("m_bef_unit", "fbefunitid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("faftunitid", new EntryFieldAndTypeInfo("m_aft_unit", "faftunitid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap
            .put("fbefassetamount", new EntryFieldAndTypeInfo("m_bef_assetamount", "fbefassetamount", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap
            .put("faftassetamount", new EntryFieldAndTypeInfo("m_aft_assetamount", "faftassetamount", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap
            .put("fbefassetname", new EntryFieldAndTypeInfo("m_bef_assetname", "fbefassetname", FieldTypeEnum.STRING));
        mainEntryStandardFieldMap
            .put("faftassetname", new EntryFieldAndTypeInfo("m_aft_assetname", "faftassetname", FieldTypeEnum.STRING));
        mainEntryStandardFieldMap
            .put("fbefsupplierid", new EntryFieldAndTypeInfo("m_bef_supplier", "fbefsupplierid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap
            .put("faftsupplierid", new EntryFieldAndTypeInfo("m_aft_supplier", "faftsupplierid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("fbefcostcentrerid",
            new EntryFieldAndTypeInfo("m_bef_costcentrer", "fbefcostcentrerid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("faftcostcentrerid",
            new EntryFieldAndTypeInfo("m_aft_costcentrer", "faftcostcentrerid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("fbefworkloadunitid",
            new EntryFieldAndTypeInfo("m_bef_workloadunit", "fbefworkloadunitid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("fbefpreusingamount",
            new EntryFieldAndTypeInfo("m_bef_preusingamount", "fbefpreusingamount", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap.put("faftpreusingamount",
            new EntryFieldAndTypeInfo("m_aft_preusingamount", "faftpreusingamount", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap
            .put("fchangemodeid", new EntryFieldAndTypeInfo("m_changemode", "fchangemodeid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap
            .put("fdeletemodeid", new EntryFieldAndTypeInfo("m_deletemode", "fdeletemodeid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("faddmodeid", new EntryFieldAndTypeInfo("m_addmode", "faddmodeid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("faftworkloadunitid",
            new EntryFieldAndTypeInfo("m_aft_workloadunit", "faftworkloadunitid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap
            .put("fbefdepredamount", new EntryFieldAndTypeInfo("m_bef_depredamount", "fbefdepredamount", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap
            .put("faftdepredamount", new EntryFieldAndTypeInfo("m_aft_depredamount", "faftdepredamount", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap
            .put("fcurrencyid", new EntryFieldAndTypeInfo("m_currency", "fcurrencyid", FieldTypeEnum.LONG));
        mainEntryStandardFieldMap.put("foriginalvalchg",
            new EntryFieldAndTypeInfo("m_originalval_chg", "foriginalvalchg", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap.put("fbefleasedebtorigin",
            new EntryFieldAndTypeInfo("m_bef_leasedebtorigin", "fbefleasedebtorigin", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap.put("faftleasedebtorigin",
            new EntryFieldAndTypeInfo("m_aft_leasedebtorigin", "faftleasedebtorigin", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap.put("fleasedebtoriginchg",
            new EntryFieldAndTypeInfo("m_leasedebtorigin_chg", "fleasedebtoriginchg", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap.put("fbefleasedebtpresent",
            new EntryFieldAndTypeInfo("m_bef_leasedebtpresent", "fbefleasedebtpresent", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap.put("faftleasedebtpresent",
            new EntryFieldAndTypeInfo("m_aft_leasedebtpresent", "faftleasedebtpresent", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap.put("fleasedebtpresentchg",
            new EntryFieldAndTypeInfo("m_leasedebtpresent_chg", "fleasedebtpresentchg", FieldTypeEnum.NUMBER));
        // 未确认融资费用
        mainEntryStandardFieldMap.put("fbefnoconfirmfincost",
            new EntryFieldAndTypeInfo("m_bef_noconfirmfincost", "fbefnoconfirmfincost", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap.put("faftnoconfirmfincost",
            new EntryFieldAndTypeInfo("m_aft_noconfirmfincost", "faftnoconfirmfincost", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap.put("fnoconfirmfincostchg",
            new EntryFieldAndTypeInfo("m_noconfirmfincost_chg", "fnoconfirmfincostchg", FieldTypeEnum.NUMBER));

        // 时点数据字段
        mainEntryStandardFieldMap.put("foriginalvaltp", new EntryFieldAndTypeInfo("m_originalval_tp", "foriginalvaltp", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap.put("faccumdepretp", new EntryFieldAndTypeInfo("m_accumdepre_tp", "faccumdepretp", FieldTypeEnum.NUMBER));
        mainEntryStandardFieldMap.put("fdecvaltp", new EntryFieldAndTypeInfo("m_decval_tp", "fdecvaltp", FieldTypeEnum.NUMBER));

        otherEntryStandardFieldMap.put("fentryid", new EntryFieldAndTypeInfo("id", "fentryid", FieldTypeEnum.LONG));
        otherEntryStandardFieldMap.put("fseq", new EntryFieldAndTypeInfo("seq", "fseq", FieldTypeEnum.INTEGER));
        otherEntryStandardFieldMap
            .put("frealcardid", new EntryFieldAndTypeInfo("o_realcard", "frealcardid", FieldTypeEnum.LONG));
        otherEntryStandardFieldMap
            .put("fdepreuseid", new EntryFieldAndTypeInfo("o_depreuse", "fdepreuseid", FieldTypeEnum.LONG));
        otherEntryStandardFieldMap.put("freason", new EntryFieldAndTypeInfo("o_reason", "freason", FieldTypeEnum.STRING));
        otherEntryStandardFieldMap.put("fbasecurrencyid",
            new EntryFieldAndTypeInfo("o_basecurrency", "fbasecurrencyid", FieldTypeEnum.LONG));
        otherEntryStandardFieldMap.put("fbeforiginalval",
            new EntryFieldAndTypeInfo("o_bef_originalval", "fbeforiginalval", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("faftoriginalval",
            new EntryFieldAndTypeInfo("o_aft_originalval", "faftoriginalval", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("fbefpreresidualval",
            new EntryFieldAndTypeInfo("o_bef_preresidualval", "fbefpreresidualval", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("faftpreresidualval",
            new EntryFieldAndTypeInfo("o_aft_preresidualval", "faftpreresidualval", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("ffincardid", new EntryFieldAndTypeInfo("o_fincard", "ffincardid", FieldTypeEnum.LONG));
        otherEntryStandardFieldMap
            .put("faftdepremethodid", new EntryFieldAndTypeInfo("o_aft_depremethod", "faftdepremethodid", FieldTypeEnum.LONG));
        otherEntryStandardFieldMap.put("fbefdepremethodid",
            new EntryFieldAndTypeInfo("o_bef_depremethod", "fbefdepremethodid", FieldTypeEnum.LONG));
        otherEntryStandardFieldMap.put("fisadjustdepre",
            new EntryFieldAndTypeInfo("o_isadjustdepre", "fisadjustdepre", FieldTypeEnum.BOOLEANSTR));
        otherEntryStandardFieldMap.put("fbizdate", new EntryFieldAndTypeInfo("o_bizdate", "fbizdate", FieldTypeEnum.DATE));
        otherEntryStandardFieldMap.put("fbefpreusingamount",
            new EntryFieldAndTypeInfo("o_bef_preusingamount", "fbefpreusingamount", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("faftpreusingamount",
            new EntryFieldAndTypeInfo("o_aft_preusingamount", "faftpreusingamount", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("fbefworkloadunitid",
            new EntryFieldAndTypeInfo("o_bef_workloadunit", "fbefworkloadunitid", FieldTypeEnum.LONG));
        otherEntryStandardFieldMap
            .put("fchangemodeid", new EntryFieldAndTypeInfo("o_changemode", "fchangemodeid", FieldTypeEnum.LONG));
        otherEntryStandardFieldMap
            .put("fdeletemodeid", new EntryFieldAndTypeInfo("o_deletemode", "fdeletemodeid", FieldTypeEnum.LONG));
        otherEntryStandardFieldMap.put("faddmodeid", new EntryFieldAndTypeInfo("o_addmode", "faddmodeid", FieldTypeEnum.LONG));
        otherEntryStandardFieldMap.put("faftworkloadunitid",
            new EntryFieldAndTypeInfo("o_aft_workloadunit", "faftworkloadunitid", FieldTypeEnum.LONG));
        otherEntryStandardFieldMap
            .put("fbefdepredamount", new EntryFieldAndTypeInfo("o_bef_depredamount", "fbefdepredamount", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap
            .put("faftdepredamount", new EntryFieldAndTypeInfo("o_aft_depredamount", "faftdepredamount", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap
            .put("fcurrencyid", new EntryFieldAndTypeInfo("o_currency", "fcurrencyid", FieldTypeEnum.LONG));
        otherEntryStandardFieldMap.put("foriginalvalchg",
            new EntryFieldAndTypeInfo("o_originalval_chg", "foriginalvalchg", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("fbefleasedebtorigin",
            new EntryFieldAndTypeInfo("o_bef_leasedebtorigin", "fbefleasedebtorigin", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("faftleasedebtorigin",
            new EntryFieldAndTypeInfo("o_aft_leasedebtorigin", "faftleasedebtorigin", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("fleasedebtoriginchg",
            new EntryFieldAndTypeInfo("o_leasedebtorigin_chg", "fleasedebtoriginchg", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("fbefleasedebtpresent",
            new EntryFieldAndTypeInfo("o_bef_leasedebtpresent", "fbefleasedebtpresent", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("faftleasedebtpresent",
            new EntryFieldAndTypeInfo("o_aft_leasedebtpresent", "faftleasedebtpresent", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("fleasedebtpresentchg",
            new EntryFieldAndTypeInfo("o_leasedebtpresent_chg", "fleasedebtpresentchg", FieldTypeEnum.NUMBER));
        // 未确认融资费用
        otherEntryStandardFieldMap.put("fbefnoconfirmfincost",
            new EntryFieldAndTypeInfo("o_bef_noconfirmfincost", "fbefnoconfirmfincost", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("faftnoconfirmfincost",
            new EntryFieldAndTypeInfo("o_aft_noconfirmfincost", "faftnoconfirmfincost", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("fnoconfirmfincostchg",
            new EntryFieldAndTypeInfo("o_noconfirmfincost_chg", "fnoconfirmfincostchg", FieldTypeEnum.NUMBER));

        // 时点数据字段
        otherEntryStandardFieldMap.put("foriginalvaltp", new EntryFieldAndTypeInfo("o_originalval_tp", "foriginalvaltp", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("faccumdepretp", new EntryFieldAndTypeInfo("o_accumdepre_tp", "faccumdepretp", FieldTypeEnum.NUMBER));
        otherEntryStandardFieldMap.put("fdecvaltp", new EntryFieldAndTypeInfo("o_decval_tp", "fdecvaltp", FieldTypeEnum.NUMBER));

        // fieldentry keeps one row per changed card field, so only its own columns appear here,
        // with no before and after pair per card field.
        fieldEntryStandardFieldMap.put("fentryid", new EntryFieldAndTypeInfo("id", "fentryid", FieldTypeEnum.LONG));
        fieldEntryStandardFieldMap.put("fseq", new EntryFieldAndTypeInfo("seq", "fseq", FieldTypeEnum.INTEGER));
        fieldEntryStandardFieldMap
            .put("frealcardid", new EntryFieldAndTypeInfo("realcard1", "frealcardid", FieldTypeEnum.LONG));
        fieldEntryStandardFieldMap
            .put("fdepreuseid", new EntryFieldAndTypeInfo("depreuse1", "fdepreuseid", FieldTypeEnum.LONG));
        fieldEntryStandardFieldMap
            .put("fcurrencyid", new EntryFieldAndTypeInfo("currency1", "fcurrencyid", FieldTypeEnum.LONG));
        fieldEntryStandardFieldMap
            .put("ffincardid", new EntryFieldAndTypeInfo("fincard1", "ffincardid", FieldTypeEnum.LONG));
        fieldEntryStandardFieldMap.put("ffield", new EntryFieldAndTypeInfo("field", "ffield", FieldTypeEnum.STRING));
        fieldEntryStandardFieldMap.put("fbeforevalue", new EntryFieldAndTypeInfo("beforevalue", "fbeforevalue", FieldTypeEnum.STRING));
        fieldEntryStandardFieldMap.put("faftervalue", new EntryFieldAndTypeInfo("aftervalue", "faftervalue", FieldTypeEnum.STRING));
        fieldEntryStandardFieldMap.put("fbasecurrencyid", new EntryFieldAndTypeInfo("basecurrency1", "fbasecurrencyid", FieldTypeEnum.LONG));
        fieldEntryStandardFieldMap.put("freason", new EntryFieldAndTypeInfo("reason", "freason", FieldTypeEnum.STRING));
        fieldEntryStandardFieldMap.put("fisadjustdepre", new EntryFieldAndTypeInfo("isadjustdepre1", "fisadjustdepre", FieldTypeEnum.BOOLEANSTR));
        fieldEntryStandardFieldMap.put("fbizdate", new EntryFieldAndTypeInfo("bizdate1", "fbizdate", FieldTypeEnum.DATE));
        fieldEntryStandardFieldMap.put("fassetnumber", new EntryFieldAndTypeInfo("assetnumber", "fassetnumber", FieldTypeEnum.STRING));
        fieldEntryStandardFieldMap.put("frealcardmasterid", new EntryFieldAndTypeInfo("realcardmasterid", "frealcardmasterid", FieldTypeEnum.LONG));
        fieldEntryStandardFieldMap.put("fchangemode", new EntryFieldAndTypeInfo("changemode", "fchangemode", FieldTypeEnum.LONG));
        fieldEntryStandardFieldMap.put("fdeletemode", new EntryFieldAndTypeInfo("deletemode", "fdeletemode", FieldTypeEnum.LONG));
        fieldEntryStandardFieldMap.put("faddmode", new EntryFieldAndTypeInfo("addmode", "faddmode", FieldTypeEnum.LONG));
    }

    private FaChangeBillEntryFieldUpgradeServiceImpl() {
    }

    /**
     * Everything the batches need is loaded here through init, so metadata and main book ids are
     * read once per instance; the static standard maps are already filled by the static block at
     * this point.
     */
    public FaChangeBillEntryFieldUpgradeServiceImpl(boolean isStandardFields, Date endTime) {
        this.isStandardFields = isStandardFields;
        this.endTime = endTime;
        init();
    }

    /**
     * Order matters: extension mode needs the three sub-entity types before
     * handlerExtFieldsAndTypeEnum can read their properties, the extension maps must be filled
     * before initSqlParam copies their keys, and initCardCanChgFields reads the entity types
     * again.
     */
    private void init() {
        if (!isStandardFields) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("fa_change_dept");
            Map<String, EntityType> allEntities = entityType.getAllEntities();
            mainEntityType = allEntities.get("main_changebillentry");
            otherEntityType = allEntities.get("other_changebillentry");
            fieldEntityType = allEntities.get("fieldentry");
            handlerExtFieldsAndTypeEnum("main_changebillentry");
            handlerExtFieldsAndTypeEnum("other_changebillentry");
            handlerExtFieldsAndTypeEnum("fieldentry");
        }
        SqlBuilder querySql = new SqlBuilder();
        // Only main books are read; an org with several main book rows keeps the last one
        // returned.
        querySql.append("select forgid,fdepreuse from t_fa_assetbook where fismainbook = '1';");
        try (DataSet dataSet = DB.queryDataSet("init", DBRoute.of("fa"), querySql)){
            for (Row row : dataSet) {
                mainBookOrgId2DepreuseIdMap.put(row.getLong("forgid"), row.getLong("fdepreuse"));
            }
        }
        log.info("init -> mainBookOrgId2DepreuseIdMap size : {}", mainBookOrgId2DepreuseIdMap.size());
        initSqlParam();
        initCardCanChgFields();
    }

    /**
     * Insert columns come from the standard maps in both modes, since only standard mode inserts;
     * update columns drop fentryid and fseq, which identify the row and keep their values.
     * Extension mode updates only the extension columns, so a standard column is never overwritten
     * there.
     */
    private void initSqlParam() {
        List<String> mainInsertFields = new ArrayList<>(16);
        List<String> otherInsertFields = new ArrayList<>(16);

        // fseq stays in the insert list; addDatas2InsertParam sets it from the running seq.
        mainEntryStandardFieldMap.keySet().stream().forEach(t -> {
            if (!"fentryid".equalsIgnoreCase(t)) {
                mainInsertFields.add(t);
            }
        });

        otherEntryStandardFieldMap.keySet().stream().forEach(t -> {
            if (!"fentryid".equalsIgnoreCase(t)) {
                otherInsertFields.add(t);
            }
        });

        mainEntryInsertSqlParam = new InsertSqlParam();
        mainEntryInsertSqlParam.setFields(mainInsertFields);

        otherEntryInsertSqlParam = new InsertSqlParam();
        otherEntryInsertSqlParam.setFields(otherInsertFields);

        mainEntryUpdateSqlParam = new UpdateSqlParam();
        otherEntryUpdateSqlParam = new UpdateSqlParam();
        if (isStandardFields) {
            List<String> mainEntryUpdateFields = new ArrayList<>(16);
            List<String> otherEntryUpdateFields = new ArrayList<>(16);
            for (String field : mainEntryStandardFieldMap.keySet()) {
                if (!"FEntryId".equalsIgnoreCase(field) && !"FSeq".equalsIgnoreCase(field)) {
                    mainEntryUpdateFields.add(field);
                }
            }
            for (String field : otherEntryStandardFieldMap.keySet()) {
                if (!"FEntryId".equalsIgnoreCase(field) && !"FSeq".equalsIgnoreCase(field)) {
                    otherEntryUpdateFields.add(field);
                }
            }
            mainEntryUpdateSqlParam.setFields(mainEntryUpdateFields);
            otherEntryUpdateSqlParam.setFields(otherEntryUpdateFields);
        } else {
            // Extension maps are keyed by column alias, so their keys serve directly as the update
            // columns.
            mainEntryUpdateSqlParam.setFields(mainEntryExtFieldMap.keySet().stream().collect(Collectors.toList()));
            otherEntryUpdateSqlParam.setFields(otherEntryExtFieldMap.keySet().stream().collect(Collectors.toList()));
        }
    }

    /**
     * In extension mode the card fields are those whose name follows a bef or aft prefix on either
     * entry, e.g. m_aft_assetname gives assetname; a name found on fa_card_real goes to the real
     * map, otherwise to the financial map if fa_card_fin has it, and names on neither card are
     * dropped.
     */
    private void initCardCanChgFields() {
        if (isStandardFields) {
            realCanChangeFieldMap.put("isstoraged", "fisstoraged");
            realCanChangeFieldMap.put("assetcat", "fassetcatid");
            realCanChangeFieldMap.put("usestatus", "fusestatusid");
            realCanChangeFieldMap.put("realaccountdate", "frealaccountdate");
            realCanChangeFieldMap.put("assetname", "fassetname");
            realCanChangeFieldMap.put("assetamount", "fassetqty");
            realCanChangeFieldMap.put("originmethod", "foriginmethodid");
            realCanChangeFieldMap.put("unit", "funitid");
            realCanChangeFieldMap.put("headuseperson", "fheadusepersonid");
            realCanChangeFieldMap.put("headusedept", "fheadusedeptid");
            realCanChangeFieldMap.put("supplier", "fsupplierid");
            realCanChangeFieldMap.put("storeplace", "fstoreplaceid");
            realCanChangeFieldMap.put("costcentrer", "fcostcentrerid");

            // Financial fields include accumdepre and decval, which no bef or aft column uses but
            // setEntryTimePointData reads for the time point columns.
            finCanChangeFieldMap.put("depredamount", "fdepredamount");
            finCanChangeFieldMap.put("preusingamount", "fpreusingamount");
            finCanChangeFieldMap.put("depremethod", "fdepremethodid");
            finCanChangeFieldMap.put("originalval", "foriginalval");
            finCanChangeFieldMap.put("workloadunit", "fworkloadunitid");
            finCanChangeFieldMap.put("preresidualval", "fpreresidualval");
            finCanChangeFieldMap.put("accumdepre", "faccumdepre");
            finCanChangeFieldMap.put("decval", "fdecval");
        } else {
            Set<String> changeFields = new HashSet<>();
            mainEntityType.getProperties().stream().forEach(t -> {
                String propName = t.getName();
                if (propName.startsWith(MBEF_PREFIX) || propName.startsWith(MAFT_PREFIX)) {
                    // replace strips every occurrence of the prefix, so m_bef_originalval becomes
                    // originalval.
                    changeFields.add(propName.replace(MBEF_PREFIX, "").replace(MAFT_PREFIX, ""));
                }
            });
            otherEntityType.getProperties().stream().forEach(t -> {
                String propName = t.getName();
                if (propName.startsWith(OBEF_PREFIX) || propName.startsWith(OAFT_PREFIX)) {
                    changeFields.add(propName.replace(OBEF_PREFIX, "").replace(OAFT_PREFIX, ""));
                }
            });

            // Only suffixes that exist as fields on a card entity are kept, so extension suffixes
            // absent from both cards never reach the card queries.
            MainEntityType realEntityType = EntityMetadataCache.getDataEntityType("fa_card_real");
            Map<String, IDataEntityProperty> realAllFields = realEntityType.getAllFields();
            MainEntityType finEntityType = EntityMetadataCache.getDataEntityType("fa_card_fin");
            Map<String, IDataEntityProperty> finAllFields = finEntityType.getAllFields();
            for (String field : changeFields) {
                if (realAllFields.containsKey(field)) {
                    IDataEntityProperty property = realAllFields.get(field);
                    // The property alias is the table column, used later in select column AS
                    // property.
                    realCanChangeFieldMap.put(property.getName(), property.getAlias());
                } else if (finAllFields.containsKey(field)) {
                    IDataEntityProperty property = finAllFields.get(field);
                    finCanChangeFieldMap.put(property.getName(), property.getAlias());
                }
            }
        }
    }

    /**
     * Reads bills in a single data set and flushes a batch each time 1000 pending bills collect,
     * then flushes the remainder; bills already recorded for this mode are counted but skipped, so
     * rerunning after a failed batch resumes with the bills not yet committed. Example: 2300 bills
     * with 300 done give two batches of 1000 and an empty remainder, so batchCount is 2.
     */
    @Override
    public void executeUpgradeService() {
        long startTime = System.currentTimeMillis();
        Set<Long> alreadyUpgradedIds = getAlreadyUpgradedIds();
        Map<Long, ChangeBillEntryFieldUpgradeDTO> upgradeSourceDataMap = new HashMap<>(16);

        int i = 0;
        int batchCount = 0;
        int allSize = 0;
        SqlBuilder querySql = new SqlBuilder();
        if (endTime == null) {
            querySql.append(CHANGEBILL_QUERY_SQL);
        } else {
            // Turns "... from t_fa_changebill;" into "... from t_fa_changebill where fcreatetime
            // <= ?;" with endTime bound.
            querySql.append(CHANGEBILL_QUERY_SQL.replace(";", " where fcreatetime <= ?;"), new Object[] {endTime});
        }
        int alreadyUpgradedSize = 0;
        try (DataSet dataSet = DB.queryDataSet("executeUpgradeService_main", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                allSize += 1;
                Long changeBillId = row.getLong("fid");
                // Already recorded bills are counted for the log but never reloaded.
                if (alreadyUpgradedIds.contains(changeBillId)) {
                    alreadyUpgradedSize++;
                    continue;
                }

                Long orgId = row.getLong("forgid");
                Long changeTypeId = row.getLong("fnewchangetype");

                upgradeSourceDataMap.put(changeBillId, new ChangeBillEntryFieldUpgradeDTO(changeBillId, orgId, changeTypeId));
                i += 1;
                if (i == BATCH_SIZE_MAX) {
                    batchCount += 1;
                    doUpgrade4OneBatch(upgradeSourceDataMap);
                    // A fresh map is started so bills already written are not sent again with the
                    // next batch.
                    i = 0;
                    upgradeSourceDataMap = new HashMap<>(16);
                }
            }
        }

        // Remaining bills fewer than 1000; none when the pending count is an exact multiple of
        // 1000.
        if (upgradeSourceDataMap.size() > 0) {
            batchCount += 1;
            doUpgrade4OneBatch(upgradeSourceDataMap);
        }

        log.info(
            "变更单主、副账簿升级执行完毕，总共处理[{}]条变更单，其中[{}]条已经升级过，剩余部分分[{}]批次执行，耗时[{}]ms",
            allSize,
            alreadyUpgradedSize,
            batchCount,
            System.currentTimeMillis() - startTime);
    }

    /**
     * Returns the bill ids recorded under the current mode's purpose; an empty table yields an
     * empty set and every bill is processed.
     */
    private Set<Long> getAlreadyUpgradedIds() {
        Set<Long> alreadyIds = new HashSet<>(16);
        SqlBuilder querySql = new SqlBuilder();
        if (isStandardFields) {
            querySql.append(QUERY_RECORD_IDS_SQL, new Object[] {PURPOSE_CHANGEBILL_STANDARDFIELDS});
        } else {
            querySql.append(QUERY_RECORD_IDS_SQL, new Object[] {PURPOSE_CHANGEBILL_EXTFIELDS});
        }
        try (DataSet dataSet = DB.queryDataSet("getAlreadyUpgradedIds", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                alreadyIds.add(row.getLong("fupgradedid"));
            }
        }

        return alreadyIds;
    }

    /**
     * Writes one record per bill of the batch; it runs inside the batch transaction, so the
     * records persist only together with the entry writes, and a rolled back batch is picked up
     * again on the next run.
     */
    private void insertUpgradeRecords(List<Long> changeBillIds) {
        int size = changeBillIds.size();
        // One generated id per bill for the record's fid.
        long[] ids = DB.genLongIds("t_fa_upgraded_data", size);
        List<Object[]> datas = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            if (isStandardFields) {
                datas.add(new Object[] {ids[i], changeBillIds.get(i),
                    "fa_change_dept", PURPOSE_CHANGEBILL_STANDARDFIELDS});
            } else {
                datas.add(new Object[] {ids[i], changeBillIds.get(i),
                    "fa_change_dept", PURPOSE_CHANGEBILL_EXTFIELDS});
            }
        }
        DB.executeBatch(DBRoute.of("fa"), INSERT_RECORD_IDS_SQL, datas);
    }

    /**
     * All reads fill the DTOs before insertOrUpdateMainOtherEntry uses them, and the records go
     * last so a bill is marked done only with its entry rows. Any Throwable, including the
     * KDBizException for missing entries in extension mode, marks the transaction for rollback and
     * is rethrown, which stops executeUpgradeService; batches committed earlier stay.
     */
    private void doUpgrade4OneBatch(Map<Long, ChangeBillEntryFieldUpgradeDTO> upgradeSourceDataMap) {
        // A new transaction per batch, so a failing batch rolls back only its own writes.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 按照数据库维度查询旧数据
                fieldEntrySourceDataHandler(upgradeSourceDataMap);
                mainEntrySourceDataHandler(upgradeSourceDataMap);
                otherEntrySourceDataHandler(upgradeSourceDataMap);
                // 查询realId2RealBakIdMap，并塞到upgradeSourceDataMap
                realId2RealBakIdHandler(upgradeSourceDataMap);
                changeId2ChgItemHandler(upgradeSourceDataMap);
                finChangeBakSourceDataHandler(upgradeSourceDataMap);

                // 循环关联对应的旧数据，放入到sql中
                insertOrUpdateMainOtherEntry(upgradeSourceDataMap);

                insertUpgradeRecords(upgradeSourceDataMap.keySet().stream().collect(Collectors.toList()));

                // 事务提交
                tx.commit();
            } catch (Throwable t) {
                tx.markRollback();
                log.error("updateMasterId4Bill记录异常日志存在错误，错误信息为：", t);
                throw t;
            }
        }
    }

    /**
     * For each real entry whose after card id is set and differs from the before card id, the
     * before card is kept: its fmasterid becomes the key and its own id the value in the bill's
     * realId2RealBakIdMap. setOneEntryData looks this map up by the fieldentry real card id, so it
     * finds an entry only when that id equals the master id. Example: before card 501 with master
     * 100 gives {100=501}.
     */
    private void realId2RealBakIdHandler(Map<Long, ChangeBillEntryFieldUpgradeDTO> upgradeSourceDataMap) {
        Map<Long, Long> bakRealId2ChangeBillIdMap = new HashMap<>(16);
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fid,frealcardid,faftrealcardid from t_fa_changebillrealentry where ").appendIn(" fid ",
            upgradeSourceDataMap.keySet().toArray(new Long[0]));
        try (DataSet dataSet = DB.queryDataSet("realId2RealBakIdHandler", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                Long changeBillId = row.getLong("fid");
                Long befRealId = row.getLong("frealcardid");
                Long aftRealId = row.getLong("faftrealcardid");

                // Skips entries with no after card (0) and those where the card id did not change.
                if (aftRealId == 0L || befRealId.longValue() == aftRealId.longValue()) {
                    continue;
                }
                // A before card shared by two bills keeps only the last bill read.
                bakRealId2ChangeBillIdMap.put(befRealId, changeBillId);
            }
        }

        if (!bakRealId2ChangeBillIdMap.isEmpty()) {
            // 继续查询realId2RealBakIdMap
            SqlBuilder queryCardSql = new SqlBuilder();
            queryCardSql.append("select fid,fmasterid from t_fa_card_real where ").appendIn(" fid ",
                bakRealId2ChangeBillIdMap.keySet().toArray(new Long[0]));
            try (DataSet dataSet = DB.queryDataSet("realId2RealBakIdHandler_realQuery", DBRoute.of("fa"), queryCardSql)) {
                for (Row row : dataSet) {
                    Long realId = row.getLong("fid");
                    Long masterId = row.getLong("fmasterid");
                    Long changeBillId = bakRealId2ChangeBillIdMap.get(realId);
                    // Card rows whose id is not in the map are ignored; the bill lookup below then
                    // succeeds because every map value came from this batch.
                    if (changeBillId == null || changeBillId == 0L) {
                        continue;
                    }
                    ChangeBillEntryFieldUpgradeDTO upgradeDTO = upgradeSourceDataMap.get(changeBillId);
                    Map<Long, Long> realId2RealBakIdMap = upgradeDTO.getRealId2RealBakIdMap();
                    if (realId2RealBakIdMap == null) {
                        realId2RealBakIdMap = new HashMap<>(16);
                        upgradeDTO.setRealId2RealBakIdMap(realId2RealBakIdMap);
                    }
                    realId2RealBakIdMap.put(masterId, realId);
                }
            }
        }
    }

    /**
     * Groups the batch's fieldentry rows per bill by key realCardId_depreuseId, e.g. card 1001 in
     * use 2002 gives "1001_2002"; each group later becomes one main or other entry row. Besides
     * the fixed columns, each row keeps a map of extra columns: the standard list below, or in
     * extension mode every extension column of fieldentry, keyed by column name.
     */
    private void fieldEntrySourceDataHandler(Map<Long, ChangeBillEntryFieldUpgradeDTO> upgradeSourceDataMap) {
        Set<String> fieldEntryQueryFields = new HashSet<>();
        Set<String> baseFields = new HashSet<>();
        Set<String> otherFields = new HashSet<>();
        baseFields.add("fid");
        baseFields.add("fentryid");
        baseFields.add("frealcardid");
        baseFields.add("fdepreuseid");
        baseFields.add("ffincardid");
        baseFields.add("ffield");
        baseFields.add("fbeforevalue");
        baseFields.add("faftervalue");

        if (isStandardFields) {
            otherFields.add("fcurrencyid");
            otherFields.add("fbasecurrencyid");
            otherFields.add("freason");
            otherFields.add("fisadjustdepre");
            otherFields.add("fbizdate");
            otherFields.add("fchangemode");
            otherFields.add("fdeletemode");
            otherFields.add("faddmode");
        } else {
            // In extension mode only extension columns are read as extra columns, so the standard
            // shared columns are absent; they are not in the extension update list either.
            otherFields.addAll(fieldEntryExtFieldMap.keySet());
        }

        fieldEntryQueryFields.addAll(baseFields);
        fieldEntryQueryFields.addAll(otherFields);

        SqlBuilder sqlBuilder = new SqlBuilder();
        // Column order in the select does not matter because values are read back by name.
        sqlBuilder.append("select ");
        sqlBuilder.append(fieldEntryQueryFields.stream().collect(Collectors.joining(",")));
        sqlBuilder.append(" from t_fa_changefieldentry where");
        sqlBuilder.appendIn(" fid ", upgradeSourceDataMap.keySet().toArray(new Long[0]));
        try (DataSet dataSet = DB.queryDataSet("fieldEntrySourceDataHandler", DBRoute.of("fa"), sqlBuilder)) {
            for (Row row : dataSet) {
                Long changeBillId = row.getLong("fid");
                Long realCardId = row.getLong("frealcardid");
                Long depreuseId = row.getLong("fdepreuseid");
                Long finCardId = row.getLong("ffincardid");
                String field = row.getString("ffield");
                String befVal = row.getString("fbeforevalue");
                String aftVal = row.getString("faftervalue");
                // Same format as the keys built in otherEntrySourceDataHandler, so the two can be
                // matched exactly.
                String key = realCardId + SEPARATOR + depreuseId;

                // Every member carries its own map, but setOneEntryData reads only the first
                // member's, so these columns come from the group's first row read.
                Map<String, Object> otherFieldMap = new HashMap<>(otherFields.size());
                if (CollectionUtils.isNotEmpty(otherFields)) {
                    for (String t : otherFields) {
                        otherFieldMap.put(t, row.get(t));
                    }
                }

                ChangeBillEntryFieldUpgradeDTO upgradeSourceData = upgradeSourceDataMap.get(changeBillId);
                Map<String, List<ChangeFieldEntryDTO>> fieldEntrySourceDataMap = upgradeSourceData.getFieldEntryDTOMap();
                if (fieldEntrySourceDataMap == null) {
                    fieldEntrySourceDataMap = new HashMap<>(16);
                    upgradeSourceData.setFieldEntryDTOMap(fieldEntrySourceDataMap);
                }

                List<ChangeFieldEntryDTO> fieldEntryDTOs = fieldEntrySourceDataMap.get(key);
                if (fieldEntryDTOs == null) {
                    fieldEntryDTOs = new ArrayList<>(16);
                    fieldEntrySourceDataMap.put(key, fieldEntryDTOs);
                }

                fieldEntryDTOs
                    .add(new ChangeFieldEntryDTO(changeBillId, realCardId, depreuseId, finCardId, field, befVal, aftVal, otherFieldMap));
            }
        }
    }

    /**
     * Maps each bill's existing main entries by real card id alone, since main entries are matched
     * only against the org's single main book depreciation use; when two entries share a card, the
     * last read wins. A card with no entry here is inserted in standard mode and rejected in
     * extension mode.
     */
    private void mainEntrySourceDataHandler(Map<Long, ChangeBillEntryFieldUpgradeDTO> upgradeSourceDataMap) {
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fid,fentryid,frealcardid from t_fa_changebillmainentry where ");
        querySql.appendIn(" fid ", upgradeSourceDataMap.keySet().toArray(new Long[0]));
        try (DataSet dataSet = DB.queryDataSet("mainEntrySourceDataHandler", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                Long changeBillId = row.getLong("fid");
                Long entryId = row.getLong("fentryid");
                Long realCardId = row.getLong("frealcardid");

                ChangeBillEntryFieldUpgradeDTO upgradeSourceData = upgradeSourceDataMap.get(changeBillId);
                Map<Long, Long> realId2MainEntryIdMap = upgradeSourceData.getRealId2MainEntryIdMap();
                if (realId2MainEntryIdMap == null) {
                    realId2MainEntryIdMap = new HashMap<>(16);
                    upgradeSourceData.setRealId2MainEntryIdMap(realId2MainEntryIdMap);
                }

                realId2MainEntryIdMap.put(realCardId, entryId);
            }
        }
    }

    /**
     * Other entries can hold one card under several depreciation uses, so they are keyed like the
     * fieldentry groups, realCardId_depreuseId, and matched by exact key.
     */
    private void otherEntrySourceDataHandler(Map<Long, ChangeBillEntryFieldUpgradeDTO> upgradeSourceDataMap) {
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fid,fentryid,frealcardid,fdepreuseid from t_fa_changebillotherentry where ");
        querySql.appendIn(" fid ", upgradeSourceDataMap.keySet().toArray(new Long[0]));
        try (DataSet dataSet = DB.queryDataSet("otherEntrySourceDataHandler", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                Long changeBillId = row.getLong("fid");
                Long entryId = row.getLong("fentryid");
                Long realCardId = row.getLong("frealcardid");
                Long depreuseId = row.getLong("fdepreuseid");
                String key = realCardId + SEPARATOR + depreuseId;

                ChangeBillEntryFieldUpgradeDTO upgradeSourceData = upgradeSourceDataMap.get(changeBillId);
                Map<String, Long> realIdDepreuseId2OtherEntryIdMap = upgradeSourceData.getRealIdDepreuseId2OtherEntryIdMap();
                if (realIdDepreuseId2OtherEntryIdMap == null) {
                    realIdDepreuseId2OtherEntryIdMap = new HashMap<>(16);
                    upgradeSourceData.setRealIdDepreuseId2OtherEntryIdMap(realIdDepreuseId2OtherEntryIdMap);
                }

                realIdDepreuseId2OtherEntryIdMap.put(key, entryId);
            }
        }
    }

    /**
     * Loads each bill's change items as topic and number pairs; setOneEntryData reads number as a
     * card field name, and a topic of fa_card_real marks a real card field, anything else a
     * financial one. The filter on b.fid drops rows without a linked bill, so only linked items
     * are returned. Bills without items keep a null list.
     */
    private void changeId2ChgItemHandler(Map<Long, ChangeBillEntryFieldUpgradeDTO> upgradeSourceDataMap) {
        if (upgradeSourceDataMap == null || upgradeSourceDataMap.isEmpty()) {
            return;
        }

        SqlBuilder querySql = new SqlBuilder();
        querySql.append(
            "select b.fid,a.ftopic,a.fnumber from t_fa_change_item a left join t_fa_changebill_chgitem b on a.fid = b.fbasedataid where ");
        querySql
            .appendIn(" b.fid ", upgradeSourceDataMap.keySet().toArray(new Long[0]));
        try (DataSet dataSet = DB.queryDataSet("changeId2ChgItemHandler", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                Long changeBillId = row.getLong("fid");
                String topic = row.getString("ftopic");
                String number = row.getString("fnumber");

                ChangeBillEntryFieldUpgradeDTO upgradeDTO = upgradeSourceDataMap.get(changeBillId);
                List<ChangeItemDTO> changeItems = upgradeDTO.getChangeItems();
                if (changeItems == null) {
                    changeItems = new ArrayList<>();
                    upgradeDTO.setChangeItems(changeItems);
                }
                changeItems.add(new ChangeItemDTO(topic, number));
            }
        }
    }

    /**
     * Reads, per financial card of each bill, the values in the t_fa_changebak_fin row that the
     * financial entry's fbeforefininfo points to, and assigns them to the bill through the linked
     * real entry; the inner join returns only entries with such a row. The data map holds every
     * financial field except workloadunit, null values included, so setOneEntryData sees a key for
     * each of them.
     */
    private void finChangeBakSourceDataHandler(Map<Long, ChangeBillEntryFieldUpgradeDTO> upgradeSourceDataMap) {
        if (upgradeSourceDataMap == null || upgradeSourceDataMap.isEmpty()) {
            return;
        }

        Set<String> cardFields = new HashSet<>(16);
        StringBuilder finQueryFieldStrB = new StringBuilder();
        for (Map.Entry<String, String> entry : finCanChangeFieldMap.entrySet()) {
            // 工作量单位不从财务卡片备份中取
            if (entry.getKey().equals("workloadunit")) {
                continue;
            }
            // Each fragment is ",column AS property", e.g. ",foriginalval AS originalval", so rows
            // are read by property name.
            finQueryFieldStrB.append(",").append(entry.getValue()).append(" AS ").append(entry.getKey());
            cardFields.add(entry.getKey());
        }
        SqlBuilder querySql = new SqlBuilder();
        // a.ffincardid keys the backup values by financial card, and b.fid assigns them to a bill.
        querySql.append("select b.fid,a.ffincardid").append(finQueryFieldStrB.toString()).append(" from t_fa_changebillfinentry a");
        querySql.append(
            " left join t_fa_changebillrealentry b on a.fentryid = b.fentryid inner join t_fa_changebak_fin c on c.fid = a.fbeforefininfo where");
        querySql.appendIn(" b.fid ", upgradeSourceDataMap.keySet().toArray(new Long[0]));
        try (DataSet dataSet = DB.queryDataSet("finChangeBakSourceDataHandler", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                Long changeBillId = row.getLong("fid");
                Long finId = row.getLong("ffincardid");
                Map<String, Object> data = new HashMap<>(16);
                for (String field : cardFields) {
                    data.put(field, row.get(field));
                }

                ChangeBillEntryFieldUpgradeDTO upgradeSourceData = upgradeSourceDataMap.get(changeBillId);
                Map<Long, ChangeBakFinInfo> finId2FinBakInfoMap = upgradeSourceData.getFinId2FinBakInfoMap();
                if (finId2FinBakInfoMap == null) {
                    finId2FinBakInfoMap = new HashMap<>(16);
                    upgradeSourceData.setFinId2FinBakInfoMap(finId2FinBakInfoMap);
                }
                ChangeBakFinInfo changeBakFinInfo = new ChangeBakFinInfo(data);
                // A card appearing in two rows keeps the last one.
                finId2FinBakInfoMap.put(finId, changeBakFinInfo);
            }
        }
    }

    /**
     * For each bill, every fieldentry group becomes one row: main entry when its depreciation use
     * equals the org's main book use, otherwise other entry, matched to an existing entry id or,
     * in standard mode only, inserted with the next seq. All rows collect in the four SQL
     * parameter objects and are written once at the end; their datas are then reset to null so the
     * next batch, which reuses these objects, does not write them again.
     */
    private void insertOrUpdateMainOtherEntry(Map<Long, ChangeBillEntryFieldUpgradeDTO> upgradeSourceDataMap) {
        long startTime = System.currentTimeMillis();

        // 数据全部保存在该缓存中，最后一次性写库
        // 在此要注意，卡片相关的字段数据一定要先批量查询好，后面全部取缓存中的数据
        Map<Long, Map<String, Object>> realId2DataMap = new HashMap<>(16);
        Map<Long, Map<String, Object>> finId2DataMap = new HashMap<>(16);
        queryCardData(upgradeSourceDataMap, realId2DataMap, finId2DataMap);

        for (Map.Entry<Long, ChangeBillEntryFieldUpgradeDTO> dtoEntry : upgradeSourceDataMap.entrySet()) {
            ChangeBillEntryFieldUpgradeDTO upgradeSourceData = dtoEntry.getValue();
            Long orgId = upgradeSourceData.getOrgId();
            Long changeTypeId = upgradeSourceData.getChangeTypeId();
            // Null when the org has no main book row, which sends every group of the bill to the
            // other entry.
            Long mainBookDepreuseId = mainBookOrgId2DepreuseIdMap.get(orgId);

            Map<String, List<ChangeFieldEntryDTO>> fieldEntryDTOMap = upgradeSourceData.getFieldEntryDTOMap();
            Map<Long, Long> realId2MainEntryIdMap = upgradeSourceData.getRealId2MainEntryIdMap();
            Map<String, Long> realIdDepreuseId2OtherEntryIdMap = upgradeSourceData.getRealIdDepreuseId2OtherEntryIdMap();
            Map<Long, ChangeBakFinInfo> finId2FinBakInfoMap = upgradeSourceData.getFinId2FinBakInfoMap();
            List<ChangeItemDTO> changeItems = upgradeSourceData.getChangeItems();
            Map<Long, Long> realId2RealBakIdMap = upgradeSourceData.getRealId2RealBakIdMap();
            // A bill without fieldentry rows writes nothing here but is still recorded as upgraded
            // by doUpgrade4OneBatch.
            if (fieldEntryDTOMap == null || fieldEntryDTOMap.isEmpty()) {
                log.warn("变更单[{}]无fieldentry分录数据！", dtoEntry.getKey());
                continue;
            }

            // seq is counted per bill across main and other inserts alike and follows the HashMap
            // order of the groups; e.g. one main and one other group, both inserted, get 1 and 2
            // in whatever order the map yields.
            int seq = 1;
            for (Map.Entry<String, List<ChangeFieldEntryDTO>> fieldEntryIte : fieldEntryDTOMap.entrySet()) {
                String key = fieldEntryIte.getKey();
                List<ChangeFieldEntryDTO> fieldEntries = fieldEntryIte.getValue();
                fieldEntries.stream().forEach(t -> {
                    t.setChangeTypeId(changeTypeId);
                });
                // 原始key为realCardId_depreuseId
                String[] keyArray = key.split(SEPARATOR);
                // Reverses the key built in fieldEntrySourceDataHandler, e.g. "1001_2002" gives
                // 1001 and 2002.
                Long realCardId = Long.parseLong(keyArray[0]);
                Long depreuseId = Long.parseLong(keyArray[1]);

                // A depreciation use of 0 never counts as main book, even when the org's main book
                // use is also 0.
                boolean isMainBookData = depreuseId != null && depreuseId != 0L
                    && mainBookDepreuseId != null && depreuseId == (long)mainBookDepreuseId;
                Long mainOtherEntryId;
                if (isMainBookData) {
                    mainOtherEntryId = realId2MainEntryIdMap.get(realCardId);
                } else {
                    mainOtherEntryId = realIdDepreuseId2OtherEntryIdMap.get(key);
                }

                // Three outcomes: standard mode with no entry inserts a new row; an existing entry
                // is updated in either mode; extension mode with no entry throws, rolling back the
                // whole batch, as extension columns can only be written onto rows the standard
                // upgrade created.
                if (mainOtherEntryId == null && isStandardFields) {
                    // 标准字段的insert操作从1开始，fseq始终加1
                    addDatas2InsertParam(fieldEntries, finId2FinBakInfoMap, realId2RealBakIdMap, changeItems, isMainBookData, seq,
                            realId2DataMap, finId2DataMap);
                    seq++;
                } else if (mainOtherEntryId != null) {
                    addDatas2UpdateParam(mainOtherEntryId, fieldEntries, finId2FinBakInfoMap, realId2RealBakIdMap, changeItems,
                            isMainBookData, realId2DataMap, finId2DataMap);
                } else {
                    throw new KDBizException(
                        ResManager.loadKDString("标品字段还未升级，请先升级标品字段之后再进行二次开发字段的升级。", "FaChangeBillEntryFieldUpgradeServiceImpl_0",
                            "fi-fa-business", new Object[0]));
                }
            }
        }

        // Writes all rows of the batch, still inside the batch transaction.
        insertOrUpdate2DB();
        // Reset so addDatas2InsertParam and addDatas2UpdateParam start new containers for the next
        // batch.
        mainEntryInsertSqlParam.setDatas(null);
        otherEntryInsertSqlParam.setDatas(null);
        mainEntryUpdateSqlParam.setDatas(null);
        otherEntryUpdateSqlParam.setDatas(null);
        log.info("insertOrUpdateMainOtherEntry -> size : {}; cost : {} ms", upgradeSourceDataMap.size(),
            System.currentTimeMillis() - startTime);
    }

    /**
     * Collects every real and financial card id referenced by fieldentry rows, plus every backup
     * real card id, and loads their values into the two maps, keyed by card id and then property
     * name. Ids are queried in chunks of at most 5000, e.g. 12000 real ids take three queries of
     * 5000, 5000 and 2000.
     */
    private void queryCardData(Map<Long, ChangeBillEntryFieldUpgradeDTO> upgradeSourceDataMap, Map<Long, Map<String, Object>> realId2DataMap,
        Map<Long, Map<String, Object>> finId2DataMap) {
        Set<Long> realIds = new HashSet<>();
        Set<Long> finIds = new HashSet<>();
        for (Map.Entry<Long, ChangeBillEntryFieldUpgradeDTO> dtoEntry : upgradeSourceDataMap.entrySet()) {
            ChangeBillEntryFieldUpgradeDTO upgradeSourceData = dtoEntry.getValue();
            Map<String, List<ChangeFieldEntryDTO>> fieldEntryDTOMap = upgradeSourceData.getFieldEntryDTOMap();
            Map<Long, Long> realId2RealBakIdMap = upgradeSourceData.getRealId2RealBakIdMap();
            // The DTO map starts empty, so a bill without fieldentry rows adds no ids.
            for (Map.Entry<String, List<ChangeFieldEntryDTO>> entry : fieldEntryDTOMap.entrySet()) {
                List<ChangeFieldEntryDTO> fieldEntryDTOS = entry.getValue();
                fieldEntryDTOS.stream().forEach(t -> {
                    realIds.add(t.getRealCardId());
                    finIds.add(t.getFinCardId());
                });
            }

            // Backup ids are loaded too because setOneEntryData reads a backup card's values in
            // place of the current card's.
            if (realId2RealBakIdMap != null && !realId2RealBakIdMap.isEmpty()) {
                realId2RealBakIdMap.values().stream().forEach(t -> {
                    realIds.add(t);
                });
            }
        }

        StringBuilder realQueryFieldStrB = new StringBuilder();
        for (Map.Entry<String, String> entry : realCanChangeFieldMap.entrySet()) {
            realQueryFieldStrB.append(",").append(entry.getValue()).append(" AS ").append(entry.getKey());
        }
        StringBuilder finQueryFieldStrB = new StringBuilder();
        for (Map.Entry<String, String> entry : finCanChangeFieldMap.entrySet()) {
            finQueryFieldStrB.append(",").append(entry.getValue()).append(" AS ").append(entry.getKey());
        }

        if (CollectionUtils.isNotEmpty(realIds)) {
            Set<Long> oneBatchRealIds = new HashSet<>(BATCH_SIZE_QUERY_CARD);
            int i = 0;
            for (Long realId : realIds) {
                oneBatchRealIds.add(realId);
                i += 1;
                if (i == BATCH_SIZE_QUERY_CARD) {
                    batchQueryAndSetCardData(realId2DataMap, realQueryFieldStrB.toString(), oneBatchRealIds, true);
                    oneBatchRealIds = new HashSet<>(BATCH_SIZE_QUERY_CARD);
                    i = 0;
                }
            }

            // Remainder smaller than a full chunk; empty when the count is an exact multiple of
            // 5000.
            if (CollectionUtils.isNotEmpty(oneBatchRealIds)) {
                batchQueryAndSetCardData(realId2DataMap, realQueryFieldStrB.toString(), oneBatchRealIds, true);
            }
        }

        if (CollectionUtils.isNotEmpty(finIds)) {
            Set<Long> oneBatchFinIds = new HashSet<>(BATCH_SIZE_QUERY_CARD);
            int i = 0;
            for (Long finId : finIds) {
                oneBatchFinIds.add(finId);
                i += 1;
                if (i == BATCH_SIZE_QUERY_CARD) {
                    batchQueryAndSetCardData(finId2DataMap, finQueryFieldStrB.toString(), oneBatchFinIds, false);
                    oneBatchFinIds = new HashSet<>(BATCH_SIZE_QUERY_CARD);
                    i = 0;
                }
            }

            if (CollectionUtils.isNotEmpty(oneBatchFinIds)) {
                batchQueryAndSetCardData(finId2DataMap, finQueryFieldStrB.toString(), oneBatchFinIds, false);
            }
        }
    }

    /**
     * Runs one select of fid plus the aliased columns for the given ids on the real or financial
     * card table and stores every listed property for each returned card; ids with no card row get
     * no entry, which later reads as a null map and a null value.
     */
    private void batchQueryAndSetCardData(Map<Long, Map<String, Object>> cardId2DataMap, String queryFields, Set<Long> cardIds,
        boolean isReal) {
        String tableName = isReal ? "t_fa_card_real" : "t_fa_card_fin";
        String algoKey = isReal ? "queryCardData_real" : "queryCardData_fin";
        Set<String> cardFields = isReal ? realCanChangeFieldMap.keySet() : finCanChangeFieldMap.keySet();

        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fid ");
        querySql.append(queryFields);
        querySql.append(" from ").append(tableName).append(" where ");
        querySql.appendIn(" fid ", cardIds.toArray(new Long[0]));
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                Long cardId = row.getLong("fid");
                Map<String, Object> cardDataMap = cardId2DataMap.get(cardId);
                if (cardDataMap == null) {
                    cardDataMap = new HashMap<>(16);
                    cardId2DataMap.put(cardId, cardDataMap);
                }
                for (String field : cardFields) {
                    cardDataMap.put(field, row.get(field));
                }
            }
        }
    }

    /**
     * Adds one new row for the group: setOneEntryData fills the columns, then fid links it to the
     * bill and fseq takes the running seq; fentryid is left for insert2DB to generate. The map is
     * added to the list first and filled in place.
     */
    private void addDatas2InsertParam(List<ChangeFieldEntryDTO> fieldEntries, Map<Long, ChangeBakFinInfo> finId2FinBakInfoMap,
            Map<Long, Long> realId2RealBakIdMap, List<ChangeItemDTO> changeItems, boolean isMainEntry, int seq, Map<Long, Map<String, Object>> realId2DataMap, Map<Long, Map<String, Object>> finId2DataMap) {
        List<String> fields4InsertParam;
        List<Map<String, Object>> datas;
        if (isMainEntry) {
            fields4InsertParam = mainEntryInsertSqlParam.getFields();
            datas = mainEntryInsertSqlParam.getDatas();
            // datas is null after insertOrUpdateMainOtherEntry reset it for the previous batch, so
            // a new list is created.
            if (datas == null) {
                datas = new ArrayList<>(16);
                mainEntryInsertSqlParam.setDatas(datas);
            }
        } else {
            fields4InsertParam = otherEntryInsertSqlParam.getFields();
            datas = otherEntryInsertSqlParam.getDatas();
            if (datas == null) {
                datas = new ArrayList<>(16);
                otherEntryInsertSqlParam.setDatas(datas);
            }
        }

        Map<String, Object> oneEntryData = new HashMap<>(16);
        datas.add(oneEntryData);
        setOneEntryData(fieldEntries, finId2FinBakInfoMap, realId2RealBakIdMap, changeItems, fields4InsertParam, isMainEntry, oneEntryData, realId2DataMap, finId2DataMap);

        // All members share the bill id, so the first one gives fid.
        Long changeBillId = fieldEntries.get(0).getChangeBillId();
        oneEntryData.put("fid", changeBillId);
        oneEntryData.put("fseq", seq);
    }

    /**
     * Finds or creates the pending row for the entry id and fills it through setOneEntryData; if
     * two groups map to the same entry, their values merge and the later group overwrites shared
     * columns.
     */
    private void addDatas2UpdateParam(Long mainOtherEntryId, List<ChangeFieldEntryDTO> fieldEntries,
        Map<Long, ChangeBakFinInfo> finId2FinBakInfoMap, Map<Long, Long> realId2RealBakIdMap, List<ChangeItemDTO> changeItems,
        boolean isMainEntry, Map<Long, Map<String, Object>> realId2DataMap, Map<Long, Map<String, Object>> finId2DataMap) {
        List<String> fields4UpdateParam;
        Map<Long, Map<String, Object>> datas;
        if (isMainEntry) {
            fields4UpdateParam = mainEntryUpdateSqlParam.getFields();
            datas = mainEntryUpdateSqlParam.getDatas();
            if (datas == null) {
                datas = new HashMap<>(16);
                mainEntryUpdateSqlParam.setDatas(datas);
            }
        } else {
            fields4UpdateParam = otherEntryUpdateSqlParam.getFields();
            datas = otherEntryUpdateSqlParam.getDatas();
            if (datas == null) {
                datas = new HashMap<>(16);
                otherEntryUpdateSqlParam.setDatas(datas);
            }
        }

        Map<String, Object> curEntryData = datas.get(mainOtherEntryId);
        if (curEntryData == null) {
            curEntryData = new HashMap<>(16);
            datas.put(mainOtherEntryId, curEntryData);
        }
        setOneEntryData(fieldEntries, finId2FinBakInfoMap, realId2RealBakIdMap, changeItems, fields4UpdateParam, isMainEntry, curEntryData, realId2DataMap, finId2DataMap);
    }

    /**
     * Fills one entry row column by column from a group of fieldentry records for the same card
     * and depreciation use. Ids come from the group, shared columns from the first member's extra
     * columns, chg columns from after minus before, and bef or aft columns from the recorded
     * change if any, else from card or backup data when a change item names the field. Time point
     * columns are set at the end.
     */
    private void setOneEntryData(List<ChangeFieldEntryDTO> fieldEntries,
        Map<Long, ChangeBakFinInfo> finId2FinBakInfoMap, Map<Long, Long> realId2RealBakIdMap, List<ChangeItemDTO> changeItems,
        List<String> tableFields, boolean isMainEntry, Map<String, Object> oneEntryData, Map<Long, Map<String, Object>> realId2DataMap, Map<Long, Map<String, Object>> finId2DataMap) {

        String befPrefix;
        String aftPrefix;
        if (isMainEntry) {
            befPrefix = MBEF_PREFIX;
            aftPrefix = MAFT_PREFIX;
        } else {
            befPrefix = OBEF_PREFIX;
            aftPrefix = OAFT_PREFIX;
        }

        Map<String, ChangeFieldEntryDTO> cardField2FieldEntryMap = new HashMap<>(fieldEntries.size());
        // true表示为实物卡片字段，false为财务卡片字段
        Map<String, Boolean> cardField2IsRealMap = new HashMap<>(16);
        // Each ffield value must contain a dot; the second dot-separated part is the card field
        // name, e.g. "x.originalval" gives originalval. A value without a dot throws and rolls
        // back the batch, and two members naming the same field keep the last.
        fieldEntries.stream().forEach(t -> {
            String chgField = t.getField();
            String[] array = chgField.split("\\.");
            String fieldName = array[1];
            cardField2FieldEntryMap.put(fieldName, t);
        });

        // Change item numbers are card field names; true marks a field of the real card, false a
        // field of the financial card.
        if (CollectionUtils.isNotEmpty(changeItems)) {
            changeItems.stream().forEach(t -> {
                Boolean b = cardField2IsRealMap.put(t.getNumber(), "fa_card_real".equals(t.getTopic()));
            });
        }

        // 同一组分录的realCardId、depreuseId等数据都相同，所以取其中任意一条数据即可
        ChangeFieldEntryDTO oneRowDTO = fieldEntries.get(0);
        Long realId = oneRowDTO.getRealCardId();
        Long finId = oneRowDTO.getFinCardId();
        // Extra fieldentry columns come only from this first member, so differing values in other
        // members are ignored.
        Map<String, Object> otherFieldMap = oneRowDTO.getOtherFieldMap();
        for (String field : tableFields) {
            // fentryid and fseq are never written from here: inserts get them from insert2DB and
            // addDatas2InsertParam, updates leave them as they are.
            if ("FEntryId".equalsIgnoreCase(field) || "FSeq".equalsIgnoreCase(field)) {
                continue;
            }

            if ("frealcardid".equalsIgnoreCase(field)) {
                oneEntryData.put(field, oneRowDTO.getRealCardId());
            } else if ("fdepreuseid".equalsIgnoreCase(field)) {
                oneEntryData.put(field, oneRowDTO.getDepreuseId());
            } else if ("ffincardid".equalsIgnoreCase(field)) {
                oneEntryData.put(field, oneRowDTO.getFinCardId());
            } else if ("freason".equalsIgnoreCase(field) || "fbasecurrencyid".equalsIgnoreCase(field)
                || "fisadjustdepre".equalsIgnoreCase(field) || "fbizdate".equalsIgnoreCase(field)
                || "fcurrencyid".equalsIgnoreCase(field)) {
                // 这些字段从fieldentry分录中取值
                oneEntryData.put(field, otherFieldMap.get(field));
            } else if (field.startsWith("f") && field.endsWith("chg")) {
                // Derives the changed card field from the column, e.g. foriginalvalchg loses its
                // first f and then chg to give originalval. The value is after minus before of the
                // recorded change, e.g. before "100.00" and after "150.50" give 50.50; a missing
                // change or side counts as 0, and text that is not a number throws.
                String cardFieldName = field.replaceFirst("f", "").replace("chg", "");
                ChangeFieldEntryDTO valChgDTO = cardField2FieldEntryMap.get(cardFieldName);
                BigDecimal chgVal;
                if (valChgDTO == null) {
                    chgVal = new BigDecimal(BigDecimal.ZERO.toString());
                } else {
                    Object befVal = valChgDTO.getBefVal();
                    BigDecimal befValDecimal = befVal == null ? new BigDecimal(BigDecimal.ZERO.toString()) : new BigDecimal(befVal.toString());
                    Object aftVal = valChgDTO.getAftVal();
                    BigDecimal aftValDecimal = aftVal == null ? new BigDecimal(BigDecimal.ZERO.toString()) : new BigDecimal(aftVal.toString());
                    chgVal = aftValDecimal.subtract(befValDecimal);
                }
                oneEntryData.put(field, chgVal);
            } else if ("fchangemodeid".equalsIgnoreCase(field)) {
                // fieldentry stores the modes in columns without the id suffix, so fchangemodeid
                // reads fchangemode; the delete and add modes below follow the same pattern.
                oneEntryData.put(field, otherFieldMap.get("fchangemode"));
            } else if ("fdeletemodeid".equalsIgnoreCase(field)) {
                oneEntryData.put(field, otherFieldMap.get("fdeletemode"));
            } else if ("faddmodeid".equalsIgnoreCase(field)) {
                oneEntryData.put(field, otherFieldMap.get("faddmode"));
            } else if (field.startsWith("fbef") || field.startsWith("faft")) {
                // The lookup always finds an entry because tableFields were taken from the keys of
                // this same map for the current mode and entry.
                EntryFieldAndTypeInfo fieldAndTypeInfo;
                if (isMainEntry) {
                    if (isStandardFields) {
                        fieldAndTypeInfo = mainEntryStandardFieldMap.get(field);
                    } else {
                        fieldAndTypeInfo = mainEntryExtFieldMap.get(field);
                    }
                } else {
                    if (isStandardFields) {
                        fieldAndTypeInfo = otherEntryStandardFieldMap.get(field);
                    } else {
                        fieldAndTypeInfo = otherEntryExtFieldMap.get(field);
                    }
                }

                // Strips the entry prefix from the property name to reach the card field, e.g.
                // fbefassetname maps to m_bef_assetname and then assetname; for the other entry
                // o_bef_ and o_aft_ are stripped.
                String entryPropName = fieldAndTypeInfo.getField();
                String cardField = entryPropName.replace(befPrefix, "").replace(aftPrefix, "");
                Object val = null;
                ChangeFieldEntryDTO fieldEntryDTO = cardField2FieldEntryMap.get(cardField);
                // A recorded change wins: bef columns take its before value, aft columns its after
                // value.
                if (fieldEntryDTO != null) {
                    if (field.startsWith("fbef")) {
                        val = fieldEntryDTO.getBefVal();
                    } else {
                        val = fieldEntryDTO.getAftVal();
                    }
                } else {
                    // 字段未记录在fieldentry中时，从卡片数据或备份数据中取值
                    if (cardField2IsRealMap.containsKey(cardField)) {
                        // Reached only when the bill's change items name this field; otherwise the
                        // value stays null and becomes the type's empty default. Both the bef and
                        // the aft column then get the same card value.
                        boolean isRealChange = cardField2IsRealMap.get(cardField);
                        Map<String, Object> cardDataMap = null;
                        if (isRealChange) {
                            // 实物卡片有备份时取备份卡片的数据
                            if (realId2RealBakIdMap != null && realId2RealBakIdMap.get(realId) != null && realId2RealBakIdMap.get(realId) != 0L) {
                                Long bakRealId = realId2RealBakIdMap.get(realId);
                                cardDataMap = realId2DataMap.get(bakRealId);
                            } else {
                                // Without a backup the group's own real card is read; a card
                                // missing from the query gives a null map and a null value.
                                cardDataMap = realId2DataMap.get(realId);
                            }
                        } else {
                            // With no usable financial backup the current financial card is read;
                            // with one, its data is used only if it holds the field, so
                            // workloadunit, never selected from the backup, stays null whenever a
                            // backup exists.
                            if (finId2FinBakInfoMap == null || finId2FinBakInfoMap.get(finId) == null
                                || finId2FinBakInfoMap.get(finId).getData() == null) {
                                cardDataMap = finId2DataMap.get(finId);
                            } else {
                                Map<String, Object> finBakData = finId2FinBakInfoMap.get(finId).getData();
                                if (finBakData.containsKey(cardField)) {
                                    cardDataMap = finBakData;
                                }
                            }
                        }

                        if (cardDataMap != null) {
                            val = cardDataMap.get(cardField);
                        }
                    }
                }

                // Converts to the column's type, e.g. null or empty text on a LONG column becomes
                // 0L.
                val = valActualHandler(field, val, isMainEntry);
                oneEntryData.put(field, val);
            } else {
                // In standard mode only the three time point columns reach this branch, and
                // setEntryTimePointData fills them. In extension mode, columns without a bef or
                // aft prefix or chg suffix copy the fieldentry extra column of the same name,
                // which is null when fieldentry has none.
                if ("foriginalvaltp".equals(field) || "faccumdepretp".equals(field)
                        || "fdecvaltp".equals(field)) {
                    continue;
                }
                oneEntryData.put(field, otherFieldMap.get(field));
            }
        }

        // 设置时点数据
        setEntryTimePointData(oneEntryData, finId, finId2FinBakInfoMap, finId2DataMap);
    }

    /**
     * Sets the three time point columns from the financial backup when one exists for the card,
     * otherwise from the current financial card; missing values or a missing card give 0. Example:
     * a backup with originalval 1000, accumdepre 200 and decval null gives 1000, 200 and 0. The
     * columns reach the database only where they are in the column list, which holds in standard
     * mode.
     */
    private void setEntryTimePointData(Map<String, Object> oneEntryData, Long finId, Map<Long, ChangeBakFinInfo> finId2FinBakInfoMap, Map<Long, Map<String, Object>> finId2DataMap) {
        BigDecimal bakOriginalVal = new BigDecimal(BigDecimal.ZERO.toString());
        BigDecimal bakAccumDepre = new BigDecimal(BigDecimal.ZERO.toString());
        BigDecimal bakDecval = new BigDecimal(BigDecimal.ZERO.toString());
        // A null map leaves the three columns unset rather than zero.
        if (finId2FinBakInfoMap == null) {
            return;
        }
        ChangeBakFinInfo bakFinInfo = finId2FinBakInfoMap.get(finId);
        if (bakFinInfo == null || bakFinInfo.getData() == null) {
            // 无备份时取财务卡片的 originalval accumdepre decval
            Map<String, Object> finDataMap = finId2DataMap.get(finId);
            if (finDataMap != null) {
                Object originalValObj = finDataMap.get("originalval");
                Object accumDepreObj = finDataMap.get("accumdepre");
                Object decvalObj = finDataMap.get("decval");
                if (originalValObj != null) {
                    bakOriginalVal = new BigDecimal(originalValObj.toString());
                }
                if (accumDepreObj != null) {
                    bakAccumDepre = new BigDecimal(accumDepreObj.toString());
                }
                if (decvalObj != null) {
                    bakDecval = new BigDecimal(decvalObj.toString());
                }
            }
        } else {
            Map<String, Object> data = bakFinInfo.getData();
            Object originalObj = data.get("originalval");
            Object accumDepreObj = data.get("accumdepre");
            Object decvalObj = data.get("decval");
            bakOriginalVal = originalObj == null ? BigDecimal.ZERO : new BigDecimal(originalObj.toString());
            bakAccumDepre = accumDepreObj == null ? BigDecimal.ZERO : new BigDecimal(accumDepreObj.toString());
            bakDecval = decvalObj == null ? BigDecimal.ZERO : new BigDecimal(decvalObj.toString());
        }

        oneEntryData.put("foriginalvaltp", bakOriginalVal);
        oneEntryData.put("faccumdepretp", bakAccumDepre);
        oneEntryData.put("fdecvaltp", bakDecval);
    }

    /**
     * Normalizes a raw value, often text from fieldentry, to the column's type looked up by column
     * name in the current mode's map: empty gives 0L for LONG, BigDecimal.ZERO for NUMBER, 0 for
     * INTEGER, "0" for BOOLEANSTR and null for DATE. Non-empty values are parsed, e.g. "12.50" on
     * a NUMBER column gives 12.50; non-numeric text on a number column throws and rolls back the
     * batch.
     */
    private Object valActualHandler(String tableField, Object val, boolean isMainEntry) {
        boolean isEmpty = val == null || StringUtils.isEmpty(val.toString());
        EntryFieldAndTypeInfo fieldAndTypeInfo;
        if (isStandardFields) {
            if (isMainEntry) {
                fieldAndTypeInfo = mainEntryStandardFieldMap.get(tableField);
            } else {
                fieldAndTypeInfo = otherEntryStandardFieldMap.get(tableField);
            }
        } else {
            if (isMainEntry) {
                fieldAndTypeInfo = mainEntryExtFieldMap.get(tableField);
            } else {
                fieldAndTypeInfo = otherEntryExtFieldMap.get(tableField);
            }
        }

        // Callers pass a column from the current mode's map, so the type is found.
        FieldTypeEnum typeEnum = fieldAndTypeInfo.getTypeEnum();
        switch (typeEnum) {
            case LONG:
                return isEmpty ? 0L : Long.parseLong(val.toString());
            case NUMBER:
                return isEmpty ? BigDecimal.ZERO : new BigDecimal(val.toString());
            case DATE:
                // A Date from card data becomes a Timestamp; text is parsed as yyyy-MM-dd, and
                // text that fails is logged and written as null.
                if (isEmpty) {
                    return null;
                } else if (val instanceof Date) {
                    return new Timestamp(((Date)val).getTime());
                }
                try {
                    return new Timestamp(DateUtil.parseDate(val.toString(), "yyyy-MM-dd", false).getTime());
                } catch (ParseException e) {
                    log.error("tableField[{}]对应的时间字段值[{}]转换出现错误！", tableField, val);
                    return null;
                }
            case INTEGER:
                return isEmpty ? 0 : Integer.parseInt(val.toString());
            case BOOLEANSTR:
                return isEmpty ? "0" : val.toString();
            default:
                // STRING and any other type default to a single space when empty.
                return isEmpty ? " " : val.toString();
        }
    }

    /**
     * Lists the entry's properties that are not standard and have a column alias, keyed by alias,
     * with their value type from getTypeEnum; properties ending in _id or _Id are left out. The
     * entry name picks both the entity type and which standard map marks the standard properties,
     * and any name other than the first two is treated as fieldentry.
     */
    private void handlerExtFieldsAndTypeEnum(String entryName) {
        Set<String> standardFields = new HashSet<>(16);
        DataEntityPropertyCollection properties;
        if ("main_changebillentry".equals(entryName)) {
            properties = mainEntityType.getProperties();
            for (EntryFieldAndTypeInfo fieldAndTypeInfo : mainEntryStandardFieldMap.values()) {
                standardFields.add(fieldAndTypeInfo.getField());
            }
        } else if ("other_changebillentry".equals(entryName)) {
            properties = otherEntityType.getProperties();
            for (EntryFieldAndTypeInfo fieldAndTypeInfo : otherEntryStandardFieldMap.values()) {
                standardFields.add(fieldAndTypeInfo.getField());
            }
        } else {
            properties = fieldEntityType.getProperties();
            for (EntryFieldAndTypeInfo fieldAndTypeInfo : fieldEntryStandardFieldMap.values()) {
                standardFields.add(fieldAndTypeInfo.getField());
            }
        }
        properties.stream().forEach(t -> {
            String propName = t.getName();
            String alias = t.getAlias();
            FieldTypeEnum typeEnum = getTypeEnum(t);
            // The alias is used later as an SQL column name, so properties without one are
            // skipped.
            if (!standardFields.contains(propName) && StringUtils.isNotEmpty(alias)) {
                // 先不处理id字段
                if (propName.endsWith("_id") || propName.endsWith("_Id")) {
                    return;
                }

                if ("main_changebillentry".equals(entryName)) {
                    mainEntryExtFieldMap.put(alias, new EntryFieldAndTypeInfo(propName, alias, typeEnum));
                } else if ("other_changebillentry".equals(entryName)) {
                    otherEntryExtFieldMap.put(alias, new EntryFieldAndTypeInfo(propName, alias, typeEnum));
                } else {
                    fieldEntryExtFieldMap.put(alias, new EntryFieldAndTypeInfo(propName, alias, typeEnum));
                }
            }
        });
    }

    /**
     * Maps a property class to the value type used when writing; base data, org, user and
     * assistant references are stored as long ids, and anything unmatched falls back to STRING.
     * Checks run in order and the first match wins.
     */
    private FieldTypeEnum getTypeEnum(IDataEntityProperty property) {
        if (property instanceof BasedataProp || property instanceof OrgProp || property instanceof UserProp
            || property instanceof AssistantProp) {
            return FieldTypeEnum.LONG;
        } else if (property instanceof BooleanProp) {
            return FieldTypeEnum.BOOLEANSTR;
        } else if (property instanceof LongProp) {
            return FieldTypeEnum.LONG;
        } else if (property instanceof IntegerProp) {
            return FieldTypeEnum.INTEGER;
        } else if (property instanceof AmountProp || property instanceof DecimalProp) {
            return FieldTypeEnum.NUMBER;
        } else if (property instanceof DateProp) {
            return FieldTypeEnum.DATE;
        } else {
            return FieldTypeEnum.STRING;
        }
    }

    /**
     * Writes in a fixed order: main inserts, other inserts, main updates, other updates; each call
     * returns early when it has nothing to write.
     */
    private void insertOrUpdate2DB() {
        List<String> mainInsertSqlFields = mainEntryInsertSqlParam.getFields();
        List<Map<String, Object>> mainInsertDatas = mainEntryInsertSqlParam.getDatas();
        insert2DB(true, mainInsertSqlFields, mainInsertDatas);

        List<String> otherInsertSqlFields = otherEntryInsertSqlParam.getFields();
        List<Map<String, Object>> otherInsertDatas = otherEntryInsertSqlParam.getDatas();
        insert2DB(false, otherInsertSqlFields, otherInsertDatas);

        List<String> mainUpdateSqlFields = mainEntryUpdateSqlParam.getFields();
        Map<Long, Map<String, Object>> mainUpdateDatas = mainEntryUpdateSqlParam.getDatas();
        update2DB(true, mainUpdateSqlFields, mainUpdateDatas);

        List<String> otherUpdateSqlFields = otherEntryUpdateSqlParam.getFields();
        Map<Long, Map<String, Object>> datas = otherEntryUpdateSqlParam.getDatas();
        update2DB(false, otherUpdateSqlFields, datas);
    }

    /**
     * Builds one INSERT with fid and fentryid first and then the fields in list order, e.g. three
     * fields give five placeholders "?,?,?,?,?", and binds each row in that same order with a
     * fresh entry id. Values missing from a row's map bind as null.
     */
    private void insert2DB(boolean isMainEntry, List<String> tableFields, List<Map<String, Object>> datas) {
        if (CollectionUtils.isEmpty(datas)) {
            return;
        }
        log.info("insert2DB -> isMainEntry : {}; tableFields : {}; data size : {}", isMainEntry, tableFields, datas.size());

        String sqlStr;
        String tableName;
        if (isMainEntry) {
            tableName = TABLE_NAME_MAINENTRY;
        } else {
            tableName = TABLE_NAME_OTHERENTRY;
        }

        // Two extra slots for fid and fentryid.
        int filedSize = tableFields.size() + 2;
        String fieldsStr = Fa.comma("fid,fentryid",
            tableFields.stream().collect(Collectors.joining(",")));

        StringBuilder valuePlaceholderBuilder = new StringBuilder();
        for (int i = 0; i < filedSize; i++) {
            if (i == 0) {
                valuePlaceholderBuilder.append("?");
            } else {
                valuePlaceholderBuilder.append(",?");
            }
        }
        sqlStr = String.format(INSERT_TEMPLATE_SQL, tableName, fieldsStr, valuePlaceholderBuilder);
        log.info("insert2DB -> sqlStr : {}", sqlStr);

        // One new fentryid per row, taken in list order.
        long[] ids = DB.genLongIds(tableName, datas.size());
        List<Object[]> insertParams = new ArrayList<>(datas.size());
        int i = 0;
        for (Map<String, Object> data : datas) {
            Object[] oneRow = new Object[filedSize];
            // Slots 0 and 1 match fid and fentryid at the head of the column list.
            oneRow[0] = data.get("fid");
            oneRow[1] = ids[i];
            for (int j = 0; j < tableFields.size(); j++) {
                String tableField = tableFields.get(j);
                oneRow[j + 2] = data.get(tableField);
            }
            insertParams.add(oneRow);
            i += 1;
        }

        DB.executeBatch(DBRoute.of("fa"), sqlStr, insertParams);
    }

    /**
     * Builds one UPDATE setting every listed column, e.g. fbefassetname and faftassetname give
     * "fbefassetname=?,faftassetname=?" with fentryid as the third parameter, and binds one row
     * per pending entry. It also returns early with no columns, as in extension mode when the
     * entry has no extension fields. Listed columns missing from a row's map are set to null.
     */
    private void update2DB(boolean isMainEntry, List<String> tableFields, Map<Long, Map<String, Object>> datas) {
        if (datas == null || datas.isEmpty() || CollectionUtils.isEmpty(tableFields)) {
            return;
        }
        log.info("update2DB -> isMainEntry : {}; tableFields : {}; data size : {}", isMainEntry, tableFields, datas.size());

        String sqlStr;
        String tableName;
        if (isMainEntry) {
            tableName = TABLE_NAME_MAINENTRY;
        } else {
            tableName = TABLE_NAME_OTHERENTRY;
        }

        StringBuilder setValPlaceholderBuilder = new StringBuilder();
        int i = 0;
        for (String field : tableFields) {
            if (i == 0) {
                setValPlaceholderBuilder.append(field).append("=?");
            } else {
                setValPlaceholderBuilder.append(",").append(field).append("=?");
            }
            i++;
        }
        sqlStr = String.format(UPDATE_TEMPLATE_SQL, tableName, setValPlaceholderBuilder);
        log.info("update2DB -> sqlStr : {}", sqlStr);

        // One slot per SET column plus the entry id for the WHERE clause.
        int dbParamSize = tableFields.size() + 1;
        List<Object[]> updateParams = new ArrayList<>(datas.size());
        for (Map.Entry<Long, Map<String, Object>> oneData : datas.entrySet()) {
            Long entryId = oneData.getKey();
            Map<String, Object> valueMap = oneData.getValue();
            Object[] valueArray = new Object[dbParamSize];
            for (int j = 0; j < tableFields.size(); j++) {
                String tableField = tableFields.get(j);
                valueArray[j] = valueMap.get(tableField);
            }
            // The entry id goes last to match WHERE fentryid = ? after the SET placeholders.
            valueArray[dbParamSize - 1] = entryId;
            updateParams.add(valueArray);
        }

        DB.executeBatch(DBRoute.of("fa"), sqlStr, updateParams);
    }

    /**
     * Per-bill working state for one batch: the bill's header values plus the maps the handlers
     * fill and insertOrUpdateMainOtherEntry reads. All maps start empty; changeItems starts null
     * and stays null when the bill has no items.
     */
    static class ChangeBillEntryFieldUpgradeDTO {
        private Long changeBillId;
        private Long orgId;
        private Long changeTypeId;
        private List<ChangeItemDTO> changeItems;
        /**
         * Group key realCardId_depreuseId to the fieldentry records of that card and depreciation
         * use.
         */
        private Map<String, List<ChangeFieldEntryDTO>> fieldEntryDTOMap = new HashMap<>(16);
        /**
         * Real card id to the id of the existing main entry.
         */
        private Map<Long, Long> realId2MainEntryIdMap = new HashMap<>(16);
        /**
         * realCardId_depreuseId to the id of the existing other entry.
         */
        private Map<String, Long> realIdDepreuseId2OtherEntryIdMap = new HashMap<>(16);
        /**
         * Financial card id to its values from t_fa_changebak_fin.
         */
        private Map<Long, ChangeBakFinInfo> finId2FinBakInfoMap = new HashMap<>(16);
        /**
         * Real card master id to the before card id whose values are read in its place.
         */
        private Map<Long, Long> realId2RealBakIdMap = new HashMap<>(16);

        public ChangeBillEntryFieldUpgradeDTO(Long changeBillId, Long orgId, Long changeTypeId) {
            this.changeBillId = changeBillId;
            this.orgId = orgId;
            this.changeTypeId = changeTypeId;
        }

        public Map<Long, Long> getRealId2RealBakIdMap() {
            return realId2RealBakIdMap;
        }

        public void setRealId2RealBakIdMap(Map<Long, Long> realId2RealBakIdMap) {
            this.realId2RealBakIdMap = realId2RealBakIdMap;
        }

        public Map<Long, ChangeBakFinInfo> getFinId2FinBakInfoMap() {
            return finId2FinBakInfoMap;
        }

        public void setFinId2FinBakInfoMap(
            Map<Long, ChangeBakFinInfo> finId2FinBakInfoMap) {
            this.finId2FinBakInfoMap = finId2FinBakInfoMap;
        }

        public List<ChangeItemDTO> getChangeItems() {
            return changeItems;
        }

        public void setChangeItems(List<ChangeItemDTO> changeItems) {
            this.changeItems = changeItems;
        }

        public Long getChangeTypeId() {
            return changeTypeId;
        }

        public void setChangeTypeId(Long changeTypeId) {
            this.changeTypeId = changeTypeId;
        }

        public Long getChangeBillId() {
            return changeBillId;
        }

        public void setChangeBillId(Long changeBillId) {
            this.changeBillId = changeBillId;
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public Map<String, List<ChangeFieldEntryDTO>> getFieldEntryDTOMap() {
            return fieldEntryDTOMap;
        }

        public void setFieldEntryDTOMap(Map<String, List<ChangeFieldEntryDTO>> fieldEntryDTOMap) {
            this.fieldEntryDTOMap = fieldEntryDTOMap;
        }

        public Map<Long, Long> getRealId2MainEntryIdMap() {
            return realId2MainEntryIdMap;
        }

        public void setRealId2MainEntryIdMap(Map<Long, Long> realId2MainEntryIdMap) {
            this.realId2MainEntryIdMap = realId2MainEntryIdMap;
        }

        public Map<String, Long> getRealIdDepreuseId2OtherEntryIdMap() {
            return realIdDepreuseId2OtherEntryIdMap;
        }

        public void setRealIdDepreuseId2OtherEntryIdMap(Map<String, Long> realIdDepreuseId2OtherEntryIdMap) {
            this.realIdDepreuseId2OtherEntryIdMap = realIdDepreuseId2OtherEntryIdMap;
        }
    }

    /**
     * One fieldentry row: which card and depreciation use changed, the field as written in ffield,
     * its before and after text, and the extra columns selected with it.
     */
    static class ChangeFieldEntryDTO {
        private Long changeBillId;
        private Long changeTypeId;
        private Long realCardId;
        private Long depreuseId;
        private Long finCardId;
        // 格式为 前缀.卡片字段
        private String field;
        private Object befVal;
        private Object aftVal;
        /**
         * Extra fieldentry columns keyed by column name; only the first member of a group is read.
         */
        private Map<String, Object> otherFieldMap;

        public ChangeFieldEntryDTO(Long changeBillId, Long realCardId, Long depreuseId, Long finCardId, String field, Object befVal,
            Object aftVal, Map<String, Object> otherFieldMap) {
            this.changeBillId = changeBillId;
            this.realCardId = realCardId;
            this.depreuseId = depreuseId;
            this.finCardId = finCardId;
            this.field = field;
            this.befVal = befVal;
            this.aftVal = aftVal;
            this.otherFieldMap = otherFieldMap;
        }

        public Long getChangeTypeId() {
            return changeTypeId;
        }

        public void setChangeTypeId(Long changeTypeId) {
            this.changeTypeId = changeTypeId;
        }

        public Long getFinCardId() {
            return finCardId;
        }

        public void setFinCardId(Long finCardId) {
            this.finCardId = finCardId;
        }

        public Long getChangeBillId() {
            return changeBillId;
        }

        public void setChangeBillId(Long changeBillId) {
            this.changeBillId = changeBillId;
        }

        public Long getRealCardId() {
            return realCardId;
        }

        public void setRealCardId(Long realCardId) {
            this.realCardId = realCardId;
        }

        public Long getDepreuseId() {
            return depreuseId;
        }

        public void setDepreuseId(Long depreuseId) {
            this.depreuseId = depreuseId;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public Object getBefVal() {
            return befVal;
        }

        public void setBefVal(Object befVal) {
            this.befVal = befVal;
        }

        public Object getAftVal() {
            return aftVal;
        }

        public void setAftVal(Object aftVal) {
            this.aftVal = aftVal;
        }

        public Map<String, Object> getOtherFieldMap() {
            return otherFieldMap;
        }

        public void setOtherFieldMap(Map<String, Object> otherFieldMap) {
            this.otherFieldMap = otherFieldMap;
        }
    }

    /**
     * A change item of a bill: topic tells which card entity the field belongs to, number is the
     * card field name.
     */
    static class ChangeItemDTO {
        private String topic;
        private String number;

        public ChangeItemDTO(String topic, String number) {
            this.topic = topic;
            this.number = number;
        }

        public String getTopic() {
            return topic;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }

    /**
     * Column list and pending rows for one entry table's inserts; each row map is keyed by column
     * name and also holds fid.
     */
    static class InsertSqlParam {
        private List<String> fields = new ArrayList<>(16);
        private List<Map<String, Object>> datas = new ArrayList<>(16);

        public List<String> getFields() {
            return fields;
        }

        public void setFields(List<String> fields) {
            this.fields = fields;
        }

        public List<Map<String, Object>> getDatas() {
            return datas;
        }

        public void setDatas(List<Map<String, Object>> datas) {
            this.datas = datas;
        }
    }

    /**
     * Column list and pending updates for one entry table, keyed by the entry id that fills the
     * WHERE placeholder.
     */
    static class UpdateSqlParam {
        private List<String> fields = new ArrayList<>(16);
        private Map<Long, Map<String, Object>> datas = new HashMap<>(16);

        public List<String> getFields() {
            return fields;
        }

        public void setFields(List<String> fields) {
            this.fields = fields;
        }

        public Map<Long, Map<String, Object>> getDatas() {
            return datas;
        }

        public void setDatas(Map<Long, Map<String, Object>> datas) {
            this.datas = datas;
        }
    }

    /**
     * Links an entry column to its entity property name and value type; field is the property name
     * used to find the card field, tableField the column.
     */
    static class EntryFieldAndTypeInfo {
        private String field;
        private String tableField;
        private FieldTypeEnum typeEnum;

        public EntryFieldAndTypeInfo(String field, String tableField, FieldTypeEnum typeEnum) {
            this.field = field;
            this.tableField = tableField;
            this.typeEnum = typeEnum;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getTableField() {
            return tableField;
        }

        public void setTableField(String tableField) {
            this.tableField = tableField;
        }

        public FieldTypeEnum getTypeEnum() {
            return typeEnum;
        }

        public void setTypeEnum(FieldTypeEnum typeEnum) {
            this.typeEnum = typeEnum;
        }

    }

    /**
     * Property name to value from the financial backup row of one card.
     */
    static class ChangeBakFinInfo {
        private Map<String, Object> data;

        public ChangeBakFinInfo(Map<String, Object> data) {
            this.data = data;
        }

        public Map<String, Object> getData() {
            return data;
        }

        public void setData(Map<String, Object> data) {
            this.data = data;
        }
    }

    /**
     * Write types for valActualHandler; BOOLEANSTR values stay strings and default to "0", STRING
     * values default to a single space.
     */
    enum FieldTypeEnum {
        /**
         * Long
         */
        LONG,
        /**
         * Integer
         */
        INTEGER,
        /**
         * BigDecimal
         */
        NUMBER,
        /**
         * Timestamp
         */
        DATE,
        /**
         * String
         */
        BOOLEANSTR,
        /**
         * String
         */
        STRING
    }

}
