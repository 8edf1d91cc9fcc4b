/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta {
    private final List<Field> columns = new ArrayList<>();

    public List<Field> getColumns() { return columns; }
    public void addColumn(Field field) { columns.add(field); }
}
