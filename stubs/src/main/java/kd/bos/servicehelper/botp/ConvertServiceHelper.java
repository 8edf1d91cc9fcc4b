/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Expr;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.PlugInRegistry;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Push: makes one target bill per selected source bill; when rows of an entry are selected (the entry key and row key
 * of ListSelectedRow), only those rows of the entry go on. The rule's field mappings are the lines
 * "convertmap.<source>.<target>.<target field>=<expression>" (plugins.properties): a header field of the target, or
 * "<entry>.<field>" of a target entry, which gets one row per row of the source entry; the expression (Expr) reads
 * the source's header fields by name and the fields of its entry as "<entry>.<field>" (a header field takes the first
 * row's). A rule without lines maps fields of the same name (header values and the rows of entries of the same name;
 * not id, billno, billstatus). Each target gets its link rows (billhead_lk: source table id, bill id and row id; the
 * entry's rows, or the bill itself), which the save operation writes to the tracker. The classes registered under
 * "convert.<source>.<target>" (AbstractConvertPlugIn) then get afterBuildQueryParemeter,
 * afterGetSourceData, afterFieldMapping and afterConvert. The targets are not saved.
 */
public class ConvertServiceHelper {
    private static final Set<String> NOT_MAPPED = Set.of("id", "billno", "billstatus", "multilanguagetext");

    public static ConvertOperationResult push(PushArgs args) {
        String src = args.getSourceEntityNumber();
        String tgt = args.getTargetEntityNumber();
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(src);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(tgt);
        ConvertRuleElement rule = new ConvertRuleElement(args.getRuleId(), src, tgt);
        // the rule maps no attachment panel
        rule.getAttachmentPanelMapPolicy().getItems().add(new kd.bos.entity.botp.AttachmentPanelMapItem());
        OperateOption option = OperateOption.create();
        List<AbstractConvertPlugIn> plugIns = new ArrayList<>();
        for (Object o : PlugInRegistry.create("convert." + src + "." + tgt)) {
            AbstractConvertPlugIn p = (AbstractConvertPlugIn) o;
            p.init(srcType, tgtType, rule, option);
            plugIns.add(p);
        }
        ConvertOperationResult result = new ConvertOperationResult();
        // the selected bills, each with its selected rows of the entry (none: the whole bill)
        Map<Object, Set<Object>> selected = new LinkedHashMap<>();
        String entryKey = null;
        for (ListSelectedRow row : args.getSelectedRows()) {
            Set<Object> rows = selected.computeIfAbsent(ORM.key(row.getPrimaryKeyValue()), k -> new HashSet<>());
            if (row.getEntryEntityKey() != null && row.getEntryPrimaryKeyValue() != null) {
                entryKey = row.getEntryEntityKey();
                rows.add(ORM.key(row.getEntryPrimaryKeyValue()));
            }
        }
        Set<Object> ids = selected.keySet();
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        query.getQFilters().add(new QFilter("id", "in", new ArrayList<>(ids)));
        for (AbstractConvertPlugIn p : plugIns) {
            p.afterBuildQueryParemeter(query);
        }
        DynamicObject[] sources = BusinessDataServiceHelper.load(src, "id", query.getQFilters().toArray(new QFilter[0]));
        List<DynamicObject> sourceRows = new ArrayList<>();
        for (DynamicObject s : sources) {
            Set<Object> rows = selected.get(ORM.key(s.getPkValue()));
            if (entryKey != null && !rows.isEmpty()) {
                s.getDynamicObjectCollection(entryKey).removeIf(r -> !rows.contains(ORM.key(r.getPkValue())));
            }
            sourceRows.add(s);
        }
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (IDataEntityProperty p : srcType.getProperties()) {
            if (p instanceof DynamicProperty) {
                fldProperties.put(p.getName(), (DynamicProperty) p);
            }
        }
        AfterGetSourceDataEventArgs got = new AfterGetSourceDataEventArgs(sourceRows, fldProperties);
        for (AbstractConvertPlugIn p : plugIns) {
            p.afterGetSourceData(got);
        }
        List<ExtendedDataEntity> targets = new ArrayList<>();
        String prefix = "convertmap." + src + "." + tgt + ".";
        List<String> lines = PlugInRegistry.getKeys(prefix);
        List<String> names = new ArrayList<>();
        for (String line : lines) {
            Expr.parse(PlugInRegistry.getClassNames(line).get(0), null, names);
        }
        for (DynamicObject s : sourceRows) {
            DynamicObject t = new DynamicObject(tgtType);
            // the source entry: the one selected by row, else the one the rule reads
            String entry = entryKey;
            for (String n : names) {
                if (entry == null && n.contains(".") && s.get(n.substring(0, n.indexOf('.'))) instanceof DynamicObjectCollection) {
                    entry = n.substring(0, n.indexOf('.'));
                }
            }
            List<DynamicObject> rows = entry == null ? new ArrayList<>() : s.getDynamicObjectCollection(entry);
            for (String line : lines) {
                String field = line.substring(prefix.length());
                String expr = PlugInRegistry.getClassNames(line).get(0);
                int dot = field.indexOf('.');
                if (dot < 0) {
                    t.set(field, value(expr, s, entry, rows.isEmpty() ? null : rows.get(0)));
                    continue;
                }
                DynamicObjectCollection tRows = t.getDynamicObjectCollection(field.substring(0, dot));
                for (int i = 0; i < rows.size(); i++) {
                    (i < tRows.size() ? tRows.get(i) : tRows.addNew()).set(field.substring(dot + 1), value(expr, s, entry, rows.get(i)));
                }
            }
            for (Map.Entry<String, Object> e : s.getValues().entrySet()) {
                if (!lines.isEmpty() || "billhead_lk".equals(e.getKey())) {
                    continue; // a rule with lines maps only those; the source's own links are not copied
                }
                if (!NOT_MAPPED.contains(e.getKey()) && !(e.getValue() instanceof DynamicObjectCollection)) {
                    t.set(e.getKey(), e.getValue());
                } else if (e.getValue() instanceof DynamicObjectCollection) {
                    // entry rows go to the target's entry of the same name, fields of the same name
                    for (DynamicObject srcRow : (DynamicObjectCollection) e.getValue()) {
                        DynamicObject tRow = t.getDynamicObjectCollection(e.getKey()).addNew();
                        for (Map.Entry<String, Object> f : srcRow.getValues().entrySet()) {
                            if (!"id".equals(f.getKey()) && !(f.getValue() instanceof DynamicObjectCollection)) {
                                tRow.set(f.getKey(), f.getValue());
                            }
                        }
                    }
                }
            }
            // link rows: the source rows of the entry, or the bill itself
            boolean byRow = entry != null && !rows.isEmpty();
            for (DynamicObject r : byRow ? rows : List.of(s)) {
                DynamicObject lk = t.getDynamicObjectCollection("billhead_lk").addNew();
                lk.set("billhead_lk_stableid", TableDefine.of(src, byRow ? entry : src).getTableId());
                lk.set("billhead_lk_sbillid", s.getPkValue());
                lk.set("billhead_lk_sid", r.getPkValue());
            }
            t.set("billstatus", "A");
            ExtendedDataEntity ext = new ExtendedDataEntity(t, targets.size(), 0);
            ext.setExtValue("ConvertSource", new ArrayList<>(List.of(s)));
            targets.add(ext);
            result.getBillReports().add(new SourceBillReport(s.getPkValue(), true, null));
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(tgt, targets);
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(set, fldProperties);
        for (AbstractConvertPlugIn p : plugIns) {
            p.afterFieldMapping(mapped);
        }
        AfterConvertEventArgs converted = new AfterConvertEventArgs(mapped.getTargetExtDataEntitySet(), fldProperties);
        for (AbstractConvertPlugIn p : plugIns) {
            p.afterConvert(converted);
        }
        for (ExtendedDataEntity e : converted.getTargetExtDataEntitySet().FindByEntityKey(tgt)) {
            result.getTargets().add(e.getDataEntity());
        }
        if (sourceRows.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("no source bill");
        }
        return result;
    }

    /** The expression's value: header fields by name, the entry's fields ("<entry>.<field>") of the row. */
    private static Object value(String expr, DynamicObject bill, String entry, DynamicObject row) {
        return Expr.eval(expr, n -> entry != null && n.startsWith(entry + ".")
                ? (row == null ? null : row.get(n.substring(entry.length() + 1))) : bill.get(n));
    }
}
