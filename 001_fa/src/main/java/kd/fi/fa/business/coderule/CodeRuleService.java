/*
 * Declares per-object code-rule operations: checking for a rule, generating or previewing a
 * number, reading rule details and recycling a bill number; getInstance returns
 * CodeRuleServiceImpl.
 */
package kd.fi.fa.business.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

public interface CodeRuleService {
    /**
     * The implementation resolves the rule inside its constructor, so dymObj must be non-null;
     * orgID selects the organization for the lookup.
     */
    @SdkDeprecated
    static CodeRuleService getInstance(DynamicObject dymObj, String orgID) {
        return new CodeRuleServiceImpl(dymObj, orgID);
    }

    boolean isExistRule();

    boolean isAddView();

    String getNumber();

    String readNumber();

    String getCodeRuleDesc();

    DynamicObject getDymObj();

    CodeRuleInfo getCodeRuleInfo();

    void recycleNumber(String entityId, DynamicObject dataInfo, String orgId, String billNo);
}
