/*
 * Blocks operations on physical asset cards that appear on a clearing application whose status is
 * not C. For each bill, the entity name and the operation key decide whether the check applies.
 * Matching cards are looked up in the clearing application entries of their asset unit, which are
 * queried once per unit, and each hit adds an error.
 */
package kd.fi.fa.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 实物卡片验证：卡片在未审核的清理申请单中时不能操作
 */
public class FaRealCheckClearApplyValidator extends AbstractValidator
{
    /**
     * Entity type of the bill being validated; its name selects which operation keys are checked
     * in validate.
     */
    private MainEntityType billEntityType;


    public FaRealCheckClearApplyValidator(MainEntityType billEntityType)
    {
        super();
        this.billEntityType = billEntityType;
    }

    /**
     * Operation keys checked for fa_card_real; other keys on that entity skip the check.
     */
    private static Set<String> realCardOpSet = new HashSet<>();

    static
    {
        realCardOpSet.add("save");
        realCardOpSet.add("unaudit");
        realCardOpSet.add("delete");
    }


    @Override
    public void validate()
    {
        Map<String, DynamicObjectCollection> org2ClearApplyBills = new HashMap<>();


        for (ExtendedDataEntity dataEntity : this.dataEntities)
        {
            String operateName = this.getOperateKey();
            String billEntityName = this.billEntityType.getName();
            // fa_initcard_real is checked only on save, fa_card_real only on the keys in
            // realCardOpSet, and any other entity on every operation.
            if ((!billEntityName.equals("fa_initcard_real") || operateName.equals("save"))
                && (!billEntityName.equals("fa_card_real") || realCardOpSet.contains(operateName)))
            {
                Long realCardid = (Long) dataEntity.getBillPkId();
                DynamicObject dy = dataEntity.getDataEntity();
                String assetUnitidStr = dy.getString("assetunit.id");

                // Query results are cached per asset unit id string. An empty result is cached
                // too, so later bills of the same unit do not query again.
                DynamicObjectCollection clearApplyBills = org2ClearApplyBills.get(assetUnitidStr);

                if (clearApplyBills == null)
                {
                    String selectFields = Fa.dot(new String[] {"clrapplybill_entry", "realcard"});
                    QFilter[] filters = new QFilter[] {new QFilter("assetunit", "=", dy.get("assetunit.id")),
                            new QFilter("billstatus", "!=", BillStatus.C)};
                    // Returns one row per clearing application entry, flattened with the entry's
                    // realcard, from the unit's bills whose status is not C.
                    clearApplyBills = QueryServiceHelper.query("fa_clearapplybill", selectFields, filters);
                    org2ClearApplyBills.put(assetUnitidStr, clearApplyBills);
                }
                if (clearApplyBills != null && clearApplyBills.size() != 0)
                {
                    for (DynamicObject clearApplyBill : clearApplyBills)
                    {
                        // realCardid is unboxed here, so the ids are compared by value; a card
                        // listed on two matching entries gets two errors.
                        if (realCardid == clearApplyBill.getLong("clrapplybill_entry.realcard"))
                        {
                            String errorMsg = ResManager.loadKDString("卡片在清理申请单中，不能操作。", "FaRealCheckClearApplyValidator_0",
                                "fi-fa-opplugin", new Object[0]);
                            this.addMessage(dataEntity, errorMsg, ErrorLevel.Error);
                        }
                    }

                }
            }
        }
    }
}
