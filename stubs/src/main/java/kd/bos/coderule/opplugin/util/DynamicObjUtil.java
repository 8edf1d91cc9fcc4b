/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.coderule.opplugin.util;

import java.util.List;

/** Adds the fields a numbering rule reads to an operation's field keys. */
public class DynamicObjUtil {
    public static void injectFieldFromConditionEntry(List<String> fieldKeys, List<String> conditionEntry) {
        inject(fieldKeys, conditionEntry);
    }

    public static void injectFieldFromCodeRuleEntry(List<String> fieldKeys, List<String> ruleEntry) {
        inject(fieldKeys, ruleEntry);
    }

    private static void inject(List<String> fieldKeys, List<String> fields) {
        if (fields == null) {
            return;
        }
        for (String f : fields) {
            if (!fieldKeys.contains(f)) {
                fieldKeys.add(f);
            }
        }
    }
}
