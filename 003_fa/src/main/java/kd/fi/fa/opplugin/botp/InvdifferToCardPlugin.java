/*
 * Handles the inventory push toolbar click on an inventory difference bill. It checks the bill and
 * the chosen pending entries, then pushes each surplus entry (inventorydiffer A) to a real card
 * and each loss entry (B) to a clear bill through the conversion service, saving each kind of
 * target as one batch. If either target save fails, both target lists are deleted and the click
 * fails. Otherwise the chosen entries are marked handled, the bill status becomes fully or partly
 * handled and the bill is saved; if that save fails, the model changes are undone and the targets
 * deleted. A separate hook stores the selected row indices before the deletetarget operation runs.
 */
package kd.fi.fa.opplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.opplugin.util.OrgUtil;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.utils.FaBizUtils;

/**
 * 盘点差异下推：按照盘盈盘亏分别下推实物卡片或清理单
 */
public class InvdifferToCardPlugin extends AbstractFormPlugin {

    /**
     * Source entity number for every push and for the bill save at the end of itemClick.
     */
    private static final String INVDIFFERBILL = "fa_invdiffer";

    /**
     * Used both as the entry entity key in the model and as the key of the grid control whose
     * selected rows are read, so model rows and grid selection are looked up under the same name.
     */
    private static final String INVDIFFERERENTRY = "fa_invdiffererentry";

