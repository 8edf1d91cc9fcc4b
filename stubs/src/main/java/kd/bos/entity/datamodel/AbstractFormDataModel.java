/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The data model of a form: one data entity of the form's entity. A field name is looked up on
 * the head first, then on the entries (the entry last created or focused for a field no row has
 * carried yet). Between beginInit and endInit values are set without events; otherwise a change
 * fires beforePropertyChanged / propertyChanged on the listeners (the form's plug-ins). A plain
 * id set on a reference field is replaced by the referenced object from the store.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    protected final String entityId;
    protected DynamicObject dataEntity;
    protected String pageId;
    protected boolean dataChanged;
    protected int initLevel;
    protected String lastEntry;
    protected final Map<String, Integer> currentRows = new HashMap<>();
    protected final Map<String, Object> contextVariables = new HashMap<>();
    protected final List<IDataModelChangeListener> changeListeners = new ArrayList<>();

    protected AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        changeListeners.add(listener);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            createNewData();
        }
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    @Override
    public MainEntityType getDataEntityType() {
        DynamicObjectType t = getDataEntity().getDynamicObjectType();
        return t instanceof MainEntityType ? (MainEntityType) t : EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty p = getDataEntity().getDynamicObjectType().getProperty(name);
        if (p == null) {
            DynamicObjectType rowType = entryTypeOf(name);
            p = rowType == null ? null : rowType.getProperty(name);
        }
        return p;
    }

    @Override
    public Object createNewData() {
        return createNewData(BusinessDataServiceHelper.newDynamicObject(entityId));
    }

    @Override
    public Object createNewData(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
        return dataEntity;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    // ---- values ----

    /** The entry a field belongs to: "" for a head field, null for a field no object carried yet. */
    protected String entryOf(String name) {
        DynamicObject head = getDataEntity();
        if (head.getValues().containsKey(name.toLowerCase()) || head.getDynamicObjectType().getProperty(name) != null) {
            return "";
        }
        for (IDataEntityProperty p : head.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType().getProperty(name) != null) {
                return p.getName();
            }
        }
        // the id of a reference ("assetcat_id") is where the reference is
        return name.toLowerCase().endsWith("_id") ? entryOf(name.substring(0, name.length() - 3)) : null;
    }

    private DynamicObjectType entryTypeOf(String name) {
        String entry = entryOf(name);
        return entry == null || entry.isEmpty() ? null : getEntryEntity(entry).getDynamicObjectType();
    }

    /** The entry holding the field, "" for the head; an unknown field with a row is in the entry last used. */
    protected String entryFor(String name, int row) {
        String entry = entryOf(name);
        return entry != null ? entry : row >= 0 && lastEntry != null ? lastEntry : "";
    }

    /** The object holding the field: the head, or the row of its entry (current row when row < 0). */
    protected DynamicObject holder(String name, int row) {
        String entry = entryFor(name, row);
        if (entry.isEmpty()) {
            return getDataEntity();
        }
        int r = row >= 0 ? row : getEntryCurrentRowIndex(entry);
        DynamicObjectCollection rows = getEntryEntity(entry);
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject h = holder(name, rowIndex);
        return h == null ? null : h.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex, int parentRowIndex) {
        // The parent row index is ignored in this stub, so the field is read only through rowIndex
        // and the head or entry lookup; the platform uses it to pick the parent entry row that a
        // subentry row hangs under.
        return getValue(name, rowIndex);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject h = holder(name, rowIndex);
        if (h == null) {
            return;
        }
        value = toReference(h, name, value);
        Object old = h.get(name);
        if (initLevel > 0) {
            h.set(name, value);
            return;
        }
        if (Objects.equals(old, value) || sameRecord(old, value)) {
            return;
        }
        int row = h == dataEntity ? -1 : rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(entryFor(name, rowIndex));
        PropertyChangedArgs e = new PropertyChangedArgs(this, h.getDynamicObjectType().registerProperty(name, value),
                new ChangeData[] {new ChangeData(row, -1, h, old, value)});
        for (IDataModelChangeListener l : new ArrayList<>(changeListeners)) {
            l.beforePropertyChanged(e);
        }
        h.set(name, value);
        dataChanged = true;
        for (IDataModelChangeListener l : new ArrayList<>(changeListeners)) {
            l.propertyChanged(e);
        }
    }

    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        // As with getValue, this stub drops parentRowIndex, so a subentry field cannot be
        // addressed under a chosen parent row; the platform uses that index to pick the parent
        // entry row.
        setValue(name, value, rowIndex);
    }

    @Override
    public void initValue(String name, Object value) {
        beginInit();
        try {
            setValue(name, value);
        } finally {
            endInit();
        }
    }

    /** Two loads of one record: a reference set to the record it holds does not change. */
    private static boolean sameRecord(Object old, Object value) {
        return old instanceof DynamicObject && value instanceof DynamicObject && ((DynamicObject) old).getPkValue() != null
                && ((DynamicObject) old).getPkValue().equals(((DynamicObject) value).getPkValue())
                && ((DynamicObject) old).getDynamicObjectType().getName().equals(((DynamicObject) value).getDynamicObjectType().getName());
    }

    private static Object toReference(DynamicObject holder, String name, Object value) {
        IDataEntityProperty p = holder.getDynamicObjectType().getProperty(name);
        if (p instanceof kd.bos.entity.property.MulBasedataProp && value instanceof Object[]) {
            // ids given to a multi-select field: one row per referenced record
            kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(
                    ((kd.bos.entity.property.MulBasedataProp) p).getItemType(), holder);
            for (Object id : (Object[]) value) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", BusinessDataServiceHelper.loadSingle(id, ((kd.bos.entity.property.MulBasedataProp) p).getBaseEntityId()));
                row.set("fbasedataid_id", id);
            }
            return rows;
        }
        if (p instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)
                && ((DynamicComplexProperty) p).getComplexType() != null) {
            if (value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value)) {
                return null;
            }
            DynamicObject ref = BusinessDataServiceHelper.loadSingle(value, ((DynamicComplexProperty) p).getComplexType().getName());
            return ref != null ? ref : value;
        }
        return value;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    @Override
    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    // ---- entries ----

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return getDataEntity().getDynamicObjectCollection(entryName);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryName, int start, int length) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int end = Math.min(rows.size(), start + length);
        return start >= end ? new DynamicObject[0] : rows.subList(start, end).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        if (entryName == null) {
            return -1;
        }
        int r = currentRows.getOrDefault(entryName, 0);
        return r < getEntryRowCount(entryName) ? r : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
        lastEntry = entryName;
    }

    @Override
    public int createNewEntryRow(String entryName) {
        return insertEntryRow(entryName, getEntryRowCount(entryName));
    }

    @Override
    public int createNewEntryRow(String entryName, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        rows.add(row);
        setEntryCurrentRowIndex(entryName, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int insertEntryRow(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int at = Math.max(0, Math.min(rowIndex, rows.size()));
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        rows.add(at, row);
        row.set("seq", at + 1);
        for (int i = at + 1; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        setEntryCurrentRowIndex(entryName, at);
        dataChanged = true;
        return at;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int count) {
        int[] made = new int[count];
        for (int i = 0; i < count; i++) {
            made[i] = createNewEntryRow(entryName);
        }
        return made;
    }

    /** New rows carrying the setter's values; values are set without change events. */
    @Override
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter setter) {
        int[] made = batchCreateNewEntryRow(entryName, setter.getCount());
        beginInit();
        try {
            for (int i = 0; i < made.length; i++) {
                for (String f : setter.getFields().keySet()) {
                    setValue(f, setter.getValue(f, i), made[i]);
                }
            }
        } finally {
            endInit();
        }
        return made;
    }

    @Override
    public void batchInsertEntryRow(EntryProp entryProp, int rowIndex, DynamicObjectCollection newRows) {
        DynamicObjectCollection rows = getEntryEntity(entryProp.getName());
        int at = Math.max(0, Math.min(rowIndex, rows.size()));
        rows.addAll(at, newRows);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRow(String entryName, int rowIndex) {
        deleteEntryRows(entryName, new int[] {rowIndex});
    }

    /** Fires beforeDeleteRow (which may cancel), removes the rows, then fires afterDeleteRow. */
    @Override
    public void deleteEntryRows(String entryName, int[] rowIndexs) {
        IDataEntityProperty p = getDataEntity().getDynamicObjectType().getProperty(entryName);
        DynamicObjectCollection rows = getEntryEntity(entryName);
        EntryProp entryProp = p instanceof EntryProp ? (EntryProp) p : new EntryProp(entryName, rows.getDynamicObjectType());
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, entryProp, rowIndexs);
        if (initLevel == 0) {
            for (IDataModelChangeListener l : new ArrayList<>(changeListeners)) {
                l.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        dataChanged = true;
        if (initLevel == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(this, entryProp, rowIndexs);
            for (IDataModelChangeListener l : new ArrayList<>(changeListeners)) {
                l.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        currentRows.remove(entryName);
        lastEntry = entryName;
    }

    /** Removes the entry rows that carry no value except their sequence. */
    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty p : getDataEntity().getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                getEntryEntity(p.getName()).removeIf(r -> r.getValues().entrySet().stream()
                        .allMatch(v -> v.getValue() == null || "seq".equals(v.getKey()) || "id".equals(v.getKey())));
            }
        }
    }

    @Override
    public void forceClearNoDataRow() {
        clearNoDataRow();
    }
}
