/*
 * Holds the fixed set of card fields, written as entity.field, whose change on a change bill
 * affects depreciation.
 */
package kd.fi.fa.business.depreciation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 变更单对折旧的影响
 */
public class ChangeBillStrategy {

    /**
     * 影响折旧的变更字段（变更单字段分录的 field：卡片.字段）
     */
    private static final Set<String> DEPRE_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "fa_card_fin.originalval", "fa_card_fin.preresidualval", "fa_card_fin.preusingamount",
            "fa_card_fin.depremethod", "fa_card_real.usestatus", "fa_card_real.realaccountdate")));

    /**
     * The set is unmodifiable, so callers that add or remove get UnsupportedOperationException.
     */
    public static Set<String> getDepreFieldSet() {
        return DEPRE_FIELDS;
    }
}
