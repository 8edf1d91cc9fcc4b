/*
 * Reverses the audit-time effect of a year depreciation adjustment bill on unaudit. The validator
 * accepts a bill only when the card's current addupyeardepre plus yeardepreadjust equals the
 * bill's bfyeardepre, so the card must still hold the value written on audit.
 * beginOperationTransaction then matches cards to bills by organisation, depreciation use and
 * number. It adds each bill's yeardepreadjust back to the matching card with a batch SQL update.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaRepairAccDepreUnAuditOpPlugin extends AbstractOperationServicePlugIn
{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both the validator and beginOperationTransaction read these fields from the bill.
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("depreuse");
        e.getFieldKeys().add("bizperiod");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("yeardepreadjust");
        e.getFieldKeys().add("finid");
        e.getFieldKeys().add("bfyeardepre");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Bills are grouped by finid, so bills that share a finid are each checked.
                Map<Long, List<ExtendedDataEntity>> map = Arrays.stream(this.getDataEntities())
                        .collect(Collectors.groupingBy(v -> v.getDataEntity().getLong("finid")));
                // Cards are read from storage by finid; a bill whose finid matches no card is
                // never checked and gets no error.
                DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", Fa.comma("id", "addupyeardepre"),
                        new QFilter[]{new QFilter("id", "in", map.keySet())});
                for (DynamicObject finCard : finCards) {
                    BigDecimal realYearDepre = finCard.getBigDecimal("addupyeardepre");
                    for (ExtendedDataEntity dataEntity : map.getOrDefault(finCard.getLong("id"), new ArrayList<>())) {
                        DynamicObject repair = dataEntity.getDataEntity();
                        BigDecimal bfYearDepre = repair.getBigDecimal("bfyeardepre");
                        BigDecimal yearDepreAdjust = repair.getBigDecimal("yeardepreadjust");
                        // Example: bfyeardepre 1200, yeardepreadjust 200 and a card now at 1000
                        // give 1000 + 200 = 1200, which passes. A card changed to 950 since audit
                        // fails.
                        if (bfYearDepre.compareTo(realYearDepre.add(yearDepreAdjust)) != 0) {
                            String depreUseName = repair.getString(Fa.dot("depreuse", "name"));
                            String number = repair.getString("number");
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("折旧用途为：%1$s，资产编码为：%2$s的卡片本年累计折旧发生变化。",
                                    "FaRepairAccDepreUnAuditOpPlugin_0","fi-fa-opplugin"),depreUseName, number));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        Map<String, DynamicObject> map = new HashMap<>(bills.length);
        Set<String> numbers = Arrays.stream(bills).map(v -> v.getString("number")).collect(Collectors.toSet());
        for (DynamicObject bill : bills) {
            // Composite key org-depreuse-number, e.g. 100-2-FA001; a later bill with the same key
            // replaces an earlier one in the map.
            map.put(bill.getLong(Fa.id("org")) + "-" + bill.getLong(Fa.id("depreuse"))
                    + "-" + bill.getString("number"), bill);
        }
        DynamicObjectCollection fincards = QueryServiceHelper.query("fa_card_fin",
                Fa.comma("id", "bizperiod", Fa.dot("bizperiod", "periodyear"),
                        "number", "depreuse", "addupyeardepre", "org"),
                new QFilter[]{new QFilter("number", "in", numbers)});
        List<Object[]> paramList = new ArrayList<>(fincards.size());
        // 同年且卡片期间不早于调整单期间时，把调整额加回本年累计折旧
        for (DynamicObject fincard : fincards) {
            String key = fincard.getLong("org") + "-" + fincard.getLong("depreuse") + "-" + fincard.getString("number");
            DynamicObject bill = map.get(key);
            if(bill != null){
                long bizPeriodId = fincard.getLong("bizperiod");
                int bizYear = fincard.getInt(Fa.dot("bizperiod", "periodyear"));
                int repairYear = bill.getInt(Fa.dot("bizperiod", "periodyear"));
                // Periods are compared by their ids within the same periodyear, the same test the
                // audit step applies, so the card set touched matches audit.
                if (bizYear == repairYear && bizPeriodId >= bill.getLong(Fa.id("bizperiod"))) {
                    BigDecimal addUpYearDepre = fincard.getBigDecimal("addupyeardepre");
                    // Example: addupyeardepre 1000 and yeardepreadjust 200 give 1200, the value
                    // before audit.
                    paramList.add(new Object[]{addUpYearDepre.add(bill.getBigDecimal("yeardepreadjust")), fincard.getLong("id")});
                }
            }
        }
        if (!paramList.isEmpty()) {
            // The write goes straight to t_fa_card_fin on the fa route inside the operation
            // transaction, with one parameter set per collected card. Nothing is run when no card
            // matched.
            DB.executeBatch(DBRoute.of("fa"), "update t_fa_card_fin set faddupyeardepre = ? where fid = ?", paramList);
        }
    }

}
