/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/** The data of a form: one data entity with its entries, edited by field name and row. */
public interface IDataModel {
    String getPageId();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    Object createNewData();

    Object createNewData(DynamicObject dataEntity);

    void beginInit();

    void endInit();

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    Object getValue(String name, int rowIndex, int parentRowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    void setValue(String name, Object value, int rowIndex, int parentRowIndex);

    void initValue(String name, Object value);

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    Object getContextVariable(String name);

    void putContextVariable(String name, Object value);

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject[] getEntryEntity(String entryName, int start, int length);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    int getEntryRowCount(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int rowIndex);

    int createNewEntryRow(String entryName);

    int createNewEntryRow(String entryName, DynamicObject row);

    int insertEntryRow(String entryName, int rowIndex);

    int[] batchCreateNewEntryRow(String entryName, int count);

    int[] batchCreateNewEntryRow(String entryName, TableValueSetter setter);

    void batchInsertEntryRow(EntryProp entryProp, int rowIndex, DynamicObjectCollection rows);

    void deleteEntryRow(String entryName, int rowIndex);

    void deleteEntryRows(String entryName, int[] rowIndexs);

    void deleteEntryData(String entryName);

    void clearNoDataRow();

    void forceClearNoDataRow();
}
