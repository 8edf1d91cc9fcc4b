/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The properties of a dynamic object type. */
public class DynamicPropertyCollection extends DataEntityPropertyCollection {
}
