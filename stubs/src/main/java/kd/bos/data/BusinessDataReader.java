/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.data;

/** Reads whole objects of the in-memory store. */
public class BusinessDataReader {
    public static kd.bos.dataentity.entity.DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, boolean loadReferenceData) {
        return kd.bos.orm.ORM.create().load(type.getName(), pks).toArray(new kd.bos.dataentity.entity.DynamicObject[0]);
    }

    /** References are kept whole in the store, so they are loaded already. */
    public static void loadRefence(Object[] dataEntities, kd.bos.dataentity.metadata.IDataEntityType type) {
    }

}
