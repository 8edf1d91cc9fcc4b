/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final CodeRuleServiceImp SERVICE = new CodeRuleServiceImp();

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return SERVICE.getCodeRule(entityNumber, dataEntity, orgId);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        return SERVICE.getNumber(codeRule, dataEntity);
    }

    public static boolean recycleBatchNumber(String entityNumber, DynamicObject[] dataEntities, String orgId, String[] numbers) {
        return SERVICE.recycleBatchNumber(entityNumber, dataEntities, orgId, numbers);
    }
}
