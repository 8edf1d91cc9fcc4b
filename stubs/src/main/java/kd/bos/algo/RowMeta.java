/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The columns of a data set, found by name without regard to case. */
public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public RowMeta(String[] names, DataType[] types) {
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
    }

    public RowMeta(List<Field> fields) {
        this(fields.toArray(new Field[0]));
    }

    public Field[] getFields() { return fields; }
    public Field getField(int i) { return fields[i]; }
    public int getFieldCount() { return fields.length; }
    public DataType getDataType(int i) { return fields[i].getDataType(); }
    public String getFieldName(int i) { return fields[i].getName(); }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public Field getField(String name, boolean throwIfMissing) {
        int i = getFieldIndex(name, throwIfMissing);
        return i < 0 ? null : fields[i];
    }

    public DataType getDataType(String name) {
        return getField(name).getDataType();
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean throwIfMissing) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().toLowerCase(Locale.ROOT).equals(n)) {
                return i;
            }
        }
        if (throwIfMissing) {
            throw new IllegalArgumentException("Field " + name + " not found in " + Arrays.toString(getFieldNames()));
        }
        return -1;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public List<String> getFieldNameList() {
        return new ArrayList<>(Arrays.asList(getFieldNames()));
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
