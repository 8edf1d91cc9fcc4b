/*
 * Guards deletion of depreciation adjustment bills and updates their cards' business status. The
 * validator rejects a bill when the asset book found by its org and depreuse has a current period
 * different from the bill's period. Inside the operation transaction, FaModiRealStatsUtils gets
 * each bill's entry cards along with READY and DEPREADJUST. onPreparePropertys loads the fields
 * that both steps read.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;

public class DepreAdjustBillDeletePlugin extends AbstractBusyRecordServicePlugin {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The super call keeps the validators registered by the base busy-record plugin.
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dobj = dataEntity.getDataEntity();
                    DynamicObject depreuse = dobj.getDynamicObject("depreuse");
                    // Bills without a depreuse skip the period check entirely.
                    if(depreuse != null){
                        QFilter[] filters = new QFilter[]{
                                new QFilter("org","=", dobj.get("org_id")),
                                new QFilter("depreuse","=", depreuse.getPkValue())
                        };
                        // Only curperiod is loaded from the asset book, since that is the only
                        // value compared.
                        DynamicObject assetBook = BusinessDataServiceHelper.loadSingle("fa_assetbook", "curperiod", filters);
                        // 当前期间不一致，不能删除
                        if(assetBook.getLong("curperiod.id") != dobj.getLong("period.id")){
                            // Raised when the book's current period id differs from the bill's
                            // period id, so only bills of the current period can be deleted.
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("不允许删除非当期的调整单",
                                    "DepreAdjustBillDeletePlugin_0", "fi-fa-opplugin"));
                        }
                    }
                }

            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        // The base class's transaction work runs before the card status update.
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // The status update works from the entry rows in "entryentity" and their "realcard"
            // field, which onPreparePropertys must load.
            FaModiRealStatsUtils.update_oneBill_bizStatus(bill,"entryentity","realcard",
                    BizStatusEnum.READY,BizStatusEnum.DEPREADJUST);
        }

    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys make sure the deleted bills carry depreuse, period, org and the entry cards,
        // which the validator and the status update read.
        e.getFieldKeys().add("depreuse");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("realcard");
        e.getFieldKeys().add("entryentity.realcard");
    }
}
