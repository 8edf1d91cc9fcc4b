/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.coderule.service;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;

/** Numbers from the registered rules: prefix plus serial; recycled numbers are handed out first. */
public class CodeRuleServiceImp implements ICodeRuleService {
    /**
     * Serials and recycled numbers live only in these static maps, so each run starts them from
     * nothing; the platform's numbering service instead keeps them in its database, so they carry
     * on across restarts.
     */
    private static final Map<String, AtomicLong> SERIALS = new ConcurrentHashMap<>();
    private static final Map<String, Deque<String>> RECYCLED = new ConcurrentHashMap<>();

    /** Forgets the serials and the recycled numbers (with the rules, see CodeRuleCache.clear). */
    public static void clearNumbers() {
        SERIALS.clear();
        RECYCLED.clear();
    }

    @Override
    public CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        for (CodeRuleInfo rule : CodeRuleCache.getAllCodeRuleByEntity(entityNumber)) {
            if (rule.getOrgId() == null || rule.getOrgId().equals(orgId)) {
                return rule;
            }
        }
        return null;
    }

    @Override
    public String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        Deque<String> recycled = RECYCLED.get(codeRule.getBizObjectId());
        synchronized (CodeRuleServiceImp.class) {
            if (recycled != null && !recycled.isEmpty()) {
                return recycled.pollFirst();
            }
            return format(codeRule, serial(codeRule).incrementAndGet());
        }
    }

    @Override
    public String readNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        Deque<String> recycled = RECYCLED.get(codeRule.getBizObjectId());
        synchronized (CodeRuleServiceImp.class) {
            if (recycled != null && !recycled.isEmpty()) {
                return recycled.peekFirst();
            }
            return format(codeRule, serial(codeRule).get() + 1);
        }
    }

    @Override
    public boolean recycleNumber(String entityNumber, DynamicObject dataEntity, String orgId, String number) {
        if (number == null || number.isEmpty()) {
            return false;
        }
        synchronized (CodeRuleServiceImp.class) {
            RECYCLED.computeIfAbsent(entityNumber, k -> new ArrayDeque<>()).addLast(number);
        }
        return true;
    }

    public boolean recycleBatchNumber(String entityNumber, DynamicObject[] dataEntities, String orgId, String[] numbers) {
        boolean any = false;
        for (int i = 0; i < numbers.length; i++) {
            any |= recycleNumber(entityNumber, dataEntities == null || i >= dataEntities.length ? null : dataEntities[i], orgId, numbers[i]);
        }
        return any;
    }

    /** The serial of the rule (of its entity when the rule has no id). */
    private static AtomicLong serial(CodeRuleInfo rule) {
        return SERIALS.computeIfAbsent(rule.getId() != null ? rule.getId() : rule.getBizObjectId(), k -> new AtomicLong());
    }

    private static String format(CodeRuleInfo rule, long serial) {
        String s = Long.toString(serial);
        StringBuilder sb = new StringBuilder(rule.getPrefix());
        for (int i = s.length(); i < rule.getSerialLength(); i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }
}
