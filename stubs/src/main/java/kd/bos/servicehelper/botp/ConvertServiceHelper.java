/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.PlugInRegistry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Push: makes one target bill per selected source bill. The rule maps fields of the same name
 * (header values and the rows of entries of the same name; not id, billno, billstatus); the classes registered under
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
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            ids.add(row.getPrimaryKeyValue());
        }
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        query.getQFilters().add(new QFilter("id", "in", new ArrayList<>(ids)));
        for (AbstractConvertPlugIn p : plugIns) {
            p.afterBuildQueryParemeter(query);
        }
        DynamicObject[] sources = BusinessDataServiceHelper.load(src, "id", query.getQFilters().toArray(new QFilter[0]));
        List<DynamicObject> sourceRows = new ArrayList<>();
        for (DynamicObject s : sources) {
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
        for (DynamicObject s : sourceRows) {
            DynamicObject t = new DynamicObject(tgtType);
            for (Map.Entry<String, Object> e : s.getValues().entrySet()) {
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
}
