/*
 * Handles audit, unaudit and submit of financial cards. Validation adds the asset-book check, a
 * FinCardValidator check for audit and unaudit, and the change-apply check. After the transaction,
 * audit and unaudit pass through FunctionMutexHelperV2Utils with this plugin as handler, which
 * calls back doFaOp and so the static audit or unaudit. Submit instead may queue image records,
 * then fills in the cards' periods and saves them. Every step after validation is skipped in
 * tax-depreciation mode.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.lease.LeaseFutureBizChecker;
import kd.fi.fa.business.operate.FaFinCardCmd;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.business.utils.FaRptMediateUtil;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;
import kd.fi.fa.opplugin.validator.FaFinCardAssetBookValidator;

/**
 * 财务卡片 审核/反审核 提交操作
 *
 */
public class FaFinCardOperationPlugin extends FaAbstractFinCardOp implements IFaOpHandler {
    private static final String BARCODE = "barcode";
    private static final String OP_SUBMIT = "submit";
    /**
     * Caches period lookups keyed by posting-date text plus period-type id. It lives as long as
     * this plugin instance, so cards sharing a date and period type reuse one query.
     */
    private final Map<Object, DynamicObject> periodByDateMap = new HashMap<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Among these, createtime, creator, org and bizperiod feed the image records, and
        // finaccountdate and assetbook feed the period lookup on submit.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("assetbook");
        fieldKeys.add("realcard");
        fieldKeys.add(Fa.dot("realcard", "srcbillentityname"));
        fieldKeys.add(Fa.dot("realcard", "srcbillid"));
        fieldKeys.add(Fa.dot("realcard", "initialcard"));
        fieldKeys.add("accumdepre");
        fieldKeys.add("originalamount");
        fieldKeys.add("originalval");
        fieldKeys.add("finaccountdate");
        fieldKeys.add("addupyeardepre");
        fieldKeys.add("period");
        fieldKeys.add("depreuse");
        fieldKeys.add("endperiod");
        fieldKeys.add("bizperiod");
        fieldKeys.add("clearperiod");
        fieldKeys.add("decval");
        fieldKeys.add("preresidualval");
        fieldKeys.add("preusingamount");
        fieldKeys.add("depredamount");
        fieldKeys.add("depremethod");
        fieldKeys.add(BARCODE);
        fieldKeys.add("billstatus");
        fieldKeys.add("networth");
        fieldKeys.add("netamount");
        fieldKeys.add("monthdepre");
        fieldKeys.add("org");
        fieldKeys.add("assetcat");
        fieldKeys.add("createtime");
        fieldKeys.add("creator");
        fieldKeys.add("number");
        fieldKeys.add("realcardmasterid");
        fieldKeys.add(Fa.dot("realcard", "masterid"));
        fieldKeys.add("basecurrency");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaFinCardAssetBookValidator());
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Fin(super.dataEntities);
                if (isTaxDepre) {
                    return;
                }
                List<DynamicObject> finCards = Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
                // Entity order is preserved when building finCards, which the index-based error
                // mapping below relies on.
                FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);
                Map<Integer, List<String>> errInfo = new HashMap<>(0);
                // For any operation other than audit or unaudit the map stays empty, so this
                // validator adds no error.
                if ("unaudit".equals(getOperateKey())) {
                    errInfo = validator.validateFinCardForUnAudit();
                } else if ("audit".equals(getOperateKey())) {
                    errInfo = validator.validateFinCardForAudit();
                }

                // Keys are positions in getDataEntities(). For example, key 1 with one message
                // adds that message to the second card only.
                for (int i = 0; i < getDataEntities().length; i++) {
                    List<String> errMsg = errInfo.get(i);
                    if (null != errMsg && !errMsg.isEmpty()) {
                        ExtendedDataEntity dataEntity = getDataEntities()[i];
                        errMsg.forEach(v -> addErrorMessage(dataEntity, v));
                    }
                }
            }
        });
        e.addValidator(new FaChangeApplyValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //税务折旧时不做后续处理
        if (isTaxDepre) {
            return;
        }
        String operationKey = e.getOperationKey();
        if ("audit".equals(operationKey) || "unaudit".equals(operationKey)) {
            //在业务互斥锁内执行审核/反审核
            FunctionMutexHelperV2Utils.doFaOpWithWithBookPcChildLock(operationKey, "fa_card_fin", e.getDataEntities(), null, this);
        } else if (OP_SUBMIT.equals(operationKey)) {
            //提交时生成影像信息
            QFilter filter = new QFilter("enable", "=", "A");
            QFilter[] filters = {filter};
            // Images are made only when both the image config and the image strategy tables hold a
            // row whose enable is "A".
            if (QueryServiceHelper.exists("bas_imageconfig", filters) && QueryServiceHelper.exists("bos_imagestrategy", filters)) {
                // This runs before setFinPeriodValue, so each image bill number uses the bizperiod
                // the card had before submit resets it.
                generateImageNumberBatchAsyn(e.getDataEntities());
            }
            //设置当前会计期间
            setFinPeriodValue(e.getDataEntities());
        }
    }

    @Override
    public void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams) {
        // Called back from the mutex helper. Any other key does nothing.
        if (operationKey.equals("audit")) {
            audit(Arrays.asList(dataEntities));
        } else if (operationKey.equals("unaudit")) {
            unaudit(Arrays.asList(dataEntities));
        }
    }


    /**
     * Returns true only for a card whose physical card comes from a lease contract or an initial
     * lease contract, and only if LeaseFutureBizChecker finds a future change bill for it. Any
     * other source returns false without a query.
     */
    protected static boolean existLeaseChangeBill(DynamicObject finCard) {
        DynamicObject realCard = finCard.getDynamicObject("realcard");
        String srcBillEntityName = realCard.getString("srcbillentityname");
        if (!"fa_lease_contract".equals(srcBillEntityName) && !"fa_lease_contract_init".equals(srcBillEntityName)) {
            return false;
        } else {
            long srcBillId = realCard.getLong("srcbillid");
            return LeaseFutureBizChecker.existFutureLeaseChangeBill(null, srcBillId, null);
        }
    }


    /**
     * Groups cards by asset book id and keeps input order within each group. For example, cards in
     * books 7, 8, 7 give {7=[first, third], 8=[second]}.
     */
    public static Map<Long, List<DynamicObject>> classify(DynamicObject[] finCards) {
        return Stream.of(finCards).collect(Collectors.groupingBy(
                v -> v.getLong("assetbook_id")
        ));
    }

    public static void unaudit(List<DynamicObject> finCardObjs) {
        // Duplicate ids are dropped before the command runs. Report mediate rows are then deleted
        // for every card passed in.
        FaFinCardCmd cmd = new FaFinCardCmd(finCardObjs.stream().map(v -> (Long) v.get("id")).distinct().toArray());
        cmd.doUnaudit();

        FaRptMediateUtil.deleteByUnaudit("fa_card_fin", finCardObjs.toArray(new DynamicObject[]{}));
    }

    public static void audit(List<DynamicObject> finCardObjs) {
        // The same distinct ids drive both the audit command and, after it, the report generation.
        Object[] pks = finCardObjs.stream().map(v -> (Long) v.get("id")).distinct().toArray();
        FaFinCardCmd cmd = new FaFinCardCmd(pks);
        cmd.doAudit();
        FaRptMediateUtil.generateByAssetCardAudit(pks);
    }

    /**
     * Queues one image record per card in a single asynchronous batch call. The bill number is the
     * primary key, a hyphen, then the bizperiod id, so card 1001 with bizperiod 0 gives "1001-0".
     */
    private void generateImageNumberBatchAsyn(DynamicObject[] dataEntities){
        List<ImageInfo> imageInfoList = new ArrayList<>(dataEntities.length);
        ImageInfo imageInfo;
        for (DynamicObject dataEntity : dataEntities) {
            String pkId = dataEntity.getPkValue().toString();
            Date createTime = dataEntity.getDate("createtime");
            String creator = String.valueOf(dataEntity.getLong(Fa.id("creator")));
            String orgId = String.valueOf(dataEntity.getLong(Fa.id("org")));
            String bizPeriodIdStr = String.valueOf(dataEntity.getLong(Fa.id("bizperiod")));
            imageInfo = new ImageInfo();
            imageInfo.setCreatetime(createTime);
            imageInfo.setCreator(creator);
            imageInfo.setOrgId(orgId);
            imageInfo.setBilltype(dataEntity.getDynamicObjectType().getName());
            imageInfo.setBillNo(pkId + "-" + bizPeriodIdStr);
            imageInfo.setBillId(pkId);
            imageInfoList.add(imageInfo);
        }
        ImageServiceHelper.createImageInfoBatchAsyn(imageInfoList);
    }

    /**
     * Reloads masterid and bizstatus by the physical card's primary key instead of using the
     * loaded value. Returns false while the status is DRAWBACKING or TRANSFERING, and true for any
     * other status, null included.
     */
    private Boolean checkRealCardStatus(DynamicObject finCard) {
        DynamicObject realCard = finCard.getDynamicObject("realcard");
        realCard = FaRealCardDaoFactory.getInstance().queryOne("masterid,bizstatus", realCard.getPkValue());
        String bizstatus = realCard.getString("bizstatus");
        return !"DRAWBACKING".equals(bizstatus) && !"TRANSFERING".equals(bizstatus);
    }

    private void setFinPeriodValue(DynamicObject[] dataEntities) {
        for (DynamicObject finCard : dataEntities) {
            DynamicObject assetBook = finCard.getDynamicObject("assetbook");

            // finaccountdate + periodtype组成一个key，进行缓存期间
            String periodByDateMapKey = finCard.getDate("finaccountdate").toString() + assetBook.getLong("periodtype_Id");
            DynamicObject pd = null;
            // A null lookup result is also stored, but this check treats it as absent, so that key
            // is queried again.
            if (periodByDateMap.get(periodByDateMapKey) != null) {
                pd = periodByDateMap.get(periodByDateMapKey);
            } else {
                pd = PeriodUtil.getPeriodFullObjByDate(finCard.getDate("finaccountdate"), assetBook.getLong("periodtype_Id"));
                periodByDateMap.put(periodByDateMapKey, pd);
            }
            // The lookup above still runs for initial cards. Its result is ignored, and both
            // period ids are set to 0.
            if (finCard.getBoolean("realCard.initialcard")){
                // 初始卡片不需要设置期间
                finCard.set("bizperiod_id", 0L);
                finCard.set("period_id", 0L);
            } else {
                if (null == pd) {
                    // The exception leaves this method before the save below, so no card of the
                    // batch is saved here.
                    throw new KDBizException(ResManager.loadKDString("请维护启用日期对应的期间", "FaFinCardOperationPlugin_0", "fi-fa-opplugin"));
                }
                long periodId = pd.getLong("id");

                // period and bizperiod get the same id, and only bizperiod also receives the full
                // period object.
                finCard.set("period_id", periodId);
                finCard.set("bizperiod_id", periodId);
                finCard.set("bizperiod", pd);
            }
        }
        // One save for all cards after the loop, initial cards with zeroed periods included.
        SaveServiceHelper.save(dataEntities);
    }
}
