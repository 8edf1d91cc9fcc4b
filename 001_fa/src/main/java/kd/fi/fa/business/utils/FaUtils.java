/*
 * Static helpers for the fixed-asset module: they resolve the accounting period covering a date,
 * fetch main asset books, select financial cards (fa_card_fin) that are valid in a book's current
 * period, decide which real cards (fa_card_real) may take part in a business operation, and show
 * localized error messages. Most card checks follow one path: main book of the org, then its
 * period type, then the non-adjustment bd_period containing the date, then a fa_card_fin query
 * bounded by that period, and in some methods a subtraction of the card ids returned by
 * FutureBizChecker. filterFinCards is the shared gate for "valid in the current period", and it
 * also zeroes the period and year change amounts on the cards it accepts. The class holds no
 * mutable state of its own; the period cache map in getPeriod4PeriodTypeAndDate belongs to the
 * caller and is filled in place.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 固定资产工具类
 *
 */
public class FaUtils {

    public static final String ALGOKEY = "kd.fi.fa.utils.FaUtils";

    /**
     * Target key for the open style in both showTabForm overloads, so the form opens inside that
     * tab container.
     */
    public static final String TABAP = "tabap";

    /**
     * Field and entity keys for getVouncherId, which looks up ai_daptracker rows by their source
     * bill id and reads the voucher id.
     */
    public static final String SOURCEBILLID = "sourcebillid";

    public static final String AI_DAPTRACKER = "ai_daptracker";

    public static final String VOUCHERID = "voucherid";

    public static final String BILLNO = "billno";

    public static final String ID = "id";

    public static final String GL_VOUCHER = "gl_voucher";

    public static final String FA_CLRBILL = "fa_clrbill";

    /**
     * in查询Id值多了会报错，所以分批查询
     */
    private static final int BATCH_SELECT_NUM = 999;
    /**
     * 查询主帐簿字段
     */
    private static final String QUERY_MAIN_BOOK_FIELD = Fa.comma("id", "periodtype",
            "basecurrency", "curperiod", "startperiod", "depresystem", "status", "org",
            "enable", "depreuse", "mxcloseperiod");

    private static final Log logger = LogFactory.getLog(FaUtils.class);

    /**
     * Also returns true when the model has no data entity, so callers cannot tell a missing entity
     * apart from an unset field.
     */
    public static Boolean isFieldEmpty(IDataModel model, String field) {
        DynamicObject dynObj = model.getDataEntity();
        return dynObj == null || dynObj.get(field) == null;
    }

    /**
     * Strips a trailing "_id" regardless of case: "org_id" gives "org" and "ORG_ID" gives "ORG".
     * "_id" on its own is returned unchanged because the length must exceed 3, and a null str
     * throws NullPointerException.
     */
    public static String removeString_id(String str) {
        if (str.length() > 3 && str.substring(str.length() - 3).equalsIgnoreCase("_id")) {
            return str.substring(0, str.length() - 3);
        } else {
            return str;
        }
    }

    /**
     * Tests the toString text against the pattern, not the numeric value: "0", "000", "0." and
     * "0.00" match, while "-0", ".0", "0.10" and a BigDecimal printed as "0E-10" do not. A null
     * argument throws NullPointerException.
     */
    public static Boolean isZero(Object num) {
        return Pattern.matches("(0+\\.0*)|(0+)", num.toString());
    }

    /**
     * A new SimpleDateFormat is built on every call because that class is not thread-safe; a null
     * date yields null instead of an exception.
     */
    public static String parseDateByFormatString(Date date, String format) {
        if (date == null)
            return null;
        SimpleDateFormat simple = new SimpleDateFormat(format);
        String s = simple.format(date);
        return s;
    }

    /**
     * The view must be a list view or the cast throws ClassCastException; when nothing is selected
     * an empty array is returned, never null.
     */
    public static Object[] getSelectedPks(IFormView view) {
        Object[] pkArr = null;
        ListSelectedRowCollection selectedRows = ((IListView) view).getSelectedRows();
        if (selectedRows.size() > 0) {
            pkArr = new Object[selectedRows.size()];
            for (int i = 0; i < selectedRows.size(); i++) {
                ListSelectedRow selectedRow = selectedRows.get(i);
                pkArr[i] = selectedRow.getPrimaryKeyValue();
            }
        } else {
            pkArr = new Object[0];
        }
        return pkArr;
    }

    /**
     * 是否是基础资料f7界面
     *
     * @param
     * @return
     */
    public static boolean isF7(IFormView view) {
        // Only valid for list views opened with a ListShowParameter; any other show parameter
        // makes the cast fail.
        ListShowParameter listShowParameter = (ListShowParameter) view.getFormShowParameter();
        return listShowParameter.isLookUp();
    }

