/*
 * Controls the rent-exemption modification button on an interest detail form and opens the
 * modification bill from it. After data binding, the button is shown or hidden from the lease
 * contract's exemption flag and business status. Clicking it gathers the interest detail id,
 * contract id, amortization period and matching entry ids, then opens the modification bill as a
 * modal. When that modal closes, the form refreshes.
 */
package kd.fi.fa.formplugin.lease;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.InterestDetailSourceType;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.common.util.Fa;

public class InterestDetailFormPlugin extends AbstractFormPlugin {

    /**
     * Toolbar item key used by both the visibility check and the click handler, so a rename must
     * update both places.
     */
    public static final String BAR_MODIFY_RENT = "bar_modify_rent";
    /**
     * Action id that links the modal's close callback back to closedCallBack; it must match in
     * both places.
     */
    private static final String CLOSE_CALLBACK_KEY_MODIFY_EXEMPT_RENT = "modifyExemptRent";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens on the "tbmain" toolbar, but itemClick only reacts to BAR_MODIFY_RENT.
        this.addItemClickListeners(new String[]{"tbmain"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so that the leasecontract field already holds data when visibility is
        // worked out.
        this.setBarModifyVisible();
    }

    /**
     * 设置“修改租金减免”按钮的可见性
     */
    private void setBarModifyVisible() {

        // 租赁合同的“是否免租”和“业务状态”
        DynamicObject leasContract = (DynamicObject) this.getModel().getValue("leasecontract");
        // Requires leasecontract to be set, because getLong is called on it directly.
        QFilter filter = new QFilter("id", "=", leasContract.getLong("id"));
        DynamicObject contractInfo = QueryServiceHelper.queryOne("fa_lease_contract",
                Fa.comma(new String[]{"isexempt", "bizstatus"}),
                new QFilter[]{filter});
        // If no contract row is found, the button is hidden instead of raising an error.
        if (contractInfo == null) {
            this.getView().setVisible(false, new String[]{BAR_MODIFY_RENT});
            return;
        }
        boolean isExempt = contractInfo.getBoolean("isexempt");
        String bizStatus = contractInfo.getString("bizstatus");
        // Both conditions must hold: for example, isexempt true with a status other than B still
        // hides the button.
        this.getView().setVisible(isExempt && LeaseContractBizStatus.B.name().equals(bizStatus), new String[]{BAR_MODIFY_RENT});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BAR_MODIFY_RENT.equals(evt.getItemKey())) {
            this.showExemptRecordForm();
        }
    }

    /**
     * Builds the modal edit parameters for the rent-exemption modification bill; the period lookup
     * can throw, in which case nothing is opened.
     */
    private void showExemptRecordForm() {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("fa_leaseliabpay_mdy");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_KEY_MODIFY_EXEMPT_RENT));
        // 设置参数
        Object interestDetailId = this.getModel().getValue("id");
        showParameter.setCustomParam("interestDetailId", interestDetailId);
        // 租赁合同
        DynamicObject leasContract = (DynamicObject) this.getModel().getValue("leasecontract");
        long contractId = leasContract.getLong("id");
        // 摊销期间
        Long periodId = this.getPeriodFromLeaseTermRecords(contractId);
        showParameter.setCustomParam("amortizationPeriodId", periodId);
        // 租赁合同
        showParameter.setCustomParam("leaseContractId", contractId);
        // 最新数据的利息明细分录ID集合
        DynamicObjectCollection detailEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("detailentry");
        // Holds ids of entries in the looked-up period that are flagged latestdata and have source
        // type A or B; a row of type A in another period is left out.
        Set<Long> latestDataInterestDetailEntryIds = new HashSet<>(detailEntry.size());
        for (DynamicObject entryRow : detailEntry) {
            DynamicObject period = entryRow.getDynamicObject("amortizationperiod");
            boolean latestData = entryRow.getBoolean("latestdata");
            String sourceType = entryRow.getString("sourcetype");
            boolean sourceTypeFlag = InterestDetailSourceType.A.name().equals(sourceType)
                    || InterestDetailSourceType.B.name().equals(sourceType);
            // The primitive long from getLong is boxed to Long, so equals compares values against
            // periodId.
            if (periodId.equals(period.getLong("id")) && latestData && sourceTypeFlag) {
                latestDataInterestDetailEntryIds.add(entryRow.getLong("id"));
            }
        }
        // The id set is passed as a Base64 string, so the opened form has to deserialize it the
        // same way.
        showParameter.setCustomParam("latestDataInterestDetailEntryIds", SerializationUtils.serializeToBase64(latestDataInterestDetailEntryIds));
        showParameter.setStatus(OperationStatus.EDIT);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("800");
        styleCss.setHeight("500");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setHasRight(true);

        // 根据利息明细，查找租赁负债租金减免修改记录是否存在；
        DynamicObject exemptRecords = QueryServiceHelper.queryOne("fa_leaseliabpay_mdy","id",
                new QFilter[]{new QFilter("interestdetailid","=",interestDetailId)});
        // When a modification record already exists for this interest detail, it is opened by its
        // primary key; otherwise the bill opens without a pk.
        if(exemptRecords!=null){
            long exemptRecordsId = exemptRecords.getLong("id");
            showParameter.setPkId(exemptRecordsId);
            showParameter.setCustomParam("id", exemptRecordsId);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 从租赁期限记录中获取未撤销终止记录的摊销期间
     *
     * @param contractId 租赁合同id
     * @return 期间id
     */
    private Long getPeriodFromLeaseTermRecords(Long contractId) {
        // Restricts the lookup to this contract's term records whose undotermination flag is
        // false.
        QFilter[] filters = new QFilter[]{
                new QFilter("leasecontract", "=", contractId),
                new QFilter("undotermination", "=", Boolean.FALSE)
        };
        String selectFields = Fa.comma(new String[]{"amortizationperiod"});
        DynamicObject leaseTermRecords = QueryServiceHelper.queryOne("fa_lease_term_records", selectFields, filters);
        if (leaseTermRecords == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到合同对应的终止记录，合同id为%s。",
                    "InterestDetailFormPlugin_0", "fi-fa-formplugin", new Object[0]), contractId));
        }
        return leaseTermRecords.getLong("amortizationperiod");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (CLOSE_CALLBACK_KEY_MODIFY_EXEMPT_RENT.equals(actionId)) {
            // Reloads the form so that changes saved in the modal appear in the detail entries.
            this.getView().invokeOperation("refresh");
        }
    }
}
