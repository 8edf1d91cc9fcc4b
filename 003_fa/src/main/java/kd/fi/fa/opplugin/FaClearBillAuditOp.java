/*
 * Audit operation plugin for the clearance bill. It adds the head and detail fields its validators
 * read to the loaded data package. It registers two validators: an inline check of the booking
 * date and depreciation voucher state, and the snapshot comparison in
 * FaClearBillAuditCompFieldValidator. In the transaction it hands the bills to FaOpUtils.doOp
 * under the "fa_clearbill" entity unless tax depreciation applies.
 */
package kd.fi.fa.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.clear.FaClearBillOpUtils;
import kd.fi.fa.utils.FaOpUtils;

public class FaClearBillAuditOp extends AbstractBizCtrOperationServicePlugIn {

    /**
     * 返回需要处理的数据包PropertySets。子类可重写此方法以优化传入的字段集合
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Calls super first so the parent's field keys stay; the keys added here mix head fields
        // and detail_entry fields.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("detail_entry");
        fieldKeys.add("fincard");
        fieldKeys.add("depreuse");
        fieldKeys.add("realcard");
        fieldKeys.add("cleardate");
        fieldKeys.add("clearqty");
        fieldKeys.add("isclearall");
        fieldKeys.add("clearperiod");
        fieldKeys.add("detail_entry.assetqty");
        fieldKeys.add("detail_entry.clearqty");
        fieldKeys.add("detail_entry.assetvalue");
        fieldKeys.add("detail_entry.decval");
        fieldKeys.add("detail_entry.preresidualval");
        fieldKeys.add("detail_entry.netamount");
        fieldKeys.add("detail_entry.compfieldsv");
        fieldKeys.add("detail_entry.realcardmasterid");
        fieldKeys.add("org");
        fieldKeys.add(Fa.dot("detail_entry","realcard"));
        fieldKeys.add("changemode");
        // 本位币
        fieldKeys.add("basecurrency");
        fieldKeys.add("addupdepre");
        fieldKeys.add("clearsource");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Per bill, the voucher check runs only when the booking date check passed, so a bill gets
        // at most one of the two messages.
        e.addValidator(new  AbstractValidator() {
            @Override
            public  void validate(){
                // 跳过税务折旧
                Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
                if (isTaxDepre) {
                    return;
                }

                // 缓存 orgId => 凭证汇总校验结果
                Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
                // 缓存 orgId_PeriodId => 期间内有凭证的提示信息
                Map<String, String> orgIdAndPeriodId2SumHasVouMsg = new HashMap<>(dataEntities.length);

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // 检查记账日期是否在账簿当前期间
                    String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org", "cleardate");
                    // A non-empty result names the books whose current period does not contain
                    // cleardate, and they follow the caption in one error.
                    if (!bookNames.isEmpty()) {
                        String msgCaption = ResManager.loadKDString("记账日期不在账簿当前期间", "FaClearBillAuditOp_0",
                                "fi-fa-opplugin", new Object[0]);
                        addErrorMessage(dataEntity, String.format("%s:%s", msgCaption, bookNames));

                    } else {
                        String msg = FaClearBillOpUtils.checkDepreSumVouncher(orgId2SumMutilVou, dataEntity.getDataEntity(),
                                orgIdAndPeriodId2SumHasVouMsg);
                        // A null result means no voucher issue; otherwise the text is added
                        // through addMessage, not as an error.
                        if (msg != null) {
                            addMessage(dataEntity, msg);
                        }
                    }
                }

            }
        });

        // Registered after the inline validator; both run on the same bills.
        e.addValidator(new FaClearBillAuditCompFieldValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 站在税务折旧, 该规则作废
        if (isTaxDepre) {
            return;
        }

        super.beginOperationTransaction(e);

        // Runs after the parent's transaction step, with the clearance bill entity name.
        FaOpUtils.doOp(e,"fa_clearbill");
    }

}
