/*
 * Holds, per card entity, a fixed set of field names excluded from bill field mapping, built once
 * in the static initializer. Only "fa_card_real" and "fa_card_fin" have sets. getBlacklist hands
 * out a copy of one entity's set, while getBillMappingBlacklistMap exposes the shared map itself.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.util.CollectionUtils;

public class BillFieldMappingBlackListUtils {
    /**
     * Filled only by the static block and never reassigned, but not wrapped as unmodifiable.
     * Anything changed through getBillMappingBlacklistMap is therefore seen by every later
     * getBlacklist call.
     */
    private static Map<String, Set<String>> billMappingBlacklistMap;

    static {
        billMappingBlacklistMap = new HashMap<>(4);
        // Capacity 64 with the default 0.75 load factor allows 48 entries before a resize; this
        // set gets 34 names.
        Set<String> blacklist4Real = new HashSet<>(64);
        blacklist4Real.add("billstatus");
        blacklist4Real.add("creator");
        blacklist4Real.add("createtime");
        blacklist4Real.add("modifytime");
        blacklist4Real.add("modifier");
        blacklist4Real.add("auditdate");
        blacklist4Real.add("auditor");
        blacklist4Real.add("price");
        blacklist4Real.add("justrealcard");
        blacklist4Real.add("bizstatus");
        blacklist4Real.add("usedate");
        blacklist4Real.add("sourceentrysplitseq");
        blacklist4Real.add("barcoderule");
        blacklist4Real.add("numberrule");
        blacklist4Real.add("billnocoderule");
        blacklist4Real.add("isbak");
        blacklist4Real.add("sourceentryid");
        blacklist4Real.add("masterid");
        blacklist4Real.add("isimport");
        blacklist4Real.add("srcbillid");
        blacklist4Real.add("numberrecovery");
        blacklist4Real.add("barcoderecovery");
        blacklist4Real.add("billnorecovery");
        blacklist4Real.add("mergedcard");
        blacklist4Real.add("originaldata");
        blacklist4Real.add("isexischangednumber");
        blacklist4Real.add("isexischangedbillo");
        blacklist4Real.add("isexischangedbar");
        blacklist4Real.add("srcbillnumber");
        blacklist4Real.add("initialcard");
        blacklist4Real.add("radiogroupfield");
        blacklist4Real.add("barcoderuleexist");
        blacklist4Real.add("numberruleexist");
        blacklist4Real.add("billnocoderuleexist");

        // This set gets 46 names, still under the 48-entry resize point. Names such as billstatus,
        // creator and modifytime appear in both sets, because each entity's list stands on its
        // own.
        Set<String> blacklist4Fin = new HashSet<>(64);
        blacklist4Fin.add("billno");
        blacklist4Fin.add("number");
        blacklist4Fin.add("billstatus");
        blacklist4Fin.add("realcard");
        blacklist4Fin.add("clearperiod");
        blacklist4Fin.add("org");
        blacklist4Fin.add("endperiod");
        blacklist4Fin.add("depredept");
        blacklist4Fin.add("addidepreamount");
        blacklist4Fin.add("monthdeprerate");
        blacklist4Fin.add("modifytime");
        blacklist4Fin.add("modifier");
        blacklist4Fin.add("hasvoucher");
        blacklist4Fin.add("isdynamic");
        blacklist4Fin.add("auditdate");
        blacklist4Fin.add("auditor");
        blacklist4Fin.add("creator");
        blacklist4Fin.add("createtime");
        blacklist4Fin.add("period");
        blacklist4Fin.add("curmonthdepre");
        blacklist4Fin.add("assetcat");
        blacklist4Fin.add("realcardmasterid");
        blacklist4Fin.add("monthdepre");
        blacklist4Fin.add("assetbook");
        blacklist4Fin.add("isneeddepre");
        blacklist4Fin.add("bizperiod");
        blacklist4Fin.add("yearorigvalchg");
        blacklist4Fin.add("init_originalval");
        blacklist4Fin.add("isimport");
        blacklist4Fin.add("lastdepreamount");
        blacklist4Fin.add("lastdepreperiod");
        blacklist4Fin.add("lastdeprerate");
        blacklist4Fin.add("monthaccumdeprechg");
        blacklist4Fin.add("monthdeprechg");
        blacklist4Fin.add("monthworkload");
        blacklist4Fin.add("showcurrency");
        blacklist4Fin.add("vounchernumber");
        blacklist4Fin.add("originaldata");
        blacklist4Fin.add("restartaddeddepre");
        blacklist4Fin.add("restartdepreamount");
        blacklist4Fin.add("sourcetype");
        blacklist4Fin.add("leasedebtorigin");
        blacklist4Fin.add("leasedebtpresent");
        blacklist4Fin.add("noconfirmfincost");
        blacklist4Fin.add("basecurrency");
        blacklist4Fin.add("depreuse");

        // Keys are entity names, exactly as callers pass them to getBlacklist.
        billMappingBlacklistMap.put("fa_card_real", blacklist4Real);
        billMappingBlacklistMap.put("fa_card_fin", blacklist4Fin);
    }

    /**
     * Always returns a new mutable set, never null, so callers may add or remove names without
     * touching the shared list.
     */
    public static Set<String> getBlacklist(String entityName) {
        Set<String > blacklist = new HashSet<>();
        Set<String> entityBlacklist = billMappingBlacklistMap.get(entityName);
        if(CollectionUtils.isNotEmpty(entityBlacklist)){
           blacklist.addAll(billMappingBlacklistMap.get(entityName));
        }
        return blacklist;
    }

    /**
     * Callers get the very map held in the static field, whose inner sets are the same instances
     * that getBlacklist copies from.
     */
    public static Map<String, Set<String>> getBillMappingBlacklistMap() {
        return billMappingBlacklistMap;
    }
}
