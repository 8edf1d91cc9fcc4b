/*
 * Base for integration-connector target handlers: exec asks the subclass to turn the incoming map
 * into an entity through handle, then saves it. When the map's #OPERATION value is UPDATE, the
 * stored record with the same primary key is deleted and the entity re-saved inside one
 * transaction; any other value saves it directly. setValueWithMap is the shared helper subclasses
 * use to copy map keys onto entity fields and one named entry list onto collection rows.
 */
package kd.fi.fa.mservice.isc.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.TargetDataHandler;

import org.jetbrains.annotations.NotNull;

public abstract class FaTargetDataHandler implements TargetDataHandler {
    private static final String INSERT = "INSERT";
    private static final String SAVE = "SAVE";
    private static final String UPDATE = "UPDATE";

    @Override
    public Response exec(ConnectorContext connectorContext, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {

        // handle runs before the operation is read, so the subclass receives the raw map that
        // still holds the #OPERATION and $action keys.
        DynamicObject dynamicObject = handle(data);
        Object operation = data.get("#OPERATION");
        boolean isUpdate=UPDATE.equals(operation);
        saveEntity(dynamicObject,isUpdate);
        // The response echoes the map's id value as text; a missing id becomes the string null.
        return new Response(String.valueOf(data.get("id")), SaveDataType.SAVE, null);
    }

    public abstract DynamicObject handle(Map<String, Object> data);

    private void  saveEntity(DynamicObject dynamicObject,Boolean isUpdate) {
        // A null entity or one without a type is not saved, yet exec still returns a SAVE
        // response.
        if (dynamicObject != null && dynamicObject.getDynamicObjectType() != null) {
            // 单据主对象更新时，不修改单据的修改时间
            OperateOption option = OperateOption.create();
            option.setVariableValue("updateModifyDate", "false");

            //删除之后做新增
            if(isUpdate){
                try (TXHandle tx = TX.required()) {
                    try {
                        // Delete and save share one transaction, so a failing save also undoes the
                        // delete; the rethrow passes the error on to the connector.
                        DeleteServiceHelper.delete(dynamicObject.getDynamicObjectType(), new Object[]{dynamicObject.getPkValue()});
                        SaveServiceHelper.save(new DynamicObject[] {dynamicObject}, option);
                    } catch (Throwable e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }else{
                SaveServiceHelper.save(new DynamicObject[] {dynamicObject}, option);

            }
        }
    }

    /**
     * The $action and #OPERATION control keys are never copied. The entry key's value must be a
     * list of maps; each map becomes one new row appended to the collection, so existing rows
     * stay. Example: {name: x, assetpolicy_entry: [{a:1},{a:2}]} sets name and adds two rows.
     */
    protected void setValueWithMap(@NotNull DynamicObject dynamicObject, Map<String, Object> data, String entryName) {
        List<String> excludeFields  = new ArrayList<>(2);
        excludeFields.add("$action");
        excludeFields.add("#OPERATION");
        for (Map.Entry<String, Object> mapEntry : data.entrySet()) {
            String key = mapEntry.getKey();
            Object value = mapEntry.getValue();
            if (key.equals(entryName)) {
                // A value that is not an ArrayList fails this cast.
                List<Map<String, Object>> entryentity = (ArrayList)value;
                DynamicObjectCollection entryObj = dynamicObject.getDynamicObjectCollection(key);
                for (Map<String, Object> entryRow:entryentity) {
                    DynamicObject rowObj = entryObj.addNew();
                    for (Map.Entry<String, Object> kv : entryRow.entrySet()) {
                        rowObj.set(kv.getKey(),kv.getValue());
                    }
                }
            }else {
                if(!excludeFields.contains(key)) { //排除非目标字段
                    dynamicObject.set(key, value);
                }
            }
        }
    }

}
