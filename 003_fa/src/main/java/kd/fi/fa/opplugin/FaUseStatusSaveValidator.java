/*
 * Validates every use-status record being saved, building one message per record. It requires a
 * number and a name, and rejects changes to number, name or isdepre on a stored record that other
 * data already references. It also rejects a record whose parent is still a leaf and is
 * referenced. Messages are gathered in one buffer per record and reported as a single error for
 * that record.
 */
package kd.fi.fa.opplugin;

import java.util.Iterator;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * 使用状态保存操作校验器
 */
public class FaUseStatusSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // A fresh buffer per entity keeps one record's messages out of another's error.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            StringBuilder error = new StringBuilder(3);
            if (StringUtils.isBlank(dataEntity.getValue("number"))) {
                error.append(ResManager.loadKDString("请填写编码。", "FaUseStatusSaveValidator_0", "fi-fa-opplugin", new Object[0]));
            }

            if (StringUtils.isBlank(dataEntity.getValue("name"))) {
                error.append(ResManager.loadKDString("使用状态不能为空\n", "FaUseStatusSaveValidator_1", "fi-fa-opplugin", new Object[0]));
            }

            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DataEntityState dataEntityState = dataEntity.getDataEntity().getDataEntityState();
            // Only a record loaded from the database can already be referenced, so new records
            // skip the reference lookup and the changed-property scan.
            if (dataEntityState.getFromDatabase()) {
                Object pKValue = dynamicObject.getPkValue();
                boolean isRefer = BaseDataRefrenceHelper.isRefrenced(dynamicObject.getDataEntityType().getName(), pKValue);
                if (isRefer) {
                    // The message is appended once for each changed property among number, name
                    // and isdepre, so changing both number and name adds it twice.
                    Iterator propIter = dataEntityState.getBizChangedProperties().iterator();
                    while (propIter.hasNext()) {
                        IDataEntityProperty prop = (IDataEntityProperty) propIter.next();
                        if ("number".equals(prop.getName()) || "name".equals(prop.getName()) || "isdepre".equals(prop.getName())) {
                            error.append(ResManager.loadKDString("数据已被引用，无法修改编码、名称、计提折旧。", "FaUseStatusSaveValidator_2", "fi-fa-opplugin", new Object[0]));
                        }
                    }
                }
            }

            //新增使用状态数据时，对上级是否被引用的校验
            DynamicObject parentObject =dynamicObject.getDynamicObject("parent");//上级
            // A null parent means a top-level record, so there is no parent reference check.
            if (parentObject!=null){
                String parentBaseDataEntityType = parentObject.getDataEntityType().getName();
                // Both conditions must hold: the parent is still marked as a leaf and the parent
                // is referenced. This check runs whether or not the record came from the database.
                if((boolean)parentObject.get("isleaf")&&BaseDataRefrenceHelper.isRefrenced(parentBaseDataEntityType,parentObject.getPkValue())){
                    error.append(String.format(
                            ResManager.loadKDString("基础资料“%1$s” 的上级正在被引用，当前基础资料无法新增。","FaUseStatusSaveValidator_4", "fi-fa-opplugin", new Object[0]),
                            dynamicObject.get("number")));
                    error.append("\n");
                }
            }


            // Entities with an empty buffer pass; otherwise all gathered text becomes one error
            // for that entity.
            if (error.length() > 0) {
                addErrorMessage(dataEntity, error.toString());
            }
        }
    }
}
