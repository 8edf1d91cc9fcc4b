/*
 * Template for asset bill operation commands in which doAudit and doUnaudit each reload the bill
 * by its key through init, then run fixed steps that subclasses fill in. Audit may first save the
 * "before" bill status, then updates real card business status and cards. Unaudit always saves the
 * "after" status, restores cards, then reverts real card status. The loaded bill is shared state
 * that updateBillStatus writes back, so init must run first.
 */
package kd.fi.fa.business.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;

public abstract class AbstractFaOpCmd implements IFaOpCmd {

    private static final String[] UPDATE_BILLSTATUS_FIELDS = new String[] { "id", "billstatus" };
    protected Object              pk;
    protected DynamicObject       bill;
    protected Object[]            realCardPKs;
    protected Object[]            finCardPKs;

    public AbstractFaOpCmd(Object pk) {
        this.pk = pk;
    }

    @Override
    public void doAudit() {
        // The bill field is null until this runs. Reloading on every call means the status save
        // works on a freshly read row.
        init();
        if (updateBillStatusBeforeBusy()) {
            // 更新单据状态
            updateBillStatus(getBillStatusCombo().getBefore());
        }

        // 更新真实卡片业务状态
        auditUpdateRealBizStatus();

        // 更新卡片
        updateCard();
    }

    @Override
    public void doUnaudit() {
        // Unaudit reverses audit's order: cards are restored before the real card status is
        // undone.
        init();
        // 更新单据状态
        updateBillStatus(getBillStatusCombo().getAfter());

        // 恢复卡片
        restoreCard();

        // 更新真实卡片业务状态
        unAuditUpdateRealBizStatus();
    }

    private void updateBillStatus(BillStatus billStatus) {
        // Setting id back to pk makes the save target the existing record loaded by init.
        bill.set(UPDATE_BILLSTATUS_FIELDS[0], pk);
        bill.set(UPDATE_BILLSTATUS_FIELDS[1], billStatus);
        SaveServiceHelper.save(new DynamicObject[] { bill });
    }

    /**
     * Subclasses return false to leave the bill status untouched during audit.
     */
    protected boolean updateBillStatusBeforeBusy() {
        return true;
    }

    protected abstract String getEntityName();

    protected abstract BizStatusEnumCombo getBizStatusEnumCombo();

    protected abstract BillStatusCombo getBillStatusCombo();

    protected abstract void auditUpdateRealBizStatus();

    protected abstract void unAuditUpdateRealBizStatus();

    protected void updateCard() {
    }

    protected void restoreCard() {
    }

    protected void init() {
        bill = BusinessDataServiceHelper.loadSingle(pk, MetadataServiceHelper.getDataEntityType(getEntityName()));
    }

    /**
     * Pairs the business status before and after an operation, stored exactly as given.
     */
    public static class BizStatusEnumCombo {
        private BizStatusEnum before;
        private BizStatusEnum after;

        public BizStatusEnumCombo(BizStatusEnum before, BizStatusEnum after) {
            this.before = before;
            this.after = after;
        }

        public BizStatusEnum getBefore() {
            return before;
        }

        public BizStatusEnum getAfter() {
            return after;
        }
    }

    public static class BillStatusCombo {
        private BillStatus before;
        private BillStatus after;

        public BillStatusCombo(BillStatus before, BillStatus after) {
            this.before = before;
            this.after = after;
        }

        public BillStatus getBefore() {
            return before;
        }

        public BillStatus getAfter() {
            return after;
        }
    }

}
