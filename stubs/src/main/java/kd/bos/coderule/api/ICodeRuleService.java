/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId);

    String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity);

    String readNumber(CodeRuleInfo codeRule, DynamicObject dataEntity);

    boolean recycleNumber(String entityNumber, DynamicObject dataEntity, String orgId, String number);
}
