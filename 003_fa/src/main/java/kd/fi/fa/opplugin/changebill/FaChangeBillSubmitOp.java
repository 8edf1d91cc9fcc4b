/*
 * Submitting a change bill reuses the save logic and adds close-period, migration-date, submit,
 * split-bill and restart checks. Inside the transaction, the save step runs first. Then, for
 * organizations with more than one asset book whose change items include asset category, missing
 * financial-card rows are added. Finally every bill gets a voucherflag derived from its field
 * entries. Both later steps change the bill objects in the event args in place, after the
 * superclass has handled them.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.FaMigrateDateValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillAboutReStartRealBillValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillAboutSplitBillValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillSubmitInnerValidator;
import kd.fi.fa.opplugin.validator.AddBizBookClosePeriodValidator;

/**
 * 变动单-提交
 */
public class FaChangeBillSubmitOp extends FaChangeBillSaveOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Every field of the bill entity is loaded. So are two nested fields read later:
        // realentry.finentry.seq, used when numbering cloned rows, and the field-entry card's
        // addidepreamount, used by the useful-life check in FaChangeBillSubmitValidator.
        fields.addAll(this.billEntityType.getAllFields().keySet());
        fields.add(Fa.dot("realentry", "finentry", "seq"));
        fields.add(Fa.dot("fieldentry", "fincard1", "addidepreamount"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 检查当前业务日期是否已经关账
        e.addValidator(new AddBizBookClosePeriodValidator("org", "changedate"));
        // 检查迁移日期
        e.addValidator(new FaMigrateDateValidator());
        // 变动提交检查
        e.addValidator(new FaChangeBillSubmitValidator());
        e.addValidator(new FaChangeBillSubmitInnerValidator());

        // 拆分变动单相关校验
        e.addValidator(new FaChangeBillAboutSplitBillValidator());
        // 重启状态实物变动强校验
        e.addValidator(new FaChangeBillAboutReStartRealBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 税务侧折旧直接跳过
        if (isTaxDepre) {
            // With tax-side depreciation the whole step returns early, so neither the inherited
            // save logic nor the enrichment below runs.
            return;
        }
        super.beginOperationTransaction(e);

        // Enrichment touches only realentry.finentry, while the voucher flag reads only
        // fieldentry, so the two steps do not depend on each other's output.
        processMoreAssetBookRealChangeSpecialItem(e);

        processVoucherFlag(e);
    }

    /**
     * Description:update fa_change_bill.voucherflag
     */
    private void processVoucherFlag(BeginOperationTransactionArgs e) {
        // Change items flagged isgenvoucher are read from cache and turned into "topic.number"
        // strings. These strings are compared directly with the field value of each fieldentry
        // row.
        Map<Object, DynamicObject> genVoucherChangeItems = BusinessDataServiceHelper.loadFromCache("fa_change_item", Fa.comma("id", "topic","number"),
                new QFilter[]{new QFilter("isgenvoucher", "=", Boolean.TRUE)});

        List<String> itemMap = new ArrayList<>(FaUtils.getInitialCapacity43(genVoucherChangeItems.size()));
        genVoucherChangeItems.forEach((k, v) -> itemMap.add(String.format("%s.%s", v.getString("topic"),v.getString("number"))));

        for (DynamicObject bill : e.getDataEntities()) {
            // A means no field row matches a voucher-generating item. The first match switches the
            // flag to B and stops the scan. A bill with an empty fieldentry keeps A.
            String voucherFlag = "A";
            DynamicObjectCollection dynColl = bill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject entryRow : dynColl) {
                boolean isGenVoucher = itemMap.contains(entryRow.getString("field"));
                if (isGenVoucher) {
                    voucherFlag = "B";
                    break;
                }
            }
            bill.set("voucherflag", voucherFlag);
        }
    }

    /**
     * Description：组织有多账簿
     *
     * 变动单实物卡片组头存储的是其中一张卡片，需要按照每个账簿补充其他财务卡片。
     *
     * @param changeBill 变动单
     */
    private void processRealChangeManyBooksToFinEntry(DynamicObject changeBill){
        DynamicObjectCollection realEntry = changeBill.getDynamicObjectCollection("realentry");
        // Real-card ids from the bill are collected and passed to the financial-card query, with
        // the other three filters left null.
        Set<Object> realCardIdSet = realEntry.stream()
                .map(v -> (Object) v.getDynamicObject("realcard").getLong("id"))
                .collect(Collectors.toSet());

        List<DynamicObject> finCardList = FaUtils.queryFinCardList(realCardIdSet, null, null, null);

        // Keyed by financial-card id. Collectors.toMap throws IllegalStateException if the query
        // returns the same id twice.
        Map<Object, DynamicObject> finCardMap = finCardList.stream().collect(Collectors.toMap(card -> card.get("id"), card -> card));

        // Financial-card ids are grouped under the masterid of their real card. The real entries
        // below are matched by masterid, while the query above used the realcard id.
        Map<Long,Set<Object>> realToFinMap = new HashMap<>(finCardMap.size());
        for (Map.Entry<Object,DynamicObject> finCard:finCardMap.entrySet()) {
            Long realCardId = finCard.getValue().getDynamicObject("realcard").getLong("masterid");
            Set<Object> finCardSet = realToFinMap.get(realCardId);
            if (finCardSet == null || finCardSet.isEmpty()) {
                finCardSet = new HashSet<>(finCardMap.size());
                realToFinMap.put(realCardId,finCardSet);
            }
            finCardSet.add(finCard.getKey());
        }
        for (DynamicObject real:realEntry) {
            Long realCardId = real.getDynamicObject("realcard").getLong("masterid");
            Set<Object> finCards = realToFinMap.get(realCardId);
            // A real card with no queried financial card is left unchanged.
            if (finCards == null) {
                continue;
            }
            DynamicObjectCollection finEntry = real.getDynamicObjectCollection("finentry");
            Set<Long> finCardIds = finEntry.stream().map(v -> (Long) v.getDynamicObject("fincard").getLong("id"))
                    .collect(Collectors.toSet());
            for (Object finCardId:finCards) {
                // Each missing financial card gets a row cloned from the first existing row. A
                // real entry therefore needs at least one financial row, or get(0) throws.
                if (!finCardIds.contains(finCardId)){
                    CloneUtils cloneUtils = new CloneUtils(false,true);
                    DynamicObject cloneFin = (DynamicObject)cloneUtils.clone(finEntry.get(0));
                    DynamicObject finCard = finCardMap.get(finCardId);
                    // seq is the row count plus one, read before each add. With two rows the
                    // clones get 3, 4 and so on. depreuse, currency and fincard then replace the
                    // copied values with those of the target card.
                    cloneFin.set("seq",real.getDynamicObjectCollection("finentry").size() + 1);
                    cloneFin.set("depreuse",finCard.getDynamicObject("depreuse"));
                    cloneFin.set("currency",finCard.getDynamicObject("currency"));
                    cloneFin.set("fincard",finCard);
                    finEntry.add(cloneFin);
                }
            }
        }

    }

    /**
     * Description: 组织有多账簿，且变动项包含资产类别时，补充所有资产账簿的卡片
     *
     * @param e 操作事件参数
     */
    private void processMoreAssetBookRealChangeSpecialItem(BeginOperationTransactionArgs e){
        // Works on the whole batch: distinct org ids are collected, their books are loaded in one
        // call, orgs with more than one book are kept, and only bills of those orgs are enriched.
        DynamicObject[] changeBillEntities = e.getDataEntities();

        // 1、过滤出组织
        HashSet<Long> orgIds = new HashSet<>(changeBillEntities.length);
        for (DynamicObject changeBill : changeBillEntities) {
            Long orgId = changeBill.getDynamicObject("org").getLong("id");
            orgIds.add(orgId);
        }

        // 2、获取所有账簿
        Map<Long, List<DynamicObject>> orgId2AssetBooks = FaBizUtils.loadAllAssetBooksByOrgIds(orgIds);

        // 3、过滤拥有多账簿的组织
        Set<Long> moreAssetBookOrg = new HashSet<>(orgIds.size());
        orgId2AssetBooks.forEach((orgId,assetBooks) -> {
            // An org with a single book, or missing from the loaded map, is not treated as
            // multi-book.
            if(assetBooks.size() > 1){
                moreAssetBookOrg.add(orgId);
            }
        });

        // 4、多账簿组织的变动单，变动项目包含资产类别时，需要按照每个账簿补充其他卡片。

        if(!moreAssetBookOrg.isEmpty()){
            for (DynamicObject changeBill : changeBillEntities) {
                Long orgId = changeBill.getDynamicObject("org").getLong("id");
                if (moreAssetBookOrg.contains(orgId)){
                    DynamicObjectCollection changeItems = changeBill.getDynamicObjectCollection("changeitem");
                    // 变动项目不包含资产类别时无需处理
                    if (checkChangeItemContainsAssetCat(changeItems)) {
                        processRealChangeManyBooksToFinEntry(changeBill);
                    }
                }
            }
        }
    }

    /**
     * Compares the number of each selected change item's base data. Only the number assetcat
     * triggers the enrichment.
     */
    private boolean checkChangeItemContainsAssetCat(DynamicObjectCollection changeItems) {
        Set<String> changeItemNumberSet = changeItems.stream().map(v -> v.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());

        return changeItemNumberSet.contains("assetcat");
    }
}