    /**
     * Operation key of the toolbar item that starts the push; other toolbar items fall through
     * itemClick untouched.
     */
    private static final String INVENTORYPUSH = "inventorypush";
    private static final String CANCELKEY = "deletetarget";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Without this registration, clicks on the tbmain toolbar would never reach itemClick.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Passed to pushRealCard to pick the target: true builds a real card, false a clear bill.
        // It is reassigned in each branch before the call, so its value never leaks from one entry
        // to the next.
        Boolean pushFlag = false;
        if (evt.getOperationKey().equals(INVENTORYPUSH)) {
            IDataModel model = this.getModel();
            DynamicObject bill = model.getDataEntity();
            String billStatus = bill.getString("billstatus");
            // The status read here is kept so it can be written back if the final bill save fails.
            if (!"C".equals(billStatus) && !"E".equals(billStatus)) {
                throw new KDBizException(ResManager.loadKDString("单据状态为已审核或部分处理才能盘盈盘亏。",
                    "InvdifferToCardPlugin_0", "fi-fa-opplugin", new Object[0]));
            }
            // 币别金额精度
            int currencyInt = ((DynamicObject)this.getModel().getValue("currency")).getInt("amtprecision");
            // Same collection object the grid shows, so the handlestatus changes made later are
            // visible in the final count and in the bill that is saved.
            DynamicObjectCollection invdiffererentry = model.getEntryEntity(INVDIFFERERENTRY);
            // 获取选中的分录
            EntryGrid eg = this.getControl(INVDIFFERERENTRY);
            // Selected grid row numbers are used directly as indexes into invdiffererentry.
            int[] selectRows = eg.getSelectRows();
            if (selectRows.length == 0) {
                throw new KDBizException(
                    ResManager.loadKDString("请选择要盘盈盘亏处理的盘点记录。", "InvdifferToCardPlugin_1", "fi-fa-opplugin", new Object[0]));
            }
            // 取出选中的待处理分录
            List<DynamicObject> list = new ArrayList<>(selectRows.length);
            // Selected rows whose handlestatus is not A are skipped silently. The click fails only
            // when no selected row is still pending.
            for (int selectRow : selectRows) {
                DynamicObject selectBill = invdiffererentry.get(selectRow);
                if ("A".equals(selectBill.getString("handlestatus"))) {
                    list.add(selectBill);
                }
            }
            if (list.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有可以做盘盈盘亏处理的盘点记录，请重新选择。", "InvdifferToCardPlugin_2",
                    "fi-fa-opplugin", new Object[0]));
            }
            // 获取当前单据Id、组织id
            Long billId = bill.getLong("id");
            Long orgId = bill.getDynamicObject("org").getLong("id");
            // Targets from all entries are gathered here so that each kind is saved in a single
            // batch after the loop. Any exception in the loop stops the click before either save
            // runs.
            List<DynamicObject> realCardObj = new ArrayList<>(16);
            List<DynamicObject> clearCardObj = new ArrayList<>(16);
            // 逐条处理分录
            for (DynamicObject entry : list) {
                // 分录id
                long entryId = entry.getLong("id");
                // The real card id is read before the branch because the loss branch needs it to
                // find the finance card.
                long realCardId = entry.getDynamicObject("realcard").getLong("id");
                // 根据差异类型执行不同的操作
                if ("A".equals(entry.get("inventorydiffer"))) {
                    pushFlag = true;
                    // The real card's current quantity must still equal the quantity recorded on
                    // the difference bill. A card changed since the count makes the whole click
                    // fail.
                    int assetamount = entry.getDynamicObject("realcard").getInt("assetamount");
                    int bookquantity = entry.getInt("bookquantity");
                    // 资产数量和账面数量不相等，则不能调整
                    if (assetamount != bookquantity) {
                        throw new KDBizException(
                            String.format(ResManager.loadKDString("分录行：%1$s 的资产数量 %2$s 与盘点差异单账面数量：%3$s 不一致，无法生成下游单据，请确认该资产是否已调整完毕。",
                                "InvdifferToCardPlugin_3", "fi-fa-opplugin", new Object[0]),
                                entry.getString("number"), assetamount, bookquantity));
                    }
                    // 盘盈：下推实物卡片
                    List<DynamicObject> realObjects = pushRealCard(pushFlag, entryId, orgId, billId);
                    realCardObj.addAll(realObjects);
                }
                // Checked independently of the branch above. An entry whose inventorydiffer is
                // neither A nor B pushes nothing but is still marked C after the saves.
                if ("B".equals(entry.get("inventorydiffer"))) {
                    // 关账校验
                    DynamicObject[] assetBookObjs = FaAssetBookDaoFactory.getInstance().queryAllBookByOrg(orgId);
                    boolean close = FaBizUtils.checkOrgBookCloseStatus(assetBookObjs);
                    if (close) {
                        throw new KDBizException(
                            ResManager.loadKDString("当前期间已关账，不能做盘亏处理，请反关账后操作。", "InvdifferToCardPlugin_14",
                                "fi-fa-opplugin", new Object[0]));
                    }
                    DynamicObject mainBook = getMainBookByOrg(orgId);
                    if (mainBook == null) {
                        throw new KDBizException(
                            ResManager.loadKDString("当前组织没有主账簿，不能做盘亏处理。", "InvdifferToCardPlugin_15",
                                "fi-fa-opplugin", new Object[0]));
                    }
                    // The main book's depreciation use selects which finance card supplies the
                    // original value.
                    long depreuse = mainBook.getLong("depreuse");
                    DynamicObject realCard = entry.getDynamicObject("realcard");
                    // 资产编号
                    String fnumber = realCard.getString("number");
                    // The lookup matches on both the real card id and its number, and the card
                    // must be in READY biz status.
                    DynamicObjectCollection fincard = getFincardByOrgAndDepreuse(orgId, depreuse, realCardId, fnumber);
                    // 盘亏时如果没有财务卡片，或实物卡片正在处理业务或有未来业务，则无法进行盘盈盘亏
                    if (fincard == null || fincard.size() == 0
                        || !"READY".equals(realCard.getString("bizstatus"))) {
                        throw new KDBizException(
                            String.format(ResManager.loadKDString("第%s行分录，实物卡片存在未完成业务或未来业务，不能进行盘盈盘亏处理。",
                                "InvdifferToCardPlugin_4", "fi-fa-opplugin", new Object[0]),
                                entry.getString("number")));
                    }
                    // 主账簿财务卡片的原值
                    BigDecimal originalval = fincard.get(0).getBigDecimal("originalval");
                    // 按差异数量占账面数量的比例计算盘亏金额，并和分录中的盘亏金额做校验
                    BigDecimal differquantity = entry.getBigDecimal("differquantity");
                    BigDecimal bookquantity = entry.getBigDecimal("bookquantity");
                    // Rounds half up (mode 4) to the currency precision. Example: originalval
                    // 1000.00, differquantity 1, bookquantity 3, precision 2 gives 1000 × 1 / 3 =
                    // 333.333… → 333.33, so differamount must be exactly 333.33.
                    BigDecimal lossamount = originalval.multiply(differquantity).divide(bookquantity, currencyInt, 4);
                    // setScale without a rounding mode throws ArithmeticException if differamount
                    // has more nonzero decimals than the precision. With fewer decimals it is
                    // padded so compareTo compares like scales.
                    BigDecimal inventorylossamount = entry.getBigDecimal("differamount").setScale(currencyInt);
                    if (lossamount.compareTo(inventorylossamount) != 0) {
                        throw new KDBizException(
                            String.format(ResManager.loadKDString("分录第%1$s行，资产原值对应的盘亏金额“%2$s”与盘点差异中的盘亏金额“%3$s” 不一致，无法生成下游单据，请确认该资产是否已调整完毕。",
                                "InvdifferToCardPlugin_5", "fi-fa-opplugin", new Object[0]),
                                entry.getString("number"), lossamount, inventorylossamount));
                    }
                    pushFlag = false;
                    // Same helper as the surplus branch. The false flag makes it target the clear
                    // bill.
                    List<DynamicObject> clearObjects = pushRealCard(pushFlag, entryId, orgId, billId);
                    clearCardObj.addAll(clearObjects);
                }
            }
            // saveCard keys its result by this value on success and by FALSE on failure, so a
            // lookup of FALSE tells whether a save failed.
            Boolean saveFlag = Boolean.TRUE;
            // These stay empty when a list has no targets, so the FALSE lookups below return null
            // and count as success.
            Map<Boolean, StringBuilder> realCardMsgMap = new HashMap<>(16);
            Map<Boolean, StringBuilder> clearCardMsgMap = new HashMap<>(16);
            if (null != realCardObj && realCardObj.size() > 0) {
                // Real cards are saved before clear bills. A real card failure does not stop the
                // clear bill save; both outcomes are checked together below.
                realCardMsgMap = saveCard("fa_card_real", realCardObj, saveFlag);
            }
            if (null != clearCardObj && clearCardObj.size() > 0) {
                clearCardMsgMap = saveCard("fa_clearbill", clearCardObj, saveFlag);
            }
            // Both lists are deleted whenever either save failed, so neither kind of target is
            // kept when the other failed. Entry and bill statuses are not touched on this path.
            if (null != realCardMsgMap.get(Boolean.FALSE) || null != clearCardMsgMap.get(Boolean.FALSE)) {
                if (null != realCardObj && realCardObj.size() > 0) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("deleteRealCardByInvdiffer", "true");
                    OperationServiceHelper.executeOperate("delete", "fa_card_real",
                        realCardObj.toArray(new DynamicObject[0]), operateOption);
                }
                if (null != clearCardObj && clearCardObj.size() > 0) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("deleteClearBillByUnAudit", "true");
                    OperationServiceHelper.executeOperate("delete", "fa_clearbill",
                        clearCardObj.toArray(new DynamicObject[0]), operateOption);
                }
                // Real card errors come first, then clear bill errors, concatenated without a
                // separator.
                StringBuilder error = new StringBuilder();
                if (null != realCardMsgMap.get(Boolean.FALSE)) {
                    error.append(realCardMsgMap.get(Boolean.FALSE));
                }
                if (null != clearCardMsgMap.get(Boolean.FALSE)) {
                    error.append(clearCardMsgMap.get(Boolean.FALSE));
                }
                throw new KDBizException(String.format(
                    ResManager.loadKDString("保存失败: %s", "InvdifferToCardPlugin_6", "fi-fa-opplugin", new Object[0]), error));
            }
            // Chosen entries are marked processed in the model only after the target saves. The count
            // that picks billstatus D or E relies on this mark.
            for (DynamicObject entry : list) {
                entry.set("handlestatus", "C");
            }
            List<DynamicObject> saveData = new ArrayList<>(10);
            // 判断分录是否全部已处理
            int differCount = (int)invdiffererentry.stream()
                .filter(invdiffer -> invdiffer.getString("handlestatus").equals("C")).count();
            // Counts every entry, not only the chosen ones. Example: 5 entries with 3 now at C
            // gives E (partly handled); all 5 at C gives D.
            if (differCount == invdiffererentry.size()) {
                // 全部处理
                bill.set("billstatus", "D");
            } else {
                // 部分处理
                bill.set("billstatus", "E");
            }
            saveData.add(bill);
            // Saved through the save operation with no option, so the bill's own save validation
            // applies. The targets are already saved at this point.
            OperationResult billSaveResult = OperationServiceHelper.executeOperate("save", INVDIFFERBILL,
                saveData.toArray(new DynamicObject[0]), null);
            if (!billSaveResult.isSuccess()) {
                // Undoes the in-memory marks and status so the form again shows the entries as
                // pending and the bill in its starting status, matching the deleted targets.
                for (DynamicObject entry : list) {
                    entry.set("handlestatus", "A");
                }
                bill.set("billstatus", billStatus);
                deleteTargets(realCardObj, clearCardObj);
                throw new KDBizException(String.format(
                    ResManager.loadKDString("保存失败: %s", "InvdifferToCardPlugin_6", "fi-fa-opplugin", new Object[0]),
                    billSaveResult.getMessage()));
            }
            this.getView().showSuccessNotification(
                ResManager.loadKDString("下推保存成功。", "InvdifferToCardPlugin_7", "fi-fa-opplugin", new Object[0]));
            // Refreshes the form so the new handlestatus and billstatus values are shown.
            this.getView().updateView();
        }
    }

    /**
     * Deletes already saved targets when the bill save fails. Each kind is deleted in one batch
     * through the delete operation, with the same option variables the save-failure path in
     * itemClick uses. An empty list is skipped.
     */
    private void deleteTargets(List<DynamicObject> realCardObj, List<DynamicObject> clearCardObj) {
        if (!realCardObj.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("deleteRealCardByInvdiffer", "true");
            OperationServiceHelper.executeOperate("delete", "fa_card_real",
                realCardObj.toArray(new DynamicObject[0]), operateOption);
        }
        if (!clearCardObj.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("deleteClearBillByUnAudit", "true");
            OperationServiceHelper.executeOperate("delete", "fa_clearbill",
                clearCardObj.toArray(new DynamicObject[0]), operateOption);
        }
    }

    /**
     * Pushes one difference entry to a real card (pushFlag true) or a clear bill (false) and
     * returns the loaded target objects. It throws on push failure or when the target entity has
     * no code rule, so callers only ever receive targets that passed both checks.
     */
    private List<DynamicObject> pushRealCard(Boolean pushFlag, Long entryId, Long orgId, Long billId) {
        PushArgs pushArgs = new PushArgs();

        // 设定源单
        pushArgs.setSourceEntityNumber(INVDIFFERBILL);
        // 目标单
        String targetBill = "";
        if (pushFlag) {
            targetBill = "fa_card_real";
            pushArgs.setTargetEntityNumber(targetBill);
        } else {
            // 代表资产处置
            targetBill = "fa_clearbill";
            pushArgs.setTargetEntityNumber(targetBill);
        }

        pushArgs.setHasRight(false);
        // 默认组织
        pushArgs.setDefOrgId(orgId);
        // 未指定转换规则
        pushArgs.setRuleId("");
        // 设置是否要构建转换报告，并在结果中返回转换报告
        pushArgs.setBuildConvReport(true);

        // Selects a single entry: the bill id plus the entry key and the entry's id, so each call
        // converts just that entry of the bill.
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        ListSelectedRow srcBill1 = new ListSelectedRow(billId);
        srcBill1.setEntryEntityKey(INVDIFFERERENTRY);
        srcBill1.setEntryPrimaryKeyValue(entryId);
        selectedRows.add(srcBill1);
        pushArgs.setSelectedRows(selectedRows);
        // 调用下推接口，生成目标单
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // The exception text is the overall message followed by the fail message of the last
        // failing source report only; earlier failing reports are overwritten in the loop.
        if (!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            String billMessage = "";
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    billMessage = billReport.getFailMessage();
                }
            }
            throw new KDBizException(
                String.format(ResManager.loadKDString("下推失败: %s", "InvdifferToCardPlugin_8", "fi-fa-opplugin", new Object[0]),
                    errMessage + billMessage));
        }
        // 获取下推成功的单据列表,根据目标单名称做实例化
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetBill);
        // Reference fields of the targets are filled by BusinessDataReader while loading, typed by
        // the target entity's metadata.
        List<DynamicObject> targetBillObjs =
            pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                    BusinessDataReader.loadRefence(objs, dType);
                }
            }, targetMainType);
        // 存放单据的报错信息
        StringBuilder errMessage = new StringBuilder();
        // 获取第一张下游单据的主组织
        String org = OrgUtil.getMainOrgId(targetBillObjs.get(0));
        // Only the first target is inspected. Its entity name picks the label used in the code
        // rule error message.
        String entityNum = targetBillObjs.get(0).getDataEntityType().getName();
        String targetname = "";
        // 判断是实物卡片还是清理单
        if (entityNum.equals("fa_card_real")) {
            targetname = ResManager.loadKDString("实物卡片", "InvdifferToCardPlugin_9", "fi-fa-opplugin", new Object[0]);
        }
        if (entityNum.equals("fa_clearbill")) {
            targetname = ResManager.loadKDString("清理单", "InvdifferToCardPlugin_10", "fi-fa-opplugin", new Object[0]);
        }
        // 下游单据没有编码规则时报错
        CodeRuleInfo codeRule =
            CodeRuleServiceHelper.getCodeRule(entityNum, targetBillObjs.get(0), org);
        // The code rule is looked up for the first target under its main organisation. Without
        // one, the exception stops the click before any save.
        if (null == codeRule) {
            errMessage.append(
                String.format(ResManager.loadKDString("下游%s没有维护编码规则，请维护下游单据编码规则。", "InvdifferToCardPlugin_11",
                    "fi-fa-opplugin", new Object[0]), targetname));
            {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("保存失败: %s", "InvdifferToCardPlugin_13",
                        "fi-fa-opplugin", new Object[0]), errMessage));
            }
        }
        return targetBillObjs;
    }

    /**
     * Saves one batch of targets and returns a single-entry map. On success the key is the passed
     * saveFlag and the value an empty builder; on failure the key is FALSE and the value the save
     * message followed by the last detail message only.
     */
    private Map<Boolean, StringBuilder> saveCard(String targetBill, List<DynamicObject> targetBillObjs,
        Boolean saveFlag) {
        Map<Boolean, StringBuilder> msgMap = new HashMap<>(16);
        // 详细错误信息
        String detailMessage = "";
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(true));
        // The whole list is saved in one call, so one OperationResult covers every target of this
        // kind.
        OperationResult saveResult = SaveServiceHelper.saveOperate(targetBill, targetBillObjs.toArray(new DynamicObject[0]), saveOption);
        // 保存的错误信息
        StringBuilder errMessage = new StringBuilder();
        if (!saveResult.isSuccess()) {
            errMessage.append(saveResult.getMessage());
            List<IOperateInfo> errorAndValidateInfos = saveResult.getAllErrorOrValidateInfo();
            // Each pass overwrites detailMessage, so only the message of the last error or
            // validation info is kept.
            for (IOperateInfo errInfo : errorAndValidateInfos) {
                detailMessage = errInfo.getMessage();
            }
            saveFlag = Boolean.FALSE;
        }
        msgMap.put(saveFlag, errMessage.append(detailMessage));
        return msgMap;
    }

    /**
     * 取得组织下的主账簿
     * 
     * @param orgId
     *            组织id
     * @return 主账簿对象
     */
    public static DynamicObject getMainBookByOrg(Long orgId) {
        QFilter mainF = new QFilter("ismainbook", "=", "1");
        QFilter orgF = new QFilter("org", "=", orgId);
        // Only id and depreuse are selected. itemClick reads depreuse to find the finance card of
        // the main book.
        DynamicObject mainBook = QueryServiceHelper.queryOne("fa_assetbook", "id,depreuse", new QFilter[] {mainF, orgF});
        return mainBook;
    }

    /**
     * @param org
     *            组织
     * @param depreuse
     *            折旧用途
     * @param realCardId
     *            实物卡片id
     * @param fnumber
     *            实物卡片编号
     * @return 财务卡片
     */
    public static DynamicObjectCollection getFincardByOrgAndDepreuse(long org, long depreuse, long realCardId,
        String fnumber) {
        QFilter orgFil = new QFilter("org", "=", org);
        QFilter depreuseFil = new QFilter("depreuse", "=", depreuse);
        QFilter realCardFil = new QFilter("realcardmasterid", "=", realCardId);
        QFilter realCardNumberFil = new QFilter("number", "=", fnumber);
        QFilter endPeriodFil = new QFilter("endperiod", "=", 99999999999L);
        // All five filters must hold together. itemClick treats an empty result as an error and
        // otherwise reads originalval from the first row only.
        DynamicObjectCollection fincard =
            QueryServiceHelper.query("fa_card_fin", "id,originalval", new QFilter[] {orgFil, depreuseFil, realCardFil, realCardNumberFil, endPeriodFil});
        return fincard;
    }

    /**
     * 撤销下游单据时，把选中的分录行序列化后保存到操作参数中
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // The literal matches CANCELKEY. Only this operation gets the selectRows variable; other
        // operations pass through unchanged.
        if (operateKey.equals("deletetarget")) {
            EntryGrid eg = this.getControl(INVDIFFERERENTRY);
            int[] selectRows = eg.getSelectRows();
            // The indices are grid row numbers, the same kind itemClick uses to index the entry
            // collection, carried as a Base64 string on the operation option.
            operate.getOption().setVariableValue("selectRows", SerializationUtils.serializeToBase64(selectRows));
        }
    }
}
