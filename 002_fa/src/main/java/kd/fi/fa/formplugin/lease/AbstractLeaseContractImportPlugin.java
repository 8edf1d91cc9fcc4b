/*
 * Completes each imported lease contract row and then validates it. It first reads the org's
 * fa_lease_init record to set the currency and, for the initial contract entity, the system switch
 * date. It then runs a fixed series of LeaseContractCal steps, each on a new DataModelWrapper
 * around the same model, so each step sees the values written by the steps before it. Next come
 * the subclass hooks, and last comes validate(). Any message from validate is merged into the
 * cancel list under key 0, and the row is cancelled.
 */
package kd.fi.fa.formplugin.lease;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.calc.DataModelWrapper;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.lease.LeaseContractCal;
import kd.fi.fa.common.util.Fa;

/**
 * 通用-租赁合同-导入基类
 *
 */
public abstract class AbstractLeaseContractImportPlugin extends AbstractBillPlugIn {

    protected static final Log logger = LogFactory.getLog(AbstractLeaseContractImportPlugin.class);

    /**
     * Common fields come before the hooks, and validate comes last, so hooks and validation can
     * read derived values. A cancel raised while filling does not stop the later steps, and
     * validation still adds its messages.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {

        fillCommonFields(e);
        fillCustomFields();
        fillSysSwitchDate(e);
        fillAccountDate(e);

        List<String> errorInfo = validate();
        if (!errorInfo.isEmpty()) {
            // rowNum is used only in the log line and is 0 when the source row does not carry it.
            int rowNum = (int) e.getSourceData().getOrDefault("rowNum", 0);
            Map<Integer, List<String>> cancelMessages = e.getCancelMessages();
            // Setup errors from setCurrencyAndSysSwitchDate are already stored under key 0, so
            // validation errors are appended to keep them. If no list exists yet, the validate()
            // list itself is used.
            List<String> msgList = cancelMessages.get(0);
            if (msgList == null) {
                msgList = errorInfo;
            } else {
                msgList.addAll(errorInfo);
            }
            e.setCancelMessages(0, 0, msgList);
            e.setCancel(true);
            logger.info(String.format("lease contract import error: rowNum -> %s, msg -> %s", rowNum, msgList));
        }
    }

    /**
     * All steps write to the same model in this order, so a later step reads what an earlier one
     * set.
     */
    private void fillCommonFields(ImportDataEventArgs e) {
        // 核算组织
        setCurrencyAndSysSwitchDate(e);
        // 租赁期不含免租期
        setLeaseMonths();
        // 租赁期免租期
        setFreeLeaseMonths();
        // 默认初始化确认日期
        setInitConfirmDate();
        // 租赁-开始日期
        setLeaseTermStartDate();
        // 是否豁免
        setIsExempt(e);
        setTransitionPlan();
        setDepreMonths();
        // 折现利率
        Object discountRateObj = e.getSourceData().get("discountrate");
        // A discount rate given in the import row is kept. It is derived only when the cell is
        // missing or blank, and the daily rate step runs after in both cases.
        if (discountRateObj == null || StringUtils.isBlank(discountRateObj.toString())) {
            setDiscountRate();
        }
        // 日折现利率
        setDailyDiscountRate();
    }

    /**
     * Empty by default. Runs after the common fields and before validate().
     */
    protected void fillCustomFields() {

    }

    /**
     * Empty by default. Runs after fillCustomFields and before fillAccountDate.
     */
    protected void fillSysSwitchDate(ImportDataEventArgs e) {

    }

    /**
     * Empty by default. This is the last fill step before validate().
     */
    protected void fillAccountDate(ImportDataEventArgs e) {

    }

    /**
     * Returns the current row's error messages. The result must not be null, because isEmpty() is
     * called on it. An empty list accepts the row, and any entry cancels it.
     */
    protected abstract List<String> validate();

    /**
     * Needs org already on the model, and cancels with an empty-org message otherwise. When the
     * org has a lease init record, the currency is always set to its base currency. The switch
     * date and status checks apply only to fa_lease_contract_init.
     */
    private void setCurrencyAndSysSwitchDate(ImportDataEventArgs e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            QFilter[] filters = {new QFilter("org", "=", org.getPkValue())};
            DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init",
                Fa.comma("basecurrency", "systemswitchday", "status"), filters);
            if (leaseInit == null) {
                e.addCancelMessage(0, 0,
                    ResManager.loadKDString("租赁初始化未设置，不允许新增合同。", "AbstractLeaseContractImportPlugin_0", "fi-fa-formplugin"));
                e.setCancel(true);
            } else {
                long baseCurrencyId = leaseInit.getLong("basecurrency");
                this.getModel().setValue("currency", baseCurrencyId);
                String status = leaseInit.getString("status");
                String entityName = this.getModel().getDataEntityType().getName();
                if ("fa_lease_contract_init".equals(entityName)) {
                    Date sysSwitchDate = leaseInit.getDate("systemswitchday");
                    if (sysSwitchDate == null) {
                        e.addCancelMessage(0, 0, ResManager
                            .loadKDString("系统切换日未维护，请先维护租赁初始化中数据。", "AbstractLeaseContractImportPlugin_1", "fi-fa-formplugin"));
                        e.setCancel(true);
                    }
                    // This runs even after a missing switch date has cancelled the row, so
                    // sysswitchdate may be set to null.
                    this.getModel().setValue("sysswitchdate", sysSwitchDate);
                    // Status "C" is reported as "lease initialisation already enabled", and it
                    // blocks importing initial contracts.
                    if ("C".equals(status)) {
                        e.addCancelMessage(0, 0,
                            ResManager.loadKDString("租赁初始化已启用，不能新增初始化租赁合同。", "AbstractLeaseContractImportPlugin_2", "fi-fa-formplugin"));
                        e.setCancel(true);
                    }
                }
            }
        } else {
            e.addCancelMessage(0, 0, ResManager.loadKDString("核算组织为空。", "AbstractLeaseContractImportPlugin_3", "fi-fa-formplugin"));
            e.setCancel(true);
        }
    }

    private void setLeaseMonths() {
        LeaseContractCal.setLeaseMonths(buildObjWrapper());
    }

    private void setFreeLeaseMonths() {
        LeaseContractCal.setFreeLeaseMonths(buildObjWrapper());
    }

    private void setInitConfirmDate() {
        LeaseContractCal.setInitConfirmDate(buildObjWrapper());
    }

    private void setLeaseTermStartDate() {
        LeaseContractCal.setLeaseTermStartDate(buildObjWrapper());
    }

    /**
     * Can be overridden by subclasses. The base version ignores e.
     */
    protected void setIsExempt(ImportDataEventArgs e) {
        LeaseContractCal.setIsExempt(buildObjWrapper());
    }

    private void setTransitionPlan() {
        LeaseContractCal.setTransitionPlan(buildObjWrapper());
    }

    private void setDepreMonths() {
        LeaseContractCal.setDepreMonths(buildObjWrapper());
    }

    private void setDiscountRate() {
        LeaseContractCal.setDiscountRate(buildObjWrapper());
    }

    private void setDailyDiscountRate() {
        LeaseContractCal.setDailyDiscountRate(buildObjWrapper());
    }

    /**
     * Every setter calls this again, so a subclass override changes the wrapper used by all
     * derivation steps.
     */
    protected IObjWrapper buildObjWrapper() {
        return new DataModelWrapper(getModel());
    }

}
