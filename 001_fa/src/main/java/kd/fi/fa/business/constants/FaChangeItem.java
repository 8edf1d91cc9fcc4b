/*
 * Names the change item entity and holds two read-only lists of item keys. Every key in
 * ENABLE_MODIFY_IS_ADJUST_DEPRE also appears in SYS_INIT_DEPRE_ITEM. SYS_INIT_DEPRE_ITEM also
 * lists depreciated amount, year depreciation, the financial accounting date and three real-card
 * fields. Both are wrapped as unmodifiable, so any add or remove throws
 * UnsupportedOperationException.
 */
package kd.fi.fa.business.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 变更项 (fa_change_item): keys are "topic.number", for example "fa_card_fin.originalval".
 */
public class FaChangeItem {

    /**
     * Entity key of the change items; the keys in the lists below take the topic.number form and
     * are not ids.
     */
    public static final String ENTITY_NAME = "fa_change_item";

    /** 系统预置的影响折旧的变更项 */
    public static final List<String> SYS_INIT_DEPRE_ITEM = Collections.unmodifiableList(Arrays.asList(
            "fa_card_fin.originalval",
            "fa_card_fin.accumdepre",
            "fa_card_fin.preresidualval",
            "fa_card_fin.netresidualvalrate",
            "fa_card_fin.preusingamount",
            "fa_card_fin.depredamount",
            "fa_card_fin.depremethod",
            "fa_card_fin.decval",
            "fa_card_fin.addupyeardepre",
            "fa_card_fin.finaccountdate",
            "fa_card_real.assetcat",
            "fa_card_real.usestatus",
            "fa_card_real.realaccountdate"));

    /** 可以做未来适用（调整折旧）的变更项 */
    public static final Set<String> ENABLE_MODIFY_IS_ADJUST_DEPRE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "fa_card_fin.originalval",
            "fa_card_fin.accumdepre",
            "fa_card_fin.preresidualval",
            "fa_card_fin.netresidualvalrate",
            "fa_card_fin.preusingamount",
            "fa_card_fin.depremethod",
            "fa_card_fin.decval")));
}
