/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.coderule.service.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.CodeRuleInfo;

/** The numbering rules of each entity; a run registers them. */
public class CodeRuleCache {
    private static final Map<String, List<CodeRuleInfo>> RULES = new ConcurrentHashMap<>();

    public static void register(CodeRuleInfo rule) {
        RULES.computeIfAbsent(rule.getBizObjectId(), k -> new ArrayList<>()).add(rule);
    }

    public static void clear() {
        RULES.clear();
        kd.bos.coderule.service.CodeRuleServiceImp.clearNumbers();
    }

    public static List<CodeRuleInfo> getAllCodeRuleByEntity(String entityNumber) {
        return RULES.getOrDefault(entityNumber, new ArrayList<>());
    }
}
