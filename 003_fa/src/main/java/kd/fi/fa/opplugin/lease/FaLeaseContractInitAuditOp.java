/*
 * Prepares the audit of initial lease contracts by loading the header fields and the pay plan and
 * pay rule entry fields, then registers FaLeaseContractInitAuditValidator to check them.
 */
package kd.fi.fa.opplugin.lease;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fa.common.util.Fa;

public class FaLeaseContractInitAuditOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sysswitchdate");
        fieldKeys.add("planpaydate");
        fieldKeys.add("unpaidrent");
        fieldKeys.add("leaseliabori");
        fieldKeys.add("currency");
        fieldKeys.add("plan_payitem");
        fieldKeys.add("isexempt");
        fieldKeys.add("leaseliab");
        //付款计划和付款规则分录的字段
        fieldKeys.add(Fa.dot(new String[]{"payplanentryentity", "plan_startdate"}));
        fieldKeys.add(Fa.dot(new String[]{"payplanentryentity", "plannumber"}));
        fieldKeys.add(Fa.dot(new String[]{"payruleentryentity", "rule_payitem"}));
        fieldKeys.add(Fa.dot(new String[]{"payruleentryentity", "rule_startdate"}));
        fieldKeys.add(Fa.dot(new String[]{"payruleentryentity", "rule_enddate"}));
        fieldKeys.add(Fa.dot(new String[]{"payruleentryentity", "paypoint"}));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator runs on the bills loaded with the fields listed above.
        e.addValidator(new FaLeaseContractInitAuditValidator());
    }
}
