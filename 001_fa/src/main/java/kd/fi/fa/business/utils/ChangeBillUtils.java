/*
 * Decides whether a change-bill field key of the form "entity.field" affects depreciation, or is a
 * preset change item found in the system depreciation items or a fixed set of real-card fields.
 */
package kd.fi.fa.business.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.fi.fa.business.constants.FaChangeItem;

/**
 * 变更单变更字段("卡片实体.字段")的判断。
 */
public class ChangeBillUtils {

    /** 系统预置的实物卡片常规变更字段 */
    private static final Set<String> PRESET_REAL_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "fa_card_real.assetcat", "fa_card_real.usestatus", "fa_card_real.headusedept", "fa_card_real.headuseperson",
            "fa_card_real.storeplace", "fa_card_real.isstoraged", "fa_card_real.realaccountdate")));

    /** 变更字段是否影响折旧 */
    public static boolean canAdjustDepre(String field) {
        return FaChangeBillUtil.canAdjustDepre(field);
    }

    /** 变更字段是否系统预置的变更项（影响折旧的变更项或实物卡片常规字段） */
    public static boolean isPresetField(String field) {
        // Matching is an exact string comparison, so the entity prefix is required:
        // "fa_card_real.usestatus" matches, while "usestatus" alone does not.
        return FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(field) || PRESET_REAL_FIELDS.contains(field);
    }
}
