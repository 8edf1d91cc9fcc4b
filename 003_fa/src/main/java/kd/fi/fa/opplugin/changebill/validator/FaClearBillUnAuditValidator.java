/*
 * Decides whether each asset clear bill in the batch may be un-audited. Each failure becomes a
 * message on that bill, except the future-business check, which throws. Bills with a detail row on
 * an abandoned book are stopped first. The rest go through these checks in order: future business
 * on the cards, a linked disposal bill, book period and close status, depreciation voucher state,
 * and stored versus current card values. After that come the card business status and the bill's
 * clear source. Book rows are cached per organisation in the thread cache. Two maps are shared
 * across the batch through the voucher check.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.clear.FaClearBillOpUtils;
import kd.fi.fa.utils.FaOpUtils;

public class FaClearBillUnAuditValidator extends AbstractValidator {

    /**
     * Fields read from the one real card row that a dispatch-sourced bill's source dispatch bill
     * produced; "number" and "billstatus" are used in the error text and the audited-status test.
     */
    private static final String[] REAL_CARD_FIELDS_FOR_DepreData = new String[] { "id", "number", "billstatus" };


    @Override
    public void validate() {
        // The option variables act as flags. Only an "ispatch" value of exactly "true" enables the
        // automatic-dispatch allowances below; the unAuditFrom* keys count just by being present.
        Map<String, String> variables = this.getOption().getVariables();
        String isautodispatch=variables.get("ispatch");
        // These maps are created once per validate call and passed to checkDepreSumVouncher for
        // every bill, so whatever it stores carries over from one bill to the next in the batch.
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
        Map<String, String> orgIdAndPeriodId2SumHasVouMsg = new HashMap<>(dataEntities.length);
        // A single query covers every organisation in the batch. It yields keys of the form
        // org_depreuse, e.g. org 100 with depreuse 7 gives "100_7", for books whose status is "D".
        Set<Long> orgIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("org", "in", orgIds).and("status", "=", "D");
        Set<String> abandonBookSet = QueryServiceHelper
                .query("fa_assetbook", Fa.comma("org", "depreuse"), new QFilter[]{qFilter}).stream()
                .map(v -> v.getLong("org") + "_" + v.getLong("depreuse")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject clearBill = dataEntity.getDataEntity();
            DynamicObjectCollection entries = clearBill.getDynamicObjectCollection("detail_entry");
            long orgId = clearBill.getLong(Fa.id("org"));
            // One detail row on such a book is enough, so the scan stops at the first match.
            boolean abandon = false;
            for (DynamicObject entry : entries) {
                String key = orgId + "_" + entry.getLong(Fa.id("depreuse"));
                if (abandonBookSet.contains(key)) {
                    abandon = true;
                    break;
                }
            }
            // A bill flagged here gets only this message; none of the later checks run for it.
            if (abandon) {
                this.addMessage(dataEntity, ResManager.loadKDString("账簿已经废弃，不允许操作。",
                        "FaReStartRealBillUnAuditValidator_3",
                        "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
            } else {
                // Real card master ids go into a set, so a card that appears on several rows is
                // checked once.
                Set<Object> realCardPkSet = entries.stream().map(v -> v.get("realcardmasterid"))
                        .collect(Collectors.toSet());
                DynamicObject org = clearBill.getDynamicObject("org");
                // Looks for later business on these cards after the bill's audit date, under the
                // real financial change business type.
                Optional<String> checkResult = (new FutureBizChecker(clearBill.getPkValue(), org.getPkValue(),
                        realCardPkSet, clearBill.getDate("auditdate"), BusyTypeDetailEnum.REAL_FIN_CHG)).checkWhenun();
                if (checkResult.isPresent()) {
                    String msg = String.format(
                            ResManager.loadKDString("选择的卡片存在后续业务，不允许操作：%s。", "FaOpUtils_0", "fi-fa-opplugin", new Object[0]),
                            new Object[]{checkResult.get()});
                    // Throwing ends validation for the whole batch, not just this bill.
                    throw new KDBizException(msg);
                }
                // A clear bill already referenced by a disposal bill stops here; continue skips
                // every remaining check for it.
                Boolean disposal = checkDisposal(dataEntity.getDataEntity());
                if (disposal) {
                    String errStr = ResManager.loadKDString("单据已生成处置单，不能反审核。","FaClearBillUnAuditValidator_1","fi-fa-opplugin",new Object[0]);
                    this.addMessage(dataEntity, errStr, ErrorLevel.Error);
                    continue;
                }
                // Keyed by organisation id, so bills of the same organisation within one thread
                // share a single book query, e.g. two bills of org 100 both read the
                // "FaOpUtils.checkAssetBookDate100" entry.
                DynamicObject[] assetBookObjs = (DynamicObject[]) ThreadCache.get(
                        "FaOpUtils.checkAssetBookDate" + orgId,
                        () -> FaAssetBookDaoFactory.getInstance().queryAllBookByOrg(orgId));
                // The returned text names the books whose current period does not contain the
                // bill's clear date. An empty string means every book passed.
                String bookNames = FaOpUtils.checkAssetBookDate(assetBookObjs, dataEntity.getDataEntity(), "cleardate");
                if (!bookNames.isEmpty()) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("记账日期不在账簿“%s”当前期间。",
                                    "FaClearBillUnAuditValidator_2",
                                    "fi-fa-opplugin", new Object[0]), bookNames));
                } else {
                    // The close check runs only once the date check has passed. A closed book adds
                    // an error but does not stop the checks that follow.
                    boolean close = FaBizUtils.checkOrgBookCloseStatus(assetBookObjs);
                    if (close) {
                        String orgName = clearBill.getString("org.name");
                        addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("核算组织：%s账簿当前期间已关账，不允许反审核。", "FaOpCommomTis_4",
                                        "fi-fa-opplugin", new Object[0]),
                                orgName));
                    }
                    // A null result means the voucher check raised nothing; otherwise the message
                    // is added without an explicit error level.
                    String msg = FaClearBillOpUtils.checkDepreSumVouncher(orgId2SumMutilVou, dataEntity.getDataEntity(),
                            orgIdAndPeriodId2SumHasVouMsg);
                    if (msg != null) {
                        this.addMessage(dataEntity, msg);
                    }
                    // Compares the values stored on the bill with the current real and financial
                    // cards and adds messages for each mismatch; it does not stop the loop that
                    // follows.
                    this.clearCompFieldValues(dataEntity);
                    DynamicObjectCollection realEntries=dataEntity.getDataEntity().getDynamicObjectCollection("detail_entry");
                    int i=1;
                    boolean hasError=false;
                    // Only cards in READY or DELETE state pass. A card in DISPATCH also passes,
                    // but only when automatic dispatch is on. Every failing card adds its own
                    // message, so all blocked cards are reported together.
                    for (DynamicObject changeEntry:realEntries){
                        String bizstatus=(String) changeEntry.getDynamicObject("realcard").get("bizstatus");
                        String realCardNumber=changeEntry.getDynamicObject("realcard").getString("number");
                        if(!"READY".equals(bizstatus) && !"DELETE".equals(bizstatus)) {
                            if(isautodispatch==null || !isautodispatch.equals("true") || !"DISPATCH".equals(bizstatus)) {//自动调拨时放行调拨中的卡片
                                hasError=true;
                                addMessage(dataEntity, String.format(
                                        ResManager.loadKDString(
                                                "卡片（资产编码：%s）存在未完成业务，不允许反审核，请执行完未完成业务后再试。",
                                                "FaClearBillUnAuditValidator_4", "fi-fa-opplugin",
                                                new Object[0]),
                                        realCardNumber), ErrorLevel.Error);
                            }
                        }
                        i++;
                    }
                    // The source checks run only when no card was blocked. Each source rule adds
                    // its own message, and the dispatch source check still runs afterwards.
                    if(!hasError) {
                        long srcBillId = clearBill.getLong("srcbill");
                        String clearsource=clearBill.getString("clearsource");
                        // A dispatch-sourced bill can only be un-audited by the automatic dispatch
                        // flow.
                        if (clearsource.equals(FaClearSourceEnum.DISPATCH.name())
                                && (isautodispatch == null 
                                || !isautodispatch.equals("true"))) {
                            addMessage(dataEntity, ResManager.loadKDString("该清理单是由调拨产生，不能反审核。",
                                    "FaClearBillUnAuditValidator_5", "fi-fa-opplugin", new Object[0]),
                                    ErrorLevel.Error);
                        }
                        if (FaClearSourceEnum.LEASE_TERMINATION.name().equals(clearsource)) {
                            // Lease-termination, merge and split bills pass only when the matching
                            // unAuditFrom* key is present; its value is not read.
                            if (!variables.containsKey("unAuditFromLease")) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("该清理单是由租赁终止产生，不能反审核。", "FaClearBillUnAuditValidator_6", "fi-fa-opplugin", new Object[0]));
                            }
                        }
                        if (FaClearSourceEnum.MERGE.name().equals(clearsource)) {
                            if (!variables.containsKey("unAuditFromMerge")) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("资产合并产生的清理单不允许反审核。", "FaClearBillUnAuditValidator_7", "fi-fa-opplugin", new Object[0]));
                            }
                        }
                        if (FaClearSourceEnum.SPLIT.name().equals(clearsource)) {
                            if (!variables.containsKey("unAuditFromSplit")) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("资产拆分产生的清理单不允许反审核。", "FaClearBillUnAuditValidator_8", "fi-fa-opplugin", new Object[0]));
                            }
                        }
                        // Returns at once unless the source is DISPATCH, so only dispatch-sourced
                        // bills query the incoming real card.
                        checkSrcDispatch_RealCardStatus(dataEntity, srcBillId, clearsource);//校验原单据
                    }
                }
            }
        }
    }

    /**
     * For every detail row, compares the values recorded at clearing with the cards' current
     * quantity, original value, residual value and impairment. A full clear expects them to be
     * equal. A partial clear expects the recorded figure to equal the current card figure plus the
     * cleared amount. Within each style "S1" comparison only the first value mismatch is reported,
     * in the order original value, residual value, impairment.
     */
    private void clearCompFieldValues(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
        for (DynamicObject clearEntryEntity:clearEntries){
            String isclearall = clearEntryEntity.getString("isclearall");
            BigDecimal assetqty = clearEntryEntity.getBigDecimal("assetqty");
            BigDecimal qty_db = clearEntryEntity.getBigDecimal("realcard.assetamount");
            String compfieldsv = clearEntryEntity.getString("compfieldsv");
            // Rows without parsable stored values, or whose style is not "S1", skip the value
            // comparison; the quantity check still applies.
            CompFieldsValuesPo compFieldsValuesPo = CompFieldsValuesUtils.convert(compfieldsv);
            BigDecimal originalval_db = clearEntryEntity.getBigDecimal("fincard.originalval");
            BigDecimal decval_db = clearEntryEntity.getBigDecimal("fincard.decval");
            BigDecimal preresidualval_db = clearEntryEntity.getBigDecimal("fincard.preresidualval");
            String number = clearEntryEntity.getString("realcard.number");
            // "1" marks a full clear. The quantity stored on the row must equal the real card's
            // current asset amount exactly, with scale ignored by compareTo.
            if (isclearall.equals("1")) {
                if (assetqty.compareTo(qty_db)!=0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]清理后资产数量[%2$s]与实物卡片的数量[%3$s]不一致，请核对是否做了其他业务；","FaClearBillUnAuditValidator_9","fi-fa-opplugin",new Object[0]),number,assetqty,qty_db));
                }
                if(compFieldsValuesPo != null && compFieldsValuesPo.getStyle().equals("S1")){
                    BigDecimal originalval = compFieldsValuesPo.getOriginalval();
                    BigDecimal decval = compFieldsValuesPo.getDecval();
                    BigDecimal preresidualval = compFieldsValuesPo.getPreresidualval();
                    if (originalval.compareTo(originalval_db)!=0){
                        addMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%1$s”清理后原值“%2$s”与财务卡片的原值“%3$s”不一致，请核对是否做了其他业务。","FaClearBillUnAuditValidator_10","fi-fa-opplugin",new Object[0]),number,originalval,originalval_db));
                    } else if (preresidualval.compareTo(preresidualval_db)!=0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%1$s”清理后残值“%2$s”与财务卡片的残值“%3$s”不一致，请核对是否做了其他业务。","FaClearBillUnAuditValidator_11","fi-fa-opplugin",new Object[0]),number,preresidualval,preresidualval_db));
                    } else if (decval.compareTo(decval_db)!=0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%1$s”清理后减值准备“%2$s”与财务卡片的减值准备“%3$s”不一致，请核对是否做了其他业务。","FaClearBillUnAuditValidator_12","fi-fa-opplugin",new Object[0]),number,decval,decval_db));
                    }
                }

            }else {
                BigDecimal clearqty = clearEntryEntity.getBigDecimal("clearqty");
                // A single-unit card must have cleared exactly one and still show one. This
                // message prints clearqty rather than assetqty as the stored amount.
                if (assetqty.compareTo(BigDecimal.ONE)==0 && (clearqty.compareTo(BigDecimal.ONE)!=0 || qty_db.compareTo(BigDecimal.ONE)!=0)) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]清理后资产数量[%2$s]与实物卡片的数量[%3$s]不一致，请核对是否做了其他业务；","FaClearBillUnAuditValidator_9","fi-fa-opplugin",new Object[0]),number,clearqty,qty_db));
                }
                // Multi-unit partial clear: the quantity before clearing must equal cleared plus
                // remaining. For example, 5 before, 2 cleared and a card now at 3 passes. A card
                // now at 4 reports 6 as the expected total.
                if(assetqty.compareTo(BigDecimal.ONE)>0  && assetqty.compareTo(clearqty.add(qty_db))!=0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]清理后资产数量[%2$s]与实物卡片的数量[%3$s]不一致，请核对是否做了其他业务；","FaClearBillUnAuditValidator_9","fi-fa-opplugin",new Object[0]),number,assetqty,clearqty.add(qty_db)));
                }
                if (compFieldsValuesPo != null && compFieldsValuesPo.getStyle().equals("S1")) {
                    BigDecimal originalval = compFieldsValuesPo.getOriginalval();
                    BigDecimal decval = compFieldsValuesPo.getDecval();
                    BigDecimal preresidualval = compFieldsValuesPo.getPreresidualval();
                    BigDecimal clearassetvalue = clearEntryEntity.getBigDecimal("assetvalue");
                    BigDecimal cleardecval = clearEntryEntity.getBigDecimal("decval");
                    BigDecimal clearpreresidualval = clearEntryEntity.getBigDecimal("preresidualval");
                    // The original value before clearing must equal the card's current value plus
                    // the cleared value, e.g. 1000 = 600 + 400. Residual value and impairment are
                    // rebuilt the same way from their cleared amounts.
                    if (originalval.compareTo(originalval_db.add(clearassetvalue)) != 0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%1$s”清理后原值“%2$s”与财务卡片的原值“%3$s”不一致，请核对是否做了其他业务。","FaClearBillUnAuditValidator_10","fi-fa-opplugin",new Object[0]),number,originalval,originalval_db.add(clearassetvalue)));
                    } else if (preresidualval.compareTo(preresidualval_db.add(clearpreresidualval)) != 0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%1$s”清理后残值“%2$s”与财务卡片的残值“%3$s”不一致，请核对是否做了其他业务。","FaClearBillUnAuditValidator_11","fi-fa-opplugin",new Object[0]),number,preresidualval,preresidualval_db.add(clearpreresidualval)));
                    } else if (decval.compareTo(decval_db.add(cleardecval)) != 0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%1$s”清理后减值准备“%2$s”与财务卡片的减值准备“%3$s”不一致，请核对是否做了其他业务。","FaClearBillUnAuditValidator_12","fi-fa-opplugin",new Object[0]),number,decval,decval_db.add(cleardecval)));
                    }
                }
            }
        }
    }

    /**
     * Collects the primary keys of the bill's detail rows. It answers true when any disposal bill
     * has a detail row whose clearbill id is among them.
     */
    private Boolean checkDisposal(DynamicObject billDy) {
        DynamicObjectCollection entry = billDy.getDynamicObjectCollection("detail_entry");
        Set<Object> entryIds = entry.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        QFilter filter = new QFilter(Fa.dot("detail", "clearbill.id"), "in", entryIds);
        return QueryServiceHelper.exists("fa_disposal", filter.toArray());
    }

    /**
     * For dispatch-sourced clear bills, finds the real card that the source dispatch bill created
     * with the DISPATCH source flag. It blocks the un-audit when that card's billstatus is C.
     */
    private void checkSrcDispatch_RealCardStatus(ExtendedDataEntity dataEntity, long dispatchBillId, String clearsource) {
        if (!clearsource.equals(FaClearSourceEnum.DISPATCH.name()))
            return;

        QFilter srcBillIdFilter = new QFilter("srcbillid", 
                "=", dispatchBillId);

        QFilter sourceFlagFilter = new QFilter("sourceflag", 
                "=", SourceFlagEnum.DISPATCH.name());

        QFilter[] selectCardRealFilter = new QFilter[]{srcBillIdFilter, sourceFlagFilter};

        // queryOne reads a single matching row. When several exist, only the row it returns is
        // tested.
        DynamicObject cardReal = QueryServiceHelper.queryOne(
                "fa_card_real", 
                Fa.join(REAL_CARD_FIELDS_FOR_DepreData, ","),
                selectCardRealFilter);

        // With no such card, for example before the incoming side has created it, nothing is
        // reported.
        if (cardReal == null)
            return;
        
        String cardRealNumber = cardReal.getString("number");
        String cardRealStatus = cardReal.getString("billstatus");
        if(cardRealStatus.equals(BillStatus.C.name())) {//调入方实物卡片已审核时不允许反审核
            String msgCaption = String.format(
                    ResManager.loadKDString(
                            "调拨生成的清理单，对应的调入方实物卡片“%s”是已审核状态，不允许反审核。",
                            "FaClearBillUnAuditValidator_13",
                            "fi-fa-opplugin", 
                            new Object[0]), 
                            cardRealNumber);
    
            addErrorMessage(dataEntity, msgCaption);
            return;
        }
    }
}
