/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

/** The target bills of a conversion, and the source fields by name. */
public class AfterFieldMappingEventArgs {
    private ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() { return targetExtDataEntitySet; }
    public void setTargetExtDataEntitySet(ExtendedDataEntitySet set) { this.targetExtDataEntitySet = set; }
    public Map<String, DynamicProperty> getFldProperties() { return fldProperties; }
}