    /**
     * 该方法已经废弃。
     *
     * @param formId
     * @param formName
     * @param pkValue
     * @param view
     */
    @SdkDeprecated
    public static void showTabForm(String formId, String formName, Object pkValue,
                                   IFormView view) {
        // Same as the overload below but fixes the status to EDIT and leaves the permission flag
        // at its default.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(pkValue);
        parameter.setCaption(formName);
        parameter.getOpenStyle().setTargetKey(TABAP);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.EDIT);
        // 打开到新的主页签页面
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(formId);
        view.showForm(parameter);
    }

    /**
     * 参数OperationStatus、hasRight可分别控制按钮状态和单据显示状态
     *
     * @param formId
     * @param formName
     * @param pkValue
     * @param view
     * @param opStatus
     * @param hasRight
     */
    public static void showTabForm(String formId, String formName, Object pkValue, IFormView view,
                                   OperationStatus opStatus, boolean hasRight) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(pkValue);
        parameter.setCaption(formName);
        parameter.getOpenStyle().setTargetKey(TABAP);
        // The new tab takes the current view's parent form id rather than the current form id, so
        // it opens under the same parent as the caller.
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(opStatus);
        // 打开到新的主页签页面
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setHasRight(hasRight);
        parameter.setFormId(formId);
        view.showForm(parameter);
    }

    /**
     * Resolves through getVouncherId, so the value passed in must print as a decimal long and the
     * result is a voucher id string or "" when no tracker row exists.
     */
    public static Object getRowPk(Object rowPk) {
        String rowPkv = rowPk.toString();
        return getVouncherId(rowPkv);
    }

    /**
     * Reads the row at rowIndex from all rows currently in the list, not from the selection, and
     * uses both its bill and entry keys to find the linked real card.
     */
    public static Object getRowRealCardNo(int rowIndex, IFormView view) {
        ListSelectedRow selectedRow = ((IListView) view).getCurrentListAllRowCollection().get(rowIndex);
        String rowPk = selectedRow.getPrimaryKeyValue().toString();
        String rowEntryPk = selectedRow.getEntryPrimaryKeyValue().toString();
        return getRealCardId(rowPk, rowEntryPk);
    }

    /**
     * Queries ai_daptracker for rows whose sourcebillid equals fid and returns the voucherid of
     * the first row, or "" when none exist. A non-numeric fid throws NumberFormatException from
     * Long.parseLong.
     */
    public static String getVouncherId(String fid) {
        String voucherId = "";
        QFilter filterRe = new QFilter(SOURCEBILLID, QCP.equals, Long.parseLong(fid));
        QFilter[] filterRes = {filterRe};
        ORM orm = ORM.create();
        List<DynamicObject> listDO = orm.query(AI_DAPTRACKER, filterRes);

        DynamicObject relation = null;

        // With several tracker rows for the same bill only the first returned row is used; no
        // ordering is requested.
        if (listDO != null && listDO.size() != 0) {
            relation = listDO.get(0);
            String voucherid = relation.getString(VOUCHERID);
            return voucherid;
        } else {
            return voucherId;
        }

    }

    /**
     * Loads the whole bill by id and scans its detail_entry rows for the entry whose key matches
     * rowEntryPk. Returns null for an empty fid or when the matched entry has no realcard, and ""
     * when no entry matches.
     */
    public static String getRealCardId(String fid, String rowEntryPk) {

        if (StringUtils.isEmpty(fid)) {
            return null;
        }

        ORM.create();
        DynamicObject realcardId = BusinessDataServiceHelper.loadSingle(fid, "fa_clearbill");

        DynamicObjectCollection entrys = (DynamicObjectCollection) realcardId.get("detail_entry");

        String realCardPk = "";
        for (DynamicObject entry : entrys) {
            if (rowEntryPk.equals(String.valueOf(entry.getPkValue()))) {

                DynamicObject realCard = entry.getDynamicObject("realcard");
                if (realCard == null) {
                    return null;
                }
                realCardPk = String.valueOf(realCard.getPkValue());
                // Entry keys are unique within the bill, so the scan stops at the first match.
                break;
            }
        }

        return realCardPk;

    }

    /**
     * 凭证号已由标准控件处理，这里只返回空map
     * @param fids
     * @return
     */
    public static Map<String, String> getVouncherNumber(List<String> fids) {
        Map<String, String> map = new HashMap<>(1);

        logger.info("不通过业务方获取凭证号，已集成标准控件处理");
        return map;
    }

    /**
     * Picks the combo value equal to the request's current org id; null items and items with an
     * empty value are skipped. Example: current org 100 and values "", "200", "100" give "100";
     * with values "", "200" the result is the first item's value, "".
     */
    public static String getDefaultOrgId(List<ComboItem> items) {
        Long currOrgId = RequestContext.get().getOrgId();
        for (int i = 0; i < items.size(); i++) {
            if (null == items.get(i))
                continue;
            if (items.get(i).getValue().length() == 0) {
                continue;
            }
            // Any non-empty value must parse as a long, otherwise NumberFormatException ends the
            // search.
            Long nextId = Long.parseLong(items.get(i).getValue());
            if (nextId.longValue() == currOrgId.longValue()) {
                return currOrgId.toString();
            }
        }
        // Fallback when no item matches; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        String defaultStr = items.get(0).getValue();
        return defaultStr;
    }

    /**
     * 根据日期获取对应的期间
     *
     * @param date
     * @return
     */
    public static DynamicObject getPeriodByDate(Date date, long periodType) {
        // Returns the first row of the query below, which is ordered by period number, so when
        // several periods of the type cover the date the one with the lowest number wins; null
        // when none covers it.
        String selectField = "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
        DynamicObjectCollection period = getPeriodByDate(date, selectField, periodType);
        if (!period.isEmpty()) {
            return period.get(0);
        }
        return null;
    }

    /**
     * 根据日期获取对应的期间的指定字段
     *
     * @param date
     * @param selectField
     * @return
     */
    public static DynamicObjectCollection getPeriodByDate(Date date, String selectField, long periodType) {
        // Both bounds are inclusive, so a date equal to a period's begin or end date still falls
        // in that period, and adjustment periods are excluded.
        QFilter f = new QFilter("beginDate", QCP.less_equals, date);
        QFilter g = new QFilter("enddate", QCP.large_equals, date);
        QFilter t = new QFilter("periodtype", QCP.equals, periodType);
        QFilter i = new QFilter("isadjustperiod", QCP.equals, false);
        return QueryServiceHelper.query("bd_period", selectField, new QFilter[]{f, g, t, i}, "number");
    }

    /**
     * Same filters as getPeriodByDate but read through the business data cache and without an
     * ordering clause; callers such as getPeriod4PeriodTypeAndDate use it as the cache-miss path.
     */
    public static DynamicObject loadPeriodByDate(Date date, long periodType) {
        String selectField = "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
        QFilter f = new QFilter("beginDate", QCP.less_equals, date);
        QFilter g = new QFilter("enddate", QCP.large_equals, date);
        QFilter t = new QFilter("periodtype", QCP.equals, periodType);
        QFilter i = new QFilter("isadjustperiod", QCP.equals, false);
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", selectField, new QFilter[]{f, g, t, i});
    }

    /**
     * 是否存在租赁合同初始化生成的实物卡片
     *
     * @param orgId
     * @return
     */
    public static boolean existsLeaseRealCard(long orgId) {
        // Checks for any real card of the org whose source flag is INITLEASECONTRACT.
        QFilter[] initContractCardFilter = new QFilter[]{
                new QFilter("org", QCP.equals, orgId),
                new QFilter("sourceflag", QCP.in, new String[]{SourceFlagEnum.INITLEASECONTRACT.name()}),
        };
        return QueryServiceHelper.exists("fa_card_real", initContractCardFilter);
    }

    /**
     * 根据组织和折旧用途判断是否存在未结束的财务卡片
     *
     * @param org
     * @param depreuse
     * @return
     */
    public static boolean existsFincardByOrgAndDepreuse(long org, long depreuse) {
        // The endperiod equal to 99999999999L is what these queries take as a card that has not
        // ended, as the method doc describes; getFincardByOrgAndDepreuse and
        // getFinCardByNumberOrgAndDepreuse use the same value.
        QFilter orgFil = new QFilter("org", QCP.equals, org);
        QFilter depreuseFil = new QFilter("depreuse", QCP.equals, depreuse);
        QFilter endperiodFil = new QFilter("endperiod", QCP.equals, 99999999999L);
        return QueryServiceHelper.exists("fa_card_fin", new QFilter[]{orgFil, depreuseFil, endperiodFil});
    }

    /**
     * 根据组织和折旧用途查询未结束的财务卡片
     *
     * @param org
     * @param depreuse
     * @return
     */
    public static DynamicObjectCollection getFincardByOrgAndDepreuse(long org, long depreuse) {
        // Returns only the id column of the matching cards; an empty collection means none exist.
        QFilter orgFil = new QFilter("org", QCP.equals, org);
        QFilter depreuseFil = new QFilter("depreuse", QCP.equals, depreuse);
        QFilter endperiodFil = new QFilter("endperiod", QCP.equals, 99999999999L);
        DynamicObjectCollection fincard = QueryServiceHelper.query("fa_card_fin", "id",
                new QFilter[]{orgFil, depreuseFil, endperiodFil});
        return fincard;
    }


    /**
     * 根据组织获取主账簿
     *
     * @param orgId
     * @return 主账簿
     */
    public static DynamicObject getMainBookByOrg(Long orgId) {
        // queryOne returns a plain query row with the QUERY_MAIN_BOOK_FIELD columns, so referenced
        // fields such as periodtype come back as id values, which is why callers read them with
        // getLong.
        QFilter mainF = new QFilter("ismainbook", QCP.equals, "1");
        QFilter orgF = new QFilter("org", QCP.equals, orgId);
        DynamicObject mainBook = QueryServiceHelper.queryOne("fa_assetbook", QUERY_MAIN_BOOK_FIELD, new QFilter[]{mainF, orgF});
        return mainBook;
    }

    /**
     * 根据组织获取主账簿
     *
     * @param orgId
     * @return 主账簿
     */
    public static DynamicObject loadMainBookByOrg(Long orgId) {
        // Unlike getMainBookByOrg, this loads the full book object from the cache, so referenced
        // fields are nested objects rather than id values.
        QFilter mainF = new QFilter("ismainbook", QCP.equals, "1");
        QFilter orgF = new QFilter("org", QCP.equals, orgId);
        return BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", new QFilter[]{mainF, orgF});
    }

    /**
     * Loads the QUERY_MAIN_BOOK_FIELD columns from the cache and returns the first map value, or
     * null when the org has no main book.
     */
    public static DynamicObject getMainBookDyByOrg(Long orgId) {
        QFilter mainF = new QFilter("ismainbook", QCP.equals, "1");
        QFilter orgF = new QFilter("org", QCP.equals, orgId);
        Map<Object, DynamicObject> mainBookMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", QUERY_MAIN_BOOK_FIELD,
                new QFilter[]{mainF, orgF});
        Collection<DynamicObject> mainBook = mainBookMap.values();
        if (mainBook.size() > 0) {
            return mainBook.toArray(new DynamicObject[]{})[0];
        } else {
            return null;
        }
    }

    /**
     * 根据组织获取主账簿
     *
     * @param orgIds
     * @return 主账簿
     */
    public static Collection<DynamicObject> getMainBookDyByOrgIds(Set<Long> orgIds) {
        // Multi-org variant of getMainBookDyByOrg; the returned values are keyed by book id, so an
        // org with no main book simply contributes nothing.
        QFilter mainF = new QFilter("ismainbook", QCP.equals, "1");
        QFilter orgF = new QFilter("org", QCP.in, orgIds);
        Map<Object, DynamicObject> mainBookMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", QUERY_MAIN_BOOK_FIELD,
                new QFilter[]{mainF, orgF});
        return mainBookMap.values();
    }


    /**
     * 根据组织获取主账簿
     *
     * @param orgIds
     * @return 主账簿
     */
    public static DynamicObjectCollection getMainBookByOrgIds(Set<Long> orgIds) {
        // Query-based counterpart of getMainBookDyByOrgIds that returns plain rows instead of
        // cached objects.
        QFilter mainF = new QFilter("ismainbook", QCP.equals, "1");
        QFilter orgF = new QFilter("org", QCP.in, orgIds);
        DynamicObjectCollection mainBooks = QueryServiceHelper.query("fa_assetbook", QUERY_MAIN_BOOK_FIELD, new QFilter[]{mainF, orgF});
        return mainBooks;
    }

    /**
     * 获取当前组织此期间存在的资产
     *
     * @param date  日期
     * @param orgId 组织Id
     * @return 资产
     */
    public static List<Long> getCurRealCard(Date date, Long orgId) {
        // Delegates with includeBef false, so only cards whose biz period is at or before the
        // date's period are returned.
        return getCurRealCard(date, orgId, Boolean.FALSE);
    }

    /**
     * 获取当前组织此期间存在的资产
     *
     * @param date       日期
     * @param orgId      组织Id
     * @param includeBef 是否包含起初
     * @return 资产
     */
    public static List<Long> getCurRealCard(Date date, Long orgId, Boolean includeBef) {
        // Returns null, not an empty list, when the org has no main book, so callers must check
        // for null before iterating.
        DynamicObject mainBook = getMainBookByOrg(orgId);
        if (mainBook == null) {
            return null;
        }
        long periodType = mainBook.getLong("periodtype");
        DynamicObject period = getPeriodByDate(date, periodType);
        if (period == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("获取业务日期“%s”对应的期间数据异常，请检查。",
                                    "FaUtils_0", "fi-fa-business", new Object[0]),
                            (date == null ? " " : date)));
        }

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, orgId));
        // When includeBef is true the biz period bound is dropped and cards that start after the
        // date's period also qualify; a null includeBef throws NullPointerException on unboxing.
        if (!includeBef) {
            filters.add(new QFilter("bizperiod", QCP.less_equals, period.get("id")));
        }

        // The end bound is inclusive here, so a card whose end period equals the date's period is
        // still counted, unlike the later getCurRealCard overloads which use large_than.
        filters.add(new QFilter("endperiod", QCP.large_equals, period.get("id")));
        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        DynamicObjectCollection cards = QueryServiceHelper.query("fa_card_fin", "realcard", filterArr);
        // One entry per matching financial card row is added, so a real card with cards under
        // several depreciation uses appears several times.
        List<Long> cardList = new ArrayList<>();
        for (DynamicObject card : cards) {
            cardList.add(card.getLong("realcard"));
        }
        return cardList;
    }

    /**
     * 获取当前单据需要做减值的资产卡片
     *
     * @param dataEntity
     * @param orgId
     * @param includeBef
     * @param readCardIds
     * @return
     */
    public static Set<Long> getDecValCard(DynamicObject dataEntity, Long orgId, Boolean includeBef, Set<Long> readCardIds) {
        // Finds the asset book of the bill's org and depreciation use with status C, then asks
        // filterNoDecCards which of readCardIds the book's asset policy allows to be devalued. The
        // orgId and includeBef parameters are not read.
        Set<Long> existsIds = new HashSet<>();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject depreuse = dataEntity.getDynamicObject("depreuse");
        // org and depreuse must be set on the bill; a null reference throws NullPointerException
        // before the query.
        Map<Object, DynamicObject> assetBooks = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
                "curperiod, depresystem", new QFilter[]{
                        new QFilter("org", QCP.equals, org.getLong(ID)),
                        new QFilter("status", QCP.equals, BillStatus.C.toString()),
                        new QFilter("depreuse", QCP.equals, depreuse.getLong(ID))});
        if (assetBooks == null || assetBooks.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("获取资产账簿出错。", "FaUtils_1", "fi-fa-business", new Object[0]));
        }

        // With several matching books only the first cached value is used.
        DynamicObject assetBook = assetBooks.values().iterator().next();
        DynamicObject currentPeriod = assetBook.getDynamicObject("curperiod");
        if (currentPeriod == null) {
            throw new KDBizException(ResManager.loadKDString("请先维护资产组织的启用期间。", "FaUtils_2", "fi-fa-business", new Object[0]));
        }

        DynamicObject depresystem = assetBook.getDynamicObject("depresystem");
        // The policy entries come from the depreciation system referenced by the book and decide
        // each card's devaluation rule through its asset category.
        List<DynamicObject> assetPolicy = depresystem.getDynamicObjectCollection("assetpolicy_entry");
        existsIds = filterNoDecCards(dataEntity, org, depreuse, assetPolicy, readCardIds);
        return existsIds;
    }

    private static Set<Long> filterNoDecCards(DynamicObject dataEntity, DynamicObject org, DynamicObject depreuse,
                                              List<DynamicObject> assetPolicy, Set<Long> readCardIds) {
        //允许计提减值的实物卡片id
        Set<Long> realcardids = new HashSet<>(10);
        // devalueperiod must be set on the bill. A card qualifies when its biz period is at or
        // before that period, its end period is after it, it is in status C under the same
        // depreciation use, and its master id is in readCardIds.
        DynamicObject devalueperiod = dataEntity.getDynamicObject("devalueperiod");
        QFilter orgFilter = new QFilter("org", QCP.equals, org.getLong(ID));
        QFilter periodFilter = new QFilter("bizperiod", QCP.less_equals, devalueperiod.getPkValue());
        QFilter endperiodFilter = new QFilter("endperiod", QCP.large_than, devalueperiod.getPkValue());
        QFilter finStatus = new QFilter("billstatus", QCP.equals, BillStatus.C.toString());
        QFilter depreuseFilter = new QFilter("depreuse", QCP.equals, depreuse.getPkValue());
        QFilter realCardFilter = new QFilter("realcardmasterid", QCP.in, readCardIds);
        QFilter[] filters = {orgFilter, periodFilter, endperiodFilter, finStatus, depreuseFilter, realCardFilter};

        // The alias "longnumber" on assetcat.longnumber is the name later read with
        // getString("longnumber").
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
                String.join(",", "realcard", "assetcat.longnumber  longnumber", "number", "realcardmasterid"), filters);

        // Category ids from the policy rows are resolved to long numbers in one query so the
        // per-card loop below does no further lookups.
        Set<Long> catId = new HashSet<>(assetPolicy.size());
        //收集资产政策分录中的资产类别
        for (DynamicObject row : assetPolicy) {
            DynamicObject entry = row.getDynamicObject("assetcat");
            catId.add(entry.getLong(ID));
        }
        DynamicObjectCollection catoryColls = QueryServiceHelper.query("fa_assetcategory", "id, longnumber",
                new QFilter[]{new QFilter(ID, QCP.in, catId)});

        Map<Long, String> catLongNumberMap = new HashMap<>(catoryColls.size());
        for (DynamicObject cat : catoryColls) {
            catLongNumberMap.put(cat.getLong(ID), cat.getString("longnumber"));
        }

        String DEV1 = "2";
        String DEV2 = "3";
        String DEV4 = "4";

        //按最接近的资产类别政策判断每个卡片是否允许计提减值
        for (DynamicObject finCard : finCards) {
            // flg holds the smallest length difference found so far between the card's category
            // long number and a matching policy category; 999 only serves as a start larger than
            // any real difference.
            int flg = 999;
            boolean isdevalue = false;
            String assetcat = finCard.getString("longnumber");
            // Cards with no category long number are never allowed and are skipped.
            if (assetcat == null) {
                continue;
            }

            String catLongNumber = null;
            for (DynamicObject row : assetPolicy) {
                DynamicObject cat = row.getDynamicObject("assetcat");
                //获取分类长编码
                catLongNumber = catLongNumberMap.get(cat.getLong(ID));

                int diff = assetcat.length() - catLongNumber.length();
                //这里判断是否为父分类
                if ((assetcat + ".").startsWith(catLongNumber + ".") && diff < flg) {
                    flg = diff;
                    String dec = row.getString("decpolicy");
                    // Only decpolicy values "2", "3" or "4" allow devaluation; with equal
                    // differences the earlier policy row is kept because the comparison is strict.
                    isdevalue = "2".equals(dec) || "3".equals(dec) || "4".equals(dec);
                    // A difference of 0 is an exact category match and cannot be beaten, so the
                    // scan ends there.
                    if (flg == 0) {
                        break;
                    } else {
                        continue;
                    }
                }
            }
            if (isdevalue) {
                // The master id is added, not the fin card id, so several qualifying fin cards of
                // one real card collapse into one entry.
                realcardids.add(finCard.getLong("realcardmasterid"));
            } else {
                continue;
            }
        }
        return realcardids;
    }


    public static Set<String> getCurRealCard4Future(Date date, Long orgId, Boolean includeBef, Set<Long> readCardIds, Set<String> cardNumbers,
                                                    BusyTypeDetailEnum busyType) {
        // Works on card numbers: it keeps the numbers in cardNumbers that have a financial card in
        // the org still open after the date's period and entered on or before a period boundary,
        // then removes numbers of cards with later business. Returns an empty set when the org has
        // no main book.
        Set<String> existsNumbers = new HashSet<>(cardNumbers.size());
        DynamicObject mainBook = getMainBookByOrg(orgId);
        if (mainBook == null) {
            logger.info(String.format("主账簿为空，orgId：%s", orgId));
            return existsNumbers;
        }
        long periodType = mainBook.getLong("periodtype");
        DynamicObject period = getPeriodByDate(date, periodType);
        if (period == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("获取业务日期“%s”对应的期间数据异常，请检查。",
                                    "FaUtils_0", "fi-fa-business", new Object[0]),
                            (date == null ? " " : date)));
        }

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, orgId));
        // large_than makes the end period exclusive, so a card ending in exactly this period is
        // excluded.
        filters.add(new QFilter("endperiod", QCP.large_than, period.get("id")));
        filters.add(new QFilter("number", QCP.in, cardNumbers));
        // With includeBef true the entry date must be on or before the period's begin date;
        // otherwise it may fall anywhere up to the period's end date.
        if (includeBef) {
            filters.add(new QFilter("finaccountdate", QCP.less_equals, period.getDate("begindate")));
        } else {
            filters.add(new QFilter("finaccountdate", QCP.less_equals, period.getDate("enddate")));
        }

        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        try (DataSet ds = QueryServiceHelper.queryDataSet("fa_card_fin", "fa_card_fin",
                "number", filterArr, null);) {
            while (ds.hasNext()) {
                existsNumbers.add(ds.next().getString("number"));
            }
        }

        logger.info(String.format("不是未来期间入账的实物卡片id：%s", existsNumbers));
        // The checker receives readCardIds, not cardNumbers, so only cards listed in readCardIds
        // can be removed from the result; the returned ids are mapped to numbers via fa_card_real
        // before subtraction.
        Set<Object> futureBizRealCards = new FutureBizChecker(null, orgId, new HashSet(readCardIds), date, busyType)
                .checkAndReturnRealCard();
        logger.info(String.format("存在后续业务的实物卡片id：%s", futureBizRealCards));
        QFilter[] futureRealFilters = new QFilter[]{new QFilter(ID, QCP.in, futureBizRealCards)};
        DynamicObjectCollection futureNumberList = QueryServiceHelper.query("fa_card_real", "number", futureRealFilters);
        Set<String> futureNumberSet = futureNumberList.stream().map(v -> {
            return v.getString("number");
        }).collect(Collectors.toSet());
        // Subtracting by number removes a card even when only one of its financial cards passed
        // the query above.
        existsNumbers.removeAll(futureNumberSet);
        logger.info(String.format("校验通过的实物卡片id：%s", existsNumbers));
        return existsNumbers;
    }

    /**
     * 获取当前组织此期间存在的资产
     *
     * @param date        日期
     * @param orgId       组织Id
     * @param includeBef  是否包含起初
     * @param readCardIds 实物卡片Id
     * @return 资产
     */
    @Deprecated
    public static Set<Long> getCurRealCard(Date date, Long orgId, Boolean includeBef, Set<Long> readCardIds) {
        // Keeps the older signature working by fixing the business type to REAL_FIN_CHG and
        // passing no depreciation use to the future-business check.
        return getCurRealCard(date, orgId, includeBef, readCardIds, BusyTypeDetailEnum.REAL_FIN_CHG, null);
    }

    /**
     * 获取当前组织此期间存在的资产
     *
     * @param date        日期
     * @param orgId       组织Id
     * @param includeBef  是否包含起初
     * @param readCardIds 实物卡片Id
     * @param busyType    繁忙类型
     * @return 资产
     */
    public static Set<Long> getCurRealCard(Date date, Long orgId, Boolean includeBef, Set<Long> readCardIds,
                                           BusyTypeDetailEnum busyType, Long billDepreUseId) {
        // Id-based version of getCurRealCard4Future: it filters on realcardmasterid and subtracts
        // the checker's ids directly, without the number lookup. Returns an empty set when the org
        // has no main book and throws when no period covers the date.
        Set<Long> existsIds = new HashSet<>();
        DynamicObject mainBook = getMainBookByOrg(orgId);
        if (mainBook == null) {
            logger.info(String.format("主账簿为空，orgId：%s", orgId));
            return existsIds;
        }
        long periodType = mainBook.getLong("periodtype");
        DynamicObject period = getPeriodByDate(date, periodType);
        if (period == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("获取业务日期“%s”对应的期间数据异常，请检查。",
                                    "FaUtils_3", "fi-fa-business", new Object[0]),
                            (date == null ? " " : date)));
        }

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, orgId));
        filters.add(new QFilter("endperiod", QCP.large_than, period.get("id")));
        // readCardIds must not be null, since it is passed both to the IN filter and to the
        // HashSet copy given to FutureBizChecker.
        filters.add(new QFilter("realcardmasterid", QCP.in, readCardIds));
        if (includeBef) {
            filters.add(new QFilter("finaccountdate", QCP.less_equals, period.getDate("begindate")));
        } else {
            filters.add(new QFilter("finaccountdate", QCP.less_equals, period.getDate("enddate")));
        }

        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        try (DataSet ds = QueryServiceHelper.queryDataSet("fa_card_fin", "fa_card_fin",
                "realcardmasterid", filterArr, null);) {
            while (ds.hasNext()) {
                existsIds.add(ds.next().getLong("realcardmasterid"));
            }
        }


        logger.info(String.format("不是未来期间入账的实物卡片id：%s", existsIds));
        // billDepreUseId is passed through to the checker; the other overload passes null.
        Set<Object> futureBizRealCards = new FutureBizChecker(null, orgId, new HashSet(readCardIds), date, busyType, billDepreUseId)
                .checkAndReturnRealCard();
        logger.info(String.format("存在后续业务的实物卡片id：%s", futureBizRealCards));
        existsIds.removeAll(futureBizRealCards);
        logger.info(String.format("校验通过的实物卡片id：%s", existsIds));
        return existsIds;
    }

    /**
     * 根据单据日期、组织和实物卡片ID获取已存在的实物卡片
     *
     * @param date        单据日期
     * @param orgId       组织ID
     * @param readCardIds 实物卡片ID
     * @return 已存在的实物卡片
     */
    public static Set<Long> getRealCardCurFin(Date date, Long orgId, Set<Long> readCardIds) {
        // Like the overload above but without the future-business subtraction, and it filters on
        // realcard instead of realcardmasterid, with the entry date allowed up to the period's end
        // date.
        Set<Long> existsIds = new HashSet<>();
        DynamicObject mainBook = getMainBookByOrg(orgId);
        if (mainBook == null) {
            logger.info(String.format("主账簿为空，orgId：%s", orgId));
            return existsIds;
        }
        long periodType = mainBook.getLong("periodtype");
        DynamicObject period = getPeriodByDate(date, periodType);
        if (period == null) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("获取业务日期“%s”对应的期间数据异常，请检查。",
                                            "FaUtils_3", "fi-fa-business", new Object[0]),
                            (date == null ? " " : date)));
        }

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, orgId));
        filters.add(new QFilter("endperiod", QCP.large_than, period.get("id")));
        filters.add(new QFilter("realcard", QCP.in, readCardIds));
        filters.add(new QFilter("finaccountdate", QCP.less_equals, period.getDate("enddate")));

        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        try (DataSet ds = QueryServiceHelper.queryDataSet("fa_card_fin", "fa_card_fin",
                "realcard", filterArr, null);) {
            while (ds.hasNext()) {
                existsIds.add(ds.next().getLong("realcard"));
            }
        }

        logger.info(String.format("不是未来期间入账的实物卡片id：%s", existsIds));
        return existsIds;
    }

    /**
     * 根据单据日期、组织和实物卡片number获取已存在的实物卡片
     *
     * @param date    单据日期
     * @param orgId   组织ID
     * @param numbers 实物卡片number
     * @return 已存在的实物卡片编码
     */
    @Deprecated
    public static Set<String> getRealCardCurFin4Numbers(Date date, Long orgId, Set<String> numbers) {
        // Resolves the period with a query on every call; the overload below reuses periods from a
        // caller-supplied map instead.
        Set<String> existsNumbers = new HashSet<>();
        DynamicObject mainBook = getMainBookByOrg(orgId);
        if (mainBook == null) {
            logger.info(String.format("主账簿为空，orgId：%s", orgId));
            return existsNumbers;
        }
        long periodType = mainBook.getLong("periodtype");
        DynamicObject period = getPeriodByDate(date, periodType);
        if (period == null) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("获取业务日期“%s”对应的期间数据异常，请检查。",
                                            "FaUtils_3", "fi-fa-business", new Object[0]),
                            (date == null ? " " : date)));
        }
        // A fresh existsNumbers set is passed in and filled by the helper, which returns that same
        // set.
        return getAftPeriodEndDateCardNumbers(orgId, numbers, existsNumbers, period);
    }

    /**
     * 根据组织和实物卡片number获取已存在的实物卡片
     *
     * @param orgId                 组织ID
     * @param numbers               实物卡片number
     * @param periodTypeId2Periods  期间类型与期间对应关系map
     * @return 已存在的实物卡片编码
     */
    public static Set<String> getRealCardCurFin4Numbers(DynamicObject mainBook,
                                                        Map<Long, Set<DynamicObject>> periodTypeId2Periods, Date date, Long orgId, Set<String> numbers) {
        // The caller supplies the main book and the period map, so batch callers avoid repeated
        // book and period queries; periodTypeId2Periods may gain entries as a side effect.
        Set<String> existsNumbers = new HashSet<>();
        if (mainBook == null) {
            logger.info(String.format("主账簿为空，orgId：%s", orgId));
            return existsNumbers;
        }

        DynamicObject period = getPeriod4PeriodTypeAndDate(mainBook, periodTypeId2Periods, date);
        return getAftPeriodEndDateCardNumbers(orgId, numbers, existsNumbers, period);
    }

    private static Set<String> getAftPeriodEndDateCardNumbers(Long orgId, Set<String> numbers, Set<String> existsNumbers, DynamicObject period) {
        // Keeps numbers whose financial card in the org ends after the period and was entered on
        // or before the period's end date; existsNumbers is filled in place and returned.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, orgId));
        filters.add(new QFilter("endperiod", QCP.large_than, period.get("id")));
        filters.add(new QFilter("number", QCP.in, numbers));
        filters.add(new QFilter("finaccountdate", QCP.less_equals, period.getDate("enddate")));

        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        try (DataSet ds = QueryServiceHelper.queryDataSet("fa_card_fin", "fa_card_fin",
                "number", filterArr, null)) {
            while (ds.hasNext()) {
                existsNumbers.add(ds.next().getString("number"));
            }
        }

        logger.info(String.format("不是未来期间入账的实物卡片编码：%s", existsNumbers));
        return existsNumbers;
    }

    public static DynamicObject getPeriod4PeriodTypeAndDate(DynamicObject assetBook, Map<Long, Set<DynamicObject>> periodTypeId2Periods, Date date) {
        long periodType = assetBook.getLong(Fa.id("periodtype"));
        Set<DynamicObject> periods = periodTypeId2Periods.get(periodType);
        // Both date bounds are inclusive, matching getPeriodByDate, and the first period in the
        // set that covers the date is used.
        DynamicObject period = periods == null ? null : periods.stream().filter(p -> p.getDate("begindate").compareTo(date) <= 0 && p.getDate("enddate").compareTo(date) >= 0).findFirst().orElse(null);
        if (period == null) {
            // On a cache miss the period is loaded from the cache-backed query, so the map only
            // needs to hold periods already seen.
            period = loadPeriodByDate(date, periodType);
            // Any lookup throws when no period covers the date.
            if (period == null) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("获取业务日期“%s”对应的期间数据异常，请检查。",
                                        "FaUtils_3", "fi-fa-business", new Object[0]),
                                (date == null ? " " : date)));
            }
            // Storing the loaded period means later dates in the same period for this period type
            // are answered from the map without a lookup.
            periodTypeId2Periods.computeIfAbsent(periodType, k -> new HashSet<>(2)).add(period);
        }
        return period;
    }

    public static void showErrorRealCardMsg(int errCount, String msg, DynamicObject card, IFormView view) {
        // Without a card, msg is shown after the asset-code label; with a card, its billno
        // replaces msg and the card-number label is used.
        String part3 = ResManager.loadKDString("资产编码：", "FaUtils_22", "fi-fa-business", new Object[0]);
        if (card != null) {
            part3 = ResManager.loadKDString("卡片编号：", "FaUtils_21", "fi-fa-business", new Object[0]);
            msg = card.getString(BILLNO);
        }
        String part1 = ResManager.loadKDString("下列卡片", "FaUtils_4", "fi-fa-business", new Object[0]);
        String part2 = ResManager.loadKDString("存在后续业务或者是未来期间入账的卡片，不可做当前业务。", "FaUtils_5", "fi-fa-business", new Object[0]);
        // One error goes into a short notification; several use a message box whose detail part
        // holds msg, which is expected to carry all card codes.
        if (errCount == 1) {
            view.showErrorNotification(part3 + msg + " " + part2);
        } else {
            view.showMessage(part1 + part2, part3 + msg, MessageTypes.Default);
        }
    }

    /**
     * Builds the text without showing it: one error gives "label + msg + space + reason", several
     * give intro, reason, label and msg joined with no separator.
     */
    public static String getErrorRealCardMsg(int errCount, String msg) {
        String part1 = ResManager.loadKDString("下列卡片", "FaUtils_4", "fi-fa-business", new Object[0]);
        String part2 = ResManager.loadKDString("是未来期间入账的卡片，不可做当前业务。", "FaUtils_7", "fi-fa-business", new Object[0]);
        String part3 = ResManager.loadKDString("卡片编码：", "FaUtils_6", "fi-fa-business", new Object[0]);
        if (errCount == 1) {
            return part3 + msg + " " + part2;
        }
        return part1 + part2 + part3 + msg;
    }

    /**
     * 提示不可减值的卡片
     *
     * @param errCount
     * @param msg
     * @param view
     */
    public static void showErrorNoDevRealCardMsg(int errCount, String msg, DynamicObject card, IFormView view) {
        // A non-null card replaces msg with its billno, exactly as in showErrorRealCardMsg.
        if (card != null) {
            msg = card.getString(BILLNO);
        }
        String part1 = ResManager.loadKDString("下列卡片", "FaUtils_4", "fi-fa-business", new Object[0]);
        String part2 = ResManager.loadKDString("未找到记账日期在账簿当前期间及以前的财务卡片，或者根据资产政策不允许减值。", "FaUtils_8", "fi-fa-business", new Object[0]);
        String part3 = ResManager.loadKDString("资产编码：", "FaUtils_10", "fi-fa-business", new Object[0]);
        if (errCount == 1) {
            view.showErrorNotification(part3 + msg + " " + part2);
        } else {
            view.showMessage(part1 + part2, part3 + msg, MessageTypes.Default);

        }
    }

    /**
     * 校验来源不合法卡片
     *
     * @param errCount 错误数量
     * @param msg      错误提示信息
     * @param part2    错误信息
     * @param view     控件
     */
    public static void showErrorSourceFlagRealCardMsg(int errCount, String msg, String part2, IFormView view) {
        // The reason text part2 comes from the caller; the message is assembled through localized
        // "%1$s%2$s" templates so translations can reorder the parts.
        String part1 = ResManager.loadKDString("下列卡片", "FaUtils_4", "fi-fa-business", new Object[0]);
        String part3 = ResManager.loadKDString("卡片编码：", "FaUtils_6", "fi-fa-business", new Object[0]);
        if (errCount == 1) {
            String errMsg = String.format(ResManager.loadKDString("%1$s%2$s %3$s",
                    "FaUtils_19", "fi-fa-business", new Object[0]), part3, msg, part2);
            view.showErrorNotification(errMsg);
        } else {
            String errMsg_1 = String.format(ResManager.loadKDString("%1$s%2$s",
                    "FaUtils_20", "fi-fa-business", new Object[0]), part1, part2);
            String errMsg_2 = String.format(ResManager.loadKDString("%1$s%2$s",
                    "FaUtils_20", "fi-fa-business", new Object[0]), part3, msg);
            view.showMessage(errMsg_1, errMsg_2, MessageTypes.Default);
        }
    }

    /**
     * 提示财务入账当期的卡片不能做资产合并
     *
     * @param errCount
     * @param msg
     * @param card
     * @param view
     */
    public static void showErrorIsCurPeriodCardMsg(int errCount, String msg, DynamicObject card, IFormView view) {
        // Both branches format msg into localized templates, the single one as a notification and
        // the multiple one as a message box with the codes as detail.
        if (card != null) {
            msg = card.getString(BILLNO);
        }
        if (errCount == 1) {
            String errMsg = String.format(ResManager.loadKDString("资产编码“%1$s”的卡片财务入账当期不能做资产合并业务，请直接修改卡片或下期再合并。",
                    "FaUtils_16", "fi-fa-business", new Object[0]), msg);
            view.showErrorNotification(errMsg);
        } else {
            String errMsg_1 = String.format(ResManager.loadKDString("下列卡片的卡片财务入账当期不能做资产合并业务，请直接修改卡片或下期再合并。",
                    "FaUtils_17", "fi-fa-business", new Object[0]));
            String errMsg_2 = String.format(ResManager.loadKDString("资产编码“%1$s”。",
                    "FaUtils_18", "fi-fa-business", new Object[0]), msg);
            view.showMessage(errMsg_1, errMsg_2, MessageTypes.Default);
        }
    }

    /**
     * Same layout as showErrorRealCardMsg, with the lease-contract reason text.
     */
    public static void showErrorIsLeaseContractCardMsg(int errCount, String msg, DynamicObject card, IFormView view) {
        if (card != null) {
            msg = card.getString(BILLNO);
        }
        String part1 = ResManager.loadKDString("下列卡片", "FaUtils_4", "fi-fa-business", new Object[0]);
        String part2 = ResManager.loadKDString("由租赁合同生成的资产，不可以进行该业务。", "FaUtils_11", "fi-fa-business", new Object[0]);
        String part3 = ResManager.loadKDString("卡片编码：", "FaUtils_6", "fi-fa-business", new Object[0]);
        if (errCount == 1) {
            view.showErrorNotification(part3 + msg + " " + part2);
        } else {
            view.showMessage(part1 + part2, part3 + msg, MessageTypes.Default);
        }
    }

    /**
     * 获取实物卡片
     *
     * @param asseNums
     * @return
     */
    public static List<DynamicObject> getRealCard(List<String> asseNums) {
        // An empty list returns a new empty list without querying; a null list throws
        // NullPointerException.
        List<DynamicObject> cardList = new ArrayList<>();
        if (asseNums.size() == 0) {
            return cardList;
        }
        QFilter[] filters = getRealCardByAsseNumfilters(asseNums);
        // Wrapped in a new ArrayList so callers can add or remove elements, which the list from
        // Arrays.asList would not allow.
        DynamicObject[] realCards = FaBillDaoFactory.getInstance("fa_card_real").query(filters);
        cardList = new ArrayList<>(Arrays.asList(realCards));
        return cardList;
    }

    /**
     * 获取实物卡片
     *
     * @param orgId
     * @param asseNums
     * @return
     */
    public static List<DynamicObject> getRealCard(Long orgId, List<String> asseNums) {
        List<DynamicObject> cardList = new ArrayList<>();
        if (asseNums.size() == 0) {
            return cardList;
        }
        // Same as the single-argument form plus an org filter: only non-backup cards ('0') that
        // are audited (C) and in READY status are returned.
        QFilter[] filters = {
                new QFilter("org", QCP.equals, orgId),
                new QFilter("number", QCP.in, asseNums),
                new QFilter("isbak", QCP.equals, '0'),
                new QFilter("bizstatus", QCP.equals, BizStatusEnum.READY),
                new QFilter("billstatus", QCP.equals, BillStatus.C)
        };

        DynamicObject[] realCards = FaBillDaoFactory.getInstance("fa_card_real").query(filters);
        cardList = new ArrayList<>(Arrays.asList(realCards));

        return cardList;
    }

    /**
     * 获取实物卡片(业务状态限定为清理单允许的状态)
     *
     * @param orgId
     * @param asseNums
     * @return
     */
    public static List<DynamicObject> getRealCard4ClearBill(Long orgId, List<String> asseNums) {
        List<DynamicObject> cardList = new ArrayList<>();
        if (asseNums.size() == 0) {
            return cardList;
        }
        // Differs from getRealCard only in the status filter, which accepts every status returned
        // by BizStatusEnum.getClearBillStatus instead of READY alone.
        QFilter[] filters = {
                new QFilter("org", QCP.equals, orgId),
                new QFilter("number", QCP.in, asseNums),
                new QFilter("isbak", QCP.equals, '0'),
                new QFilter("bizstatus", QCP.in, BizStatusEnum.getClearBillStatus()),
                new QFilter("billstatus", QCP.equals, BillStatus.C)
        };

        DynamicObject[] realCards = FaBillDaoFactory.getInstance("fa_card_real").query(filters);
        cardList = new ArrayList<>(Arrays.asList(realCards));

        return cardList;
    }

    /**
     * Shared filter for getRealCard(List): non-backup, READY, audited cards with the given
     * numbers, across all orgs.
     */
    private static QFilter[] getRealCardByAsseNumfilters(List<String> asseNums) {
        QFilter[] filters = {
                new QFilter("number", QCP.in, asseNums),
                new QFilter("isbak", QCP.equals, '0'),
                new QFilter("bizstatus", QCP.equals, BizStatusEnum.READY),
                new QFilter("billstatus", QCP.equals, BillStatus.C)
        };
        return filters;
    }

    /**
     * Passing nulls skips the extra fields and the supplement step that adds unfinished cards, so
     * only cards valid in their book's current period are returned.
     */
    public static List<DynamicObject> queryFinCards(Set<Object> realCardPKSet) {
        return queryFinCardList(realCardPKSet, null, null, null);
    }

    public static List<DynamicObject> queryFinCardList(Set<Object> realCardPKSet, Set<String> curstoms, Map<String, Long> number2RealIdMap, Long orgId) {
        // Every key is turned into a long through its string form, so keys must print as decimal
        // numbers or parsing throws NumberFormatException.
        Set<Long> realCardSet = new HashSet<>(realCardPKSet.size());
        realCardPKSet.forEach(r -> realCardSet.add(Long.parseLong(String.valueOf(r))));

        // Excludes cards whose asset book has status D and cards under a depreciation use flagged
        // by FinSwitchConstants.depreUseTaxdepre.
        QFilter[] filters = new QFilter("realcardmasterid", QCP.in, realCardSet)
                .and(new QFilter(Fa.dot("assetbook", "status"), QCP.not_equals, "D"))
                .and(new QFilter(FinSwitchConstants.depreUseTaxdepre, QCP.equals, false))
                .toArray();

        String[] fieldArr = {"id", "realcard", "currency", "number", "depredamount",
                FaDaoOrmImpl.dot("realcard", "usestatus", "isdepre"), "originalval", "accumdepre",
                "decval", "netamount", "preresidualval",
                "preusingamount", FaDaoOrmImpl.dot("assetbook", "basecurrency"),
                FaDaoOrmImpl.dot("assetbook", "curperiod", "id"),
                "depreuse", "isneeddepre", "bizperiod", "endperiod", "period",
                "monthdepre", "networth", "addupyeardepre", "depremethod", "assetcat", "isdynamic",
                "monthorigvalchg", "monthdeprechg", "yearorigvalchg", "finaccountdate", "realcardmasterid", "originaldata"};
        // A set removes overlap between the fixed fields and the caller's extra fields before they
        // are joined into the selector.
        Set<String> fieldSet = new HashSet<>();
        fieldSet.addAll(Arrays.asList(fieldArr));
        if (curstoms != null) {
            fieldSet.addAll(curstoms);
        }
        String selectorFin = String.join(",", fieldSet);
        // Loads full objects rather than query rows because filterFinCards below writes zeros into
        // their change fields.
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selectorFin, filters, "depreuse asc");

        Set<Object> bookIdSet = Stream.of(finCards).map(v -> {
            return v.get("assetbook_id");
        }).collect(Collectors.toSet());
        String selectorBook = FaDaoOrmImpl.comma(ID, "curperiod", "depreuse", "org");
        QFilter[] bookfilters = new QFilter[]{new QFilter(ID, QCP.in, bookIdSet),};
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selectorBook, bookfilters);
        // Maps each referenced book id to its current period id, which filterFinCards needs for
        // its bounds.
        Map<Object, Long> bookMap = books.stream()
                .collect(Collectors.toMap(v -> v.get(ID), v -> v.getLong("curperiod")));

        // Keeps only cards valid in their own book's current period; the kept cards may have their
        // month and year change fields zeroed as a side effect.
        List<DynamicObject> finCardLst =
                Stream.of(finCards).filter(fincard -> filterFinCards(bookMap.get(fincard.get("assetbook_id")), fincard))
                        .collect(Collectors.toList());

        // Runs only when number2RealIdMap is given: for each enabled, non-tax depreciation use of
        // the org, numbers in the map that have no current-period card get their unfinished card
        // loaded instead. Only the map's keys are read.
        if (number2RealIdMap != null) {
            //对当前期间缺少财务卡片的折旧用途，补充其未结束的财务卡片
            QFilter[] bookfilters2 = new QFilter[]{new QFilter("org", QCP.equals, orgId),
                    new QFilter("status", QCP.equals, "C"),
                    new QFilter(FinSwitchConstants.depreUseTaxdepre, QCP.equals, false)};
            DynamicObjectCollection books2 = QueryServiceHelper.query("fa_assetbook", selectorBook, bookfilters2);
            // Pre-creates an empty number set for every depreciation use that has an enabled (C)
            // book, so a use with no current cards still receives supplements.
            Map<Long, Set<String>> depreuseId2FinNumSet = new HashMap<>(3, 1);
            for (DynamicObject book : books2) {
                Set<String> numSet = depreuseId2FinNumSet.get(book.getLong("depreuse"));
                if (numSet == null) {
                    numSet = new HashSet<>(realCardPKSet.size(), 1);
                    depreuseId2FinNumSet.put(book.getLong("depreuse"), numSet);
                }
            }

            for (DynamicObject fin : finCardLst) {
                String number = fin.getString("number");
                Long depreUseId = fin.getLong("depreuse.id");
                Set<String> numSet = depreuseId2FinNumSet.get(depreUseId);
                // A current card under a depreciation use without an enabled book means the book
                // is still initializing, so the whole call fails.
                if (numSet == null) {
                    throw new KDBizException(ResManager.loadKDString("资产账簿未启用，请先结束初始化。",
                            "FaUtils_12", "fi-fa-business", new Object[0]));
                }
                numSet.add(number);
            }

            // Example: uses A and B, and number N has a current card only under A, so N is
            // recorded as missing for B and its unfinished B card is loaded next.
            Map<Long, Set<String>> depreuseId2Num4noFin = new HashMap<>(3, 1);
            for (String number : number2RealIdMap.keySet()) {
                for (Map.Entry<Long, Set<String>> entry : depreuseId2FinNumSet.entrySet()) {
                    Long depreUseId = entry.getKey();
                    Set<String> numSet = entry.getValue();
                    if (!numSet.contains(number)) {
                        Set<String> numSet4noFin = depreuseId2Num4noFin.get(depreUseId);
                        if (numSet4noFin == null) {
                            numSet4noFin = new HashSet<>(realCardPKSet.size(), 1);
                            depreuseId2Num4noFin.put(depreUseId, numSet4noFin);
                        }
                        numSet4noFin.add(number);
                    }
                }
            }

            for (Map.Entry<Long, Set<String>> entry : depreuseId2Num4noFin.entrySet()) {
                Long depreUseId = entry.getKey();
                Set<String> numSet = entry.getValue();
                QFilter[] finfilters = new QFilter[]{new QFilter("number", QCP.in, numSet),
                        new QFilter("depreuse", QCP.equals, depreUseId),
                        new QFilter("org", QCP.equals, orgId),
                        new QFilter("endperiod", QCP.equals, 99999999999L)};
                // These supplementary cards bypass filterFinCards, so their change fields are left
                // untouched and they are appended after the current-period cards.
                DynamicObject[] endFinCards = BusinessDataServiceHelper.load("fa_card_fin", selectorFin, finfilters, null);
                finCardLst.addAll(Arrays.asList(endFinCards));
            }
        }

        return finCardLst;
    }

    /**
     * 查询当前期间的财务卡片
     *
     * @param realCardPKSet  实物卡片ID集合
     * @param finCardFields  财务卡片字段
     * @param orgId          组织id
     * @return
     */
    public static List<DynamicObject> queryCurFinCardList(Collection<Long> realCardPKSet, Set<String> finCardFields, Long orgId) {
        // Builds a map of book id to current period id; duplicate book ids from the loader would
        // make Collectors.toMap throw IllegalStateException.
        List<DynamicObject> assetBooks = FaBizUtils.loadAssetBookByOrgOrder(orgId);
        Map<Long, Long> assetBookId2CurPeriodId = assetBooks.stream()
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getLong(Fa.id("curperiod"))));

        QFilter qFilter = new QFilter("realcardmasterid", QCP.in, realCardPKSet);
        // 恒假的初始条件，后续用or拼接各账簿当前期间的条件
        QFilter filter = QFilter.of("1 != 1");
        // Each book adds, joined with or, the condition "this book, biz period at or before its
        // current period, end period after it". With no books only the false starting condition
        // remains, so the query returns nothing.
        assetBookId2CurPeriodId.forEach((k, v) ->
                filter.or(new QFilter("assetbook", QCP.equals, k)
                        .and(new QFilter("bizperiod", QCP.less_equals, v).and(new QFilter("endperiod", QCP.large_than, v)))));
        filter.getNests(true);
        // These four fields are always selected; caller fields are added on top. The rows are
        // plain query results and, unlike queryFinCardList, no change fields are reset.
        Set<String> fieldSet = new HashSet<>(Arrays.asList("id", "org", "depreuse","realcard"));
        if (!CollectionUtils.isEmpty(finCardFields)) {
            fieldSet.addAll(finCardFields);
        }
        String selectorFin = String.join(",", fieldSet);
        return QueryServiceHelper.query("fa_card_fin", selectorFin, new QFilter[]{qFilter, filter});
    }

    @Deprecated
    public static List<DynamicObject> queryFinCards(Set<Object> realCardPKSet, Long depreuseId) {
        // Older variant that filters on realcard instead of realcardmasterid and on one
        // depreciation use, with no book status or tax filter.
        Set<Long> realCardSet = new HashSet<>(realCardPKSet.size());
        realCardPKSet.forEach(r -> realCardSet.add(Long.parseLong(String.valueOf(r))));

        QFilter[] filters = {new QFilter("realcard", QCP.in, realCardSet),
                new QFilter("depreuse", QCP.equals, depreuseId)};
        String selector = FaDaoOrmImpl.comma(ID, "realcard", "currency", "period",
                FaDaoOrmImpl.dot("realcard", "usestatus", "isdepre"),
                "originalval", "accumdepre", "decval", "netamount", "preresidualval", "preusingamount",
                FaDaoOrmImpl.dot("assetbook", "basecurrency"), FaDaoOrmImpl.dot("assetbook", "curperiod", "id"), "depreuse",
                "isneeddepre", "bizperiod", "endperiod",
                "monthdepre", "networth", "addupyeardepre", "yearorigvalchg",
                "monthorigvalchg", "monthdeprechg", "depredamount", "depremethod", "assetcat");
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters);

        Set<Object> bookIdSet = Stream.of(finCards).map(v -> {
            return v.get("assetbook_id");
        }).collect(Collectors.toSet());
        selector = FaDaoOrmImpl.comma(ID, "curperiod");
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selector,
                new QFilter("id", QCP.in, bookIdSet).toArray());
        Map<Object, Long> bookMap = books.stream()
                .collect(Collectors.toMap(v -> v.get(ID), v -> v.getLong("curperiod")));
        // Applies the same current-period gate as queryFinCardList, including the zeroing of
        // change fields on the kept cards.
        List<DynamicObject> finCardLst = Stream.of(finCards)
                .filter(fincard -> filterFinCards(bookMap.get(fincard.get("assetbook_id")), fincard))
                .collect(Collectors.toList());

        return finCardLst;
    }


    /**
     * 判断财务卡片在账簿当前期间是否有效，有效时按期间清零本期/本年变动值
     *
     * @return 是否为当前期间有效的卡片
     */
    public static boolean filterFinCards(long curPeriodId, DynamicObject fincard) {
        // A card is valid when bizPeriod <= curPeriod < endPeriod, with a missing end period read
        // as unbounded. Example: cur 5, biz 3, no end gives valid and zeroes the month changes;
        // biz 5 is valid with nothing zeroed; end 5 is invalid because the end is exclusive.
        DynamicObject bizPeriodDyn = fincard.getDynamicObject("bizperiod");
        // A missing period leaves periodId at 0, which skips the year reset below.
        long periodId = 0L;
        if (fincard.getDynamicObject("period") != null) {
            periodId = fincard.getDynamicObject("period").getLong(ID);
        }

        long bizPeriodId = 0L;
        if (bizPeriodDyn != null) {
            bizPeriodId = fincard.getDynamicObject("bizperiod").getLong(ID);
        }

        // 99999999999L matches the end period used elsewhere for unfinished cards, so a card
        // without an end period passes the upper bound.
        long endPeriodId = 99999999999L;
        DynamicObject endPeriod = fincard.getDynamicObject("endperiod");
        if (endPeriod != null) {
            endPeriodId = endPeriod.getLong(ID);
        }
        boolean isRight = bizPeriodId <= curPeriodId && curPeriodId < endPeriodId;
        if (isRight) {
            // Month change amounts belong to the card's entry period; once the book has moved past
            // it they no longer apply and are zeroed on the loaded object.
            if (bizPeriodId < curPeriodId) {
                fincard.set("monthorigvalchg", BigDecimal.ZERO);
                fincard.set("monthdeprechg", BigDecimal.ZERO);
            }
            // Compares integer quotients of the two period ids by FaBizUtils.YEAR_PERIOD_L; when
            // the card's quotient is smaller the yearly change and accumulated yearly depreciation
            // are zeroed.
            if (periodId != 0
                    && (bizPeriodId / FaBizUtils.YEAR_PERIOD_L) < (curPeriodId / FaBizUtils.YEAR_PERIOD_L)) {
                fincard.set("yearorigvalchg", BigDecimal.ZERO);
                fincard.set("addupyeardepre", BigDecimal.ZERO);
            }
        }
        return isRight;
    }

    /**
     * 根据实物卡片的number、组织、折旧套账锁定到对应的财务卡片
     *
     * @param realNumber 实物卡片的number
     * @param org        组织id
     * @param depreuse   折旧套账id
     * @return
     */
    public static DynamicObject getFinCardByNumberOrgAndDepreuse(String realNumber, long org, long depreuse) {
        // queryOne returns a row holding only the id, or null when no unfinished card matches.
        QFilter realNumberFil = new QFilter("number", QCP.equals, realNumber);
        QFilter orgFil = new QFilter("org", QCP.equals, org);
        QFilter depreuseFil = new QFilter("depreuse", QCP.equals, depreuse);
        QFilter endPeriodFil = new QFilter("endperiod", QCP.equals, 99999999999L);
        QFilter[] filters = new QFilter[]{realNumberFil, orgFil, depreuseFil, endPeriodFil};
        DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin", "id", filters);
        return finCard;
    }

    /**
     * 根据卡片的number、组织、折旧套账锁定到对应的财务原始卡片
     *
     * @param realNumber 实物卡片的number
     * @param orgId      组织id
     * @param depreuseId 折旧套账id
     * @return
     */
    public static DynamicObject getOriFinCardByNumberOrgAndDepreuse(String realNumber, long orgId, long depreuseId) {
        // Selects the card flagged originaldata rather than the unfinished one; returns only its
        // id, or null.
        QFilter numberFilter = new QFilter("number", QCP.equals, realNumber);
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter depreuseFilter = new QFilter("depreuse", QCP.equals, depreuseId);
        QFilter oriFilter = new QFilter("originaldata", QCP.equals, true);
        QFilter[] filters = new QFilter[]{numberFilter, orgFilter, depreuseFilter, oriFilter};
        DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin", "id", filters);
        return finCard;
    }

    /**
     * 折旧预估分析监听表格单元格点击事件
     *
     * @param formPlugin
     * @param key
     */
    public static void showDepreAnalyzeButton(AbstractFormPlugin formPlugin, String key) {
        // The grid with the given key must exist on the form; the listener keeps its click state
        // in the page cache under that same key, so separate grids count separately.
        AbstractGrid grid = formPlugin.getControl(key);
        grid.addCellClickListener(new CellClickListener() {

            @Override
            public void cellClick(CellClickEvent event) {
                IPageCache pageCache = formPlugin.getPageCache();

                // The cache value is "firstClickMillis:count"; the first click stores count 1.
                if (pageCache.get(key) == null) {
                    pageCache.put(key, System.currentTimeMillis() + ":" + "1");
                } else {
                    String[] arr = pageCache.get(key).split(":");
                    // 3000ms内连续点击5次，就调出隐藏按钮
                    if (Integer.parseInt(arr[1]) >= 5) {
                        if (System.currentTimeMillis() - Long.parseLong(arr[0]) < 3000) {
                            formPlugin.getView().setVisible(true, "fetchdepreinfo");
                        }
                        pageCache.remove(key);
                    } else {
                        // Keeps the first click's timestamp so the window is measured from the
                        // start of the series, not from the latest click.
                        pageCache.put(key, arr[0] + ":" + (Integer.parseInt(arr[1]) + 1));
                    }
                }
            }

            @Override
            public void cellDoubleClick(CellClickEvent clickEvent) {

            }
        });
    }

    /**
     * 获取用户设置的实物卡片默认打印模板
     *
     * @param teplateKey
     * @return
     */
    public static String getRealCardPrint(String teplateKey) {
        // This fixed id is returned when there is no current user, no stored setting, or no usable
        // template in the setting.
        String defaultTemplateId = "ROW3+Q90=V6";
        Long userId = ContextUtil.getUserId();
        if (userId == null) {
            return defaultTemplateId;
        }
        // The setting is JSON; templateid is used directly, and when it is blank the form number
        // in template is resolved to a form id through MetadataDao.
        String settingData = UserConfigServiceHelper.getSetting(userId, teplateKey);
        if (StringUtils.isNotBlank(settingData)) {
            Map jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
            Object defaultTemplate = jsonData.get("template");
            Object settingId = jsonData.get("templateid");
            if (StringUtils.isBlank(settingId) && StringUtils.isNotBlank(defaultTemplate)) {
                String baseEntity = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
                settingId = baseEntity;
            }
            // If neither key yields a non-blank id the fixed default stays.
            if (StringUtils.isNotBlank(settingId)) {
                defaultTemplateId = settingId.toString();
            }
        }
        return defaultTemplateId;
    }

    /**
     * 根据map 限值大小，获取map 初始化 数组容量
     *
     * @param size
     * @return
     */
    public static int getInitialCapacity43(int size) {
        // Sizes a hash map so that size entries fit under the 0.75 load factor: 12 gives 16 + 1 =
        // 17, and 0 gives 1. The float-to-int cast clamps to Integer.MAX_VALUE instead of
        // overflowing for very large sizes.
        return (int) (size / 0.75f + 1);
    }

    @Deprecated
    public static Set<Long> getCurFinByDateAndRealCards(DynamicObject bill, String dateField, Long orgId, Set<Long> realCardIds) {
        // Reads the date from the named bill field; unlike the other period lookups this throws
        // when the org has no main book.
        Date date = bill.getDate(dateField);
        DynamicObject mainBook = getMainBookByOrg(orgId);

        if (mainBook == null) {
            throw new KDBizException(ResManager.loadKDString("请先创建核算组织对应的主账簿。", "FaUtils_13", "fi-fa-business", new Object[0]));
        }

        long periodType = mainBook.getLong("periodtype");
        DynamicObject period = getPeriodByDate(date, periodType);
        if (period == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("获取业务日期“%s”对应的期间数据异常，请检查。", "FaUtils_3", "fi-fa-business", new Object[0]),
                            (date == null ? " " : date)));
        }

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, orgId));
        // Matches only cards whose biz period equals the date's period, that is, cards that
        // started in exactly that period.
        filters.add(new QFilter("bizperiod", QCP.equals, period.getLong(ID)));
        // A null or empty id set drops the card filter, so every card of the org starting in that
        // period is returned.
        if (realCardIds != null && !realCardIds.isEmpty()) {
            filters.add(new QFilter("realcard", QCP.in, realCardIds));
        }

        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        DynamicObjectCollection existsFinCard = QueryServiceHelper.query("fa_card_fin", "realcard", filterArr);
        return existsFinCard.stream().map(v -> {
            return v.getLong("realcard");
        }).collect(Collectors.toSet());
    }

    public static Set<String> getDepreMethodNumberByType(String type) {
        // Returns the numbers of all depreciation methods of the given type; an empty set when
        // none exist.
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("fa_depremethod", "number", new QFilter[]{new QFilter("type", QCP.equals, type)});
        return load.values().stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toSet());
    }

    public static Set<Object> getDepreMethodByType(String type) {
        // The cache map is keyed by primary key, so its key set is the set of method ids of that
        // type.
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("fa_depremethod", "id", new QFilter[]{new QFilter("type", QCP.equals, type)});
        return load.keySet();
    }

    /**
     * 加载折旧项目
     *
     * @return change_item_id
     */
    public static Set<Object> getDepreChangeItem() {
        // Loads every change item through the cache and keeps those whose "topic.number" key is in
        // FaChangeItem.SYS_INIT_DEPRE_ITEM, returning their ids.
        Set<Object> changeItemIds = new HashSet<>(8);
        Map<Object, DynamicObject> changeItems = BusinessDataServiceHelper.loadFromCache("fa_change_item", Fa.comma("id", "topic", "number"), new QFilter[0]);
        for (Map.Entry<Object, DynamicObject> changeItemMap : changeItems.entrySet()) {
            DynamicObject changeItem = changeItemMap.getValue();
            String topic = changeItem.getString("topic");
            String number = changeItem.getString("number");
            String key = topic + "." + number;
            if (FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(key)) {
                changeItemIds.add(changeItemMap.getKey());
            }
        }
        return changeItemIds;
    }

    public static DynamicObject loadLeaseInitByOrgId(Long orgId) {
        // Returns the lease initialization record of the org from the cache.
        return BusinessDataServiceHelper.loadSingleFromCache("fa_lease_init", new QFilter[]{new QFilter("org", QCP.equals, orgId)});
    }

    /**
     * 校验实物卡片业务状态
     *
     * @param ids 实物卡片id
     * @return 资产编码为”XXX“，""正在处理”XXX“业务"
     */
    @SdkDeprecated
    public static String checkRealCardBizStatus(Set<Long> ids) {
        // Appends one sentence for each card not in READY status, without separators; an empty
        // result means all found cards are READY, and ids that do not exist add nothing.
        StringBuilder msg = new StringBuilder();
        Map<Object, DynamicObject> realCardMap = BusinessDataServiceHelper.loadFromCache("fa_card_real", Fa.comma("number", "bizstatus"),
                new QFilter[]{new QFilter(ID, QCP.in, ids)});
        for (Map.Entry<Object, DynamicObject> map : realCardMap.entrySet()) {
            DynamicObject realCard = map.getValue();
            String bizStatus = realCard.getString("bizstatus");
            if (!BizStatusEnum.READY.name().equals(bizStatus)) {
                String number = realCard.getString("number");
                BizStatusEnum bizStatusEnum = BizStatusEnum.getBizStatusEnum(bizStatus);
                // A status that BizStatusEnum cannot map still produces a message, showing the raw
                // status text.
                if (bizStatusEnum == null) {
                    msg.append(String.format(ResManager.loadKDString("资产编码“%1$s”，业务状态“%2$s”未知。",
                            "FaUtils_14", "fi-fa-business", new Object[0]), number, bizStatus));
                } else {
                    msg.append(String.format(ResManager.loadKDString("资产编码“%1$s”正在处理“%2$s”业务。",
                            "FaUtils_15", "fi-fa-business", new Object[0]), number, bizStatusEnum.getName()));
                }
            }
        }
        return msg.toString();
    }

    public static String checkDataAssetRealCard(Set<Long> cardIds) {
        // Returns the numbers of cards whose source flag is DATAASSET as a comma-separated string,
        // or "" when there are none.
        StringBuilder msg = new StringBuilder();
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real",
                "number,sourceflag", new QFilter[]{new QFilter(ID, QCP.in, cardIds)});
        for (DynamicObject realCard : realCards) {
            if (SourceFlagEnum.DATAASSET.name().equals(realCard.getString("sourceflag"))) {
                if (msg.length() > 0) {
                    msg.append(",");
                }
                msg.append(realCard.getString("number"));
            }
        }
        return msg.toString();
    }

    public static Collection<String> getFinCommonQueryField() {
        // Arrays.asList gives a fixed-size list, so callers must copy it, as
        // queryFinCardList4BookCurPeriod does, before adding fields.
        return Arrays.asList("id", "realcard", "currency", "number", "basecurrency",
                "org", "accumdepre", "decval", "netamount",
                "preresidualval", "preusingamount", "assetbook", "depreuse", "isneeddepre",
                "originalval", "realcardmasterid", "period", "bizperiod", "endperiod",
                "monthdepre", "networth", "addupyeardepre", "depremethod", "assetcat", "isdynamic",
                "monthorigvalchg", "monthdeprechg", "yearorigvalchg", "depredamount", "addidepreamount");
    }

    /**
     * 查询账簿当前期间财务卡片，字段必包含
     *
     * @param realCardPKSet        实物卡片
     * @param otherFinCardFields   其他财务卡片字段
     * @param allAssetBooks        资产账簿
     * @return 财务卡片
     */
    public static List<DynamicObject> queryFinCardList4BookCurPeriod(Collection<Long> realCardPKSet, Collection<String> otherFinCardFields,
                                                                     Collection<DynamicObject> allAssetBooks) {
        // Every book that any loaded card references must be in allAssetBooks and carry a
        // curperiod id, otherwise the lookup in loadFinCards fails with NullPointerException.
        Set<String> fieldSet = new HashSet<>(getFinCommonQueryField());
        if(otherFinCardFields != null) {
            fieldSet.addAll(otherFinCardFields);
        }
        Map<Long, DynamicObject> bookMap = new HashMap<>(2);
        for (DynamicObject assetBook : allAssetBooks) {
            bookMap.put(assetBook.getLong("id"), assetBook);
        }

        String selector = String.join(",", fieldSet);

        List<DynamicObject> reFinCards = new ArrayList<>(realCardPKSet.size());
        Set<Long> realCardIdsTemp = new HashSet<>(reFinCards.size());
        int i = 0;
        for (Long realCardId : realCardPKSet) {
            // Loads in batches of BATCH_SELECT_NUM ids to keep IN lists short. Example: 2000 ids
            // flush at the 1000th and 1999th id, having loaded 999 each, and the last 2 are loaded
            // after the loop.
            if (i == BATCH_SELECT_NUM) {
                loadFinCards(bookMap, selector, reFinCards, realCardIdsTemp);
                i = 0;
            }
            realCardIdsTemp.add(realCardId);
            i++;
        }

        // Also covers an input smaller than one batch, which never reaches the in-loop flush.
        if (realCardIdsTemp.size() > 0) {
            // 添加剩余的
            loadFinCards(bookMap, selector, reFinCards, realCardIdsTemp);
        }
        return reFinCards;
    }

    private static void loadFinCards(Map<Long, DynamicObject> bookMap, String selector,
                                     List<DynamicObject> reFinCards, Set<Long> realCardIdsTemp) {
        // Same book status and tax-use exclusions as queryFinCardList, applied to one batch of
        // master ids.
        QFilter[] filters = {new QFilter("realcardmasterid", QCP.in, realCardIdsTemp),
                new QFilter(Fa.dot("assetbook", "status"), QCP.not_equals, "D"),
                new QFilter(FinSwitchConstants.depreUseTaxdepre, QCP.equals, false)};
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
        for (DynamicObject finCard : finCards) {
            // Each card is checked against its own book's current period; accepted cards may have
            // their change fields zeroed by filterFinCards.
            DynamicObject assetBook = bookMap.get(finCard.getLong(Fa.id("assetbook")));
            boolean isRight = filterFinCards(assetBook.getLong(Fa.id("curperiod")), finCard);
            if (isRight) {
                reFinCards.add(finCard);
            }
        }

        // Clearing the shared set lets the caller reuse it for the next batch; without it ids
        // would be queried again and cards added twice.
        realCardIdsTemp.clear();
    }

    /**
     * 获取Dy中的字段值
     *
     * @param dy
     * @param propertyName
     * @return
     */
    public static Object getValueFromDy(DynamicObject dy, String propertyName) {
        // Returns "" when dy is null or has no property with that name. Otherwise the type of the
        // returned value depends on the property: Long for reference and long fields, Integer,
        // BigDecimal, or String for boolean, date and others.
        Object valueStr = "";
        if (dy != null) {
            DataEntityPropertyCollection propertys = dy.getDataEntityType().getProperties();
            for (IDataEntityProperty property : propertys) {
                String name = property.getName();
                if (name.equals(propertyName)) {
                    // Reference-type properties return the referenced primary key as a Long, or 0L
                    // when empty; a key that does not print as a decimal number throws
                    // NumberFormatException.
                    if (property instanceof BasedataProp || property instanceof OrgProp
                            || property instanceof UserProp || property instanceof AssistantProp) {
                        if (dy.getDynamicObject(name) != null) {
                            valueStr = Long.parseLong(dy.getDynamicObject(name).getPkValue().toString());
                        } else {
                            valueStr = 0L;
                        }
                        return valueStr;
                    } else if (property instanceof BooleanProp) {
                        // Booleans become "1" or "0" strings rather than Boolean objects.
                        boolean curValue = dy.getBoolean(name);
                        valueStr = curValue ? "1" : "0";
                        return valueStr;
                    } else if (property instanceof LongProp) {
                        valueStr = dy.getLong(propertyName);
                        return valueStr;
                    } else if (property instanceof IntegerProp) {
                        valueStr = dy.getInt(propertyName);
                        return valueStr;
                    } else if (property instanceof DecimalProp) {
                        valueStr = dy.getBigDecimal(propertyName);
                        return valueStr;
                    } else if (property instanceof DateProp) {
                        // Dates are formatted as yyyy-MM-dd, so the time of day is dropped; a null
                        // date gives "".
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = dy.getDate(propertyName);
                        if (date == null) {
                            valueStr = "";
                            return valueStr;
                        }
                        valueStr = sdf.format(date);
                        return valueStr;
                    } else {
                        valueStr = dy.getString(propertyName);
                        return valueStr;
                    }
                }
            }
        }
        return valueStr;
    }


    /**
     * 获取实体指定字段的精度
     * @param entityType 实体类型
     * @param fieldName 字段名
     * @return 精度
     */
    public static int getBigDecimalScaleFromMeta(MainEntityType entityType, String fieldName){
        // Returns 10 when the field does not exist or is not a decimal property.
        int defaultScale = 10;
        DynamicProperty property = entityType.getProperty(fieldName);
        // The name check guards against getProperty returning a property under a different name.
        if(property instanceof DecimalProp && fieldName.equals(property.getName())){
            defaultScale = ((DecimalProp)property).getScale();
        }

        return defaultScale;
    }

    public static void updateScale(DynamicObject dynamicObject, String field, int scale){
        BigDecimal bigDecimal = dynamicObject.getBigDecimal(field);
        // Only rounds when the scale differs, using HALF_UP: 1.235 to scale 2 gives 1.24, and 1.2
        // to scale 2 gives 1.20 with no rounding. A null field value makes bigDecimal.scale()
        // throw NullPointerException.
        if(scale != bigDecimal.scale()){
            bigDecimal = bigDecimal.setScale(scale, RoundingMode.HALF_UP);
            dynamicObject.set(field,bigDecimal);
        }
    }

}
