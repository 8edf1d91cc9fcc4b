/* Stand-in for the host platform: plain, in-memory replacement of the platform's entity/table persistence. */
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.plugin.PlugInRegistry;

/**
 * An entity and its table are one store. What the entity store saves or deletes is written to the
 * entity's SQL table, and what SQL inserts, updates or deletes in that table is applied to the stored
 * objects. The table is "t_" + entity name, or the line "table.&lt;entity&gt;=t_..."; an entry's table is
 * the line "table.&lt;entity&gt;.&lt;entry&gt;=t_...", a sub-entry's (rows under each entry row)
 * "table.&lt;entity&gt;.&lt;entry&gt;.&lt;subentry&gt;=t_...". Columns: fid for id, f + field, f + field + id for a
 * reference (or a field kept as an id), or the line "column.&lt;entity&gt;[.&lt;entry&gt;[.&lt;subentry&gt;]].&lt;field&gt;=&lt;column&gt;";
 * an entry table has fid (the owner's id), fentryid (the row's id) and fseq; a sub-entry table fentryid (the
 * entry row's id), fdetailid (the row's id) and fseq; a table a level deeper fdetailid (the sub-entry row's id). A row
 * keeps its id in another column where the line "column.&lt;entity&gt;.&lt;entry&gt;.id" says so; an entity whose "column.&lt;entity&gt;.id"
 * line names another id column keeps its id there too, and its entries' rows their owner's id. The rows of an entry
 * that has no table still have their own entries written. A number, id or boolean field that is not set is held as 0 / '0'.
 */
public final class TableSync {
    private static final Pattern WRITE = Pattern.compile("(?is)^\\s*(?:insert\\s+into|update|delete\\s+from|delete|merge\\s+into)\\s+([\\w.]+)");
    /** The column that links the rows of an entry to their holder, by depth (an entry's, a sub-entry's, ...). */
    private static final String[] LINKS = {"fid", "fentryid", "fdetailid"};
    private static Map<String, Map<String, Integer>> columns;

    private TableSync() {
    }

    /** The database was dropped: its tables are read anew. */
    public static void reset() {
        columns = null;
    }

    /** The columns of every table (name to SQL type), lower case. */
    private static Map<String, Map<String, Integer>> columns() {
        synchronized (DB.class) {
            if (columns == null) {
                Map<String, Map<String, Integer>> map = new HashMap<>();
                try (Statement st = DB.getConnection().createStatement();
                        ResultSet rs = st.executeQuery("select table_name, column_name, data_type from information_schema.columns"
                                + " where lower(table_schema) = 'public' order by ordinal_position")) {
                    while (rs.next()) {
                        map.computeIfAbsent(rs.getString(1).toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>())
                                .put(rs.getString(2).toLowerCase(Locale.ROOT), type(rs.getString(3)));
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
                columns = map;
            }
            return columns;
        }
    }

    private static int type(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        return n.contains("CHAR") || n.contains("CLOB") ? 1 : n.contains("TIME") || n.contains("DATE") ? 3
                : n.contains("BOOL") ? 4 : 2;
    }

    private static String line(String key) {
        List<String> v = PlugInRegistry.getClassNames(key);
        return v.isEmpty() ? null : v.get(0);
    }

    /** The table of the entity (or of its entry when entry is not null), null when it has none. */
    static String tableOf(String entity, String entry) {
        String t = line("table." + entity + (entry == null ? "" : "." + entry));
        if (t == null && entry == null) {
            t = "t_" + entity;
        }
        return t != null && t.startsWith("t_") && columns().containsKey(t.toLowerCase(Locale.ROOT)) ? t.toLowerCase(Locale.ROOT) : null;
    }

    /** {entity, entry ("entry.subentry" for a sub-entry) or null} of the table, null when no entity keeps its objects there. */
    private static String[] entityOf(String table) {
        for (String key : PlugInRegistry.getKeys("table.")) {
            String[] parts = key.split("\\.", 3);
            if (table.equalsIgnoreCase(line(key))) {
                return new String[] {parts[1], parts.length == 3 ? parts[2] : null};
            }
        }
        String entity = table.substring(2);
        return table.startsWith("t_") && line("table." + entity) == null ? new String[] {entity, null} : null;
    }

    /** The column a field is kept in: its "column." line, f + field, or f + field + id for a reference. */
    private static String column(String scope, String field, Object value, Map<String, Integer> cols) {
        String c = line("column." + scope + "." + field);
        if (c != null) {
            return c.toLowerCase(Locale.ROOT);
        }
        c = "f" + field.toLowerCase(Locale.ROOT);
        if (!cols.containsKey(c) && !cols.containsKey(c + "id") && cols.containsKey(field.toLowerCase(Locale.ROOT))) {
            return field.toLowerCase(Locale.ROOT); // a multi-select row's fbasedataid
        }
        return cols.containsKey(c + "id") && (value instanceof DynamicObject || !cols.containsKey(c)) ? c + "id" : c;
    }

    // ---- the entity store writes its table ----

    /** The stored object (of the entity whose store holds it; was: as it was stored before) was saved: its row and entry rows are written. */
    static void saved(String entity, DynamicObject o, DynamicObject was) {
        synchronized (DB.class) {
            String table = tableOf(entity, null);
            Object pk = ORM.key(o.getPkValue());
            if (table == null || !(pk instanceof Long)) {
                return;
            }
            Map<String, Object> row = row(entity, o, columns().get(table));
            try {
                if (update(table, row, "fid", pk) == 0) {
                    row.put("fid", pk);
                    insert(table, row);
                }
                if (was == null) {
                    adopt(entity, pk);
                }
                entries(entity, null, o, was, pk);
            } catch (SQLException ex) {
                throw new IllegalStateException("cannot write " + table + ": " + ex.getMessage(), ex);
            }
        }
    }

    /** A new object takes the rows that its entries' tables already hold for it (SQL wrote them before it was stored). */
    private static void adopt(String entity, Object pk) throws SQLException {
        for (String key : PlugInRegistry.getKeys("table." + entity + ".")) {
            String[] owner = {entity, key.substring(("table." + entity + ".").length())};
            String et = owner[1].contains(".") ? null : tableOf(entity, owner[1]);
            if (et != null && count(et, "fid", pk) > 0) {
                Map<Object, Map<String, Object>> old = rows(et, keyColumn(entity, owner[1]));
                old.values().removeIf(r -> Objects.equals(ORM.key(r.get("fid")), pk));
                after(new Object[] {et, owner, old});
            }
        }
    }

    /**
     * The rows of the holder's entries (an object's, an entry row's sub-entries, and so on) are written to their tables in
     * place of those it had (was: the holder as stored before, null when it is gone or new), linked to the holder by fid,
     * fentryid or fdetailid as they lie deeper, the row's id in its key column.
     */
    private static void entries(String entity, String path, DynamicObject holder, DynamicObject was, Object holderId) throws SQLException {
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject o : new DynamicObject[] {holder, was}) {
            (o == null ? new HashMap<String, Object>() : o.getValues()).forEach((k, v) -> {
                if (v instanceof DynamicObjectCollection) {
                    names.add(k);
                }
            });
        }
        String own = path == null ? line("column." + entity + ".id") : null; // an entity that keeps its id in another column
        own = own == null ? null : own.toLowerCase(Locale.ROOT);
        for (String name : names) {
            String entry = path == null ? name : path + "." + name;
            String et = tableOf(entity, entry);
            String link = link(entry);
            String key = keyColumn(entity, entry);
            if (et != null) {
                exec("delete from " + et + " where " + link + " = ?", holderId);
            }
            Map<Object, DynamicObject> gone = new LinkedHashMap<>();
            for (DynamicObject r : rows(was, name)) {
                gone.put(ORM.key(r.getPkValue()), r);
            }
            for (DynamicObject r : rows(holder, name)) {
                Object id = ORM.key(r.getPkValue());
                if (et != null) {
                    Map<String, Object> er = row(entity + "." + entry, r, columns().get(et));
                    er.put(link, holderId);
                    if (own != null && columns().get(et).containsKey(own)) {
                        er.put(own, holderId); // links its entries' rows by that column too
                    }
                    if (key != null && columns().get(et).containsKey(key)) {
                        er.put(key, id);
                    }
                    insert(et, er);
                }
                entries(entity, entry, r, id == null ? null : gone.remove(id), id);
            }
            for (Map.Entry<Object, DynamicObject> g : gone.entrySet()) { // the rows of the rows that went
                if (g.getKey() != null) {
                    entries(entity, entry, null, g.getValue(), g.getKey());
                }
            }
        }
    }

    private static DynamicObjectCollection rows(DynamicObject holder, String name) {
        Object v = holder == null ? null : holder.getValues().get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new DynamicObjectCollection();
    }

    /** The stored object (was) was deleted: its rows go. */
    static void deleted(String entity, Object pk, DynamicObject was) {
        synchronized (DB.class) {
            String table = tableOf(entity, null);
            pk = ORM.key(pk);
            if (table == null || !(pk instanceof Long)) {
                return;
            }
            try {
                exec("delete from " + table + " where fid = ?", pk);
                entries(entity, null, null, was, pk);
            } catch (SQLException ex) {
                throw new IllegalStateException("cannot delete from " + table + ": " + ex.getMessage(), ex);
            }
        }
    }

    /** The values of the object's fields that have a column in the table, converted to the column's type. */
    private static Map<String, Object> row(String scope, DynamicObject o, Map<String, Integer> cols) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            String c = column(scope, e.getKey(), e.getValue(), cols);
            Object v = e.getValue();
            v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v;
            if (e.getKey().endsWith("_id") && !cols.containsKey(c)) { // a reference set by its id: the reference's column
                c = column(scope, e.getKey().substring(0, e.getKey().length() - 3), o, cols);
            }
            if (!cols.containsKey(c) || "fid".equals(c) || "fentryid".equals(c) || v instanceof DynamicObjectCollection) {
                continue;
            }
            int t = cols.get(c);
            if (v instanceof Boolean) {
                v = t == 1 ? ((Boolean) v ? "1" : "0") : v;
            } else if (v instanceof java.util.Date) {
                v = t == 3 ? new Timestamp(((java.util.Date) v).getTime()) : v.toString();
            } else if (v != null && t == 2 && !(v instanceof Number)) {
                try {
                    v = new BigDecimal(v.toString().trim());
                } catch (NumberFormatException ex) {
                    continue; // not a number: the column keeps what it has
                }
            } else if (v != null && t == 1 && !(v instanceof String)) {
                v = v.toString();
            } else if (v != null && t == 3 && !(v instanceof java.util.Date)) {
                continue;
            }
            row.put(c, v);
        }
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            // a number, id or boolean field never set (or set empty) is held as 0 / '0', as the host's column holds it
            boolean zero = ORM.unset(p) != null;
            String c = zero && o.getValues().get(p.getName().toLowerCase(Locale.ROOT)) == null ? column(scope, p.getName(), p instanceof BasedataProp ? o : null, cols) : null;
            if (c != null && cols.containsKey(c) && row.get(c) == null && !"fid".equals(c) && !"fentryid".equals(c) && cols.get(c) != 3) {
                row.put(c, cols.get(c) == 1 ? "0" : cols.get(c) == 4 ? (Object) false : (Object) 0);
            }
        }
        return row;
    }

    private static int update(String table, Map<String, Object> row, String keyColumn, Object key) throws SQLException {
        if (row.isEmpty()) {
            return count(table, keyColumn, key);
        }
        List<Object> params = new ArrayList<>(row.values());
        params.add(key);
        return exec("update " + table + " set " + String.join(" = ?, ", row.keySet()) + " = ? where " + keyColumn + " = ?", params.toArray());
    }

    private static int count(String table, String keyColumn, Object key) throws SQLException {
        try (PreparedStatement ps = DB.getConnection().prepareStatement("select count(*) from " + table + " where " + keyColumn + " = ?")) {
            ps.setObject(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    private static void insert(String table, Map<String, Object> row) throws SQLException {
        columns().get(table).forEach((c, t) -> {
            if (t == 2) {
                row.putIfAbsent(c, 0); // a number column that no field fills holds 0, as the host's does
            }
        });
        exec("insert into " + table + " (" + String.join(", ", row.keySet()) + ") values (" + "?, ".repeat(row.size() - 1) + "?)",
                row.values().toArray());
    }

    private static int exec(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = DB.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    // ---- SQL on a table reaches the entity store ----

    /** Before SQL runs: the rows of the table it writes, when an entity keeps its objects there (else null). */
    public static Object[] before(String sql) {
        Matcher m = WRITE.matcher(sql);
        if (!m.find()) {
            return null;
        }
        String table = m.group(1).toLowerCase(Locale.ROOT);
        String[] owner = columns().containsKey(table) ? entityOf(table) : null;
        return owner == null ? null : new Object[] {table, owner, rows(table, keyColumn(owner[0], owner[1]))};
    }

    /** After the SQL ran: the rows it inserted, changed or deleted are applied to the stored objects. */
    @SuppressWarnings("unchecked")
    public static void after(Object[] before) {
        if (before == null) {
            return;
        }
        String table = (String) before[0];
        String[] owner = (String[]) before[1];
        Map<Object, Map<String, Object>> old = (Map<Object, Map<String, Object>>) before[2];
        String entity = owner[0];
        String key = keyColumn(entity, owner[1]);
        Map<Object, Map<String, Object>> now = rows(table, key);
        String link = link(owner[1]);
        Map<Object, DynamicObject> store = ORM.storeOf(entity);
        for (Map.Entry<Object, Map<String, Object>> e : now.entrySet()) {
            Map<String, Object> was = old.getOrDefault(e.getKey(), new HashMap<>());
            if (Objects.equals(was, e.getValue())) {
                continue;
            }
            DynamicObject h = owner[1] == null ? null : holder(store, owner[1], e.getValue().get(link));
            if (h != null && !was.isEmpty() && !Objects.equals(ORM.key(was.get(link)), ORM.key(e.getValue().get(link)))
                    && !move(holder(store, owner[1], was.get(link)), h, owner[1], e.getKey())) { // an UPDATE gave the row another holder
                was = new HashMap<>(); // its old holder is not stored: the row comes whole
            }
            DynamicObject o = owner[1] == null ? store.get(e.getKey()) : row(h, owner[1], e.getKey());
            if (o == null && owner[1] == null) {
                o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                o.set("id", e.getKey());
                store.put(e.getKey(), o);
            }
            if (o == null) {
                continue; // an entry row of an owner that is not stored
            }
            for (Map.Entry<String, Object> c : e.getValue().entrySet()) {
                if (!Objects.equals(was.get(c.getKey()), c.getValue()) && !"fid".equals(c.getKey()) && !"fentryid".equals(c.getKey())
                        && !"fdetailid".equals(c.getKey()) && !c.getKey().equals(key)) {
                    put(owner[1] == null ? entity : entity + "." + owner[1], o, c.getKey(), c.getValue());
                }
            }
        }
        for (Object k : old.keySet()) {
            if (!now.containsKey(k)) {
                if (owner[1] == null) {
                    store.remove(k);
                } else {
                    DynamicObject holder = holder(store, owner[1], old.get(k).get(link));
                    for (Object v : holder == null ? new ArrayList<>() : holder.getValues().values()) {
                        if (v instanceof DynamicObjectCollection) {
                            ((DynamicObjectCollection) v).removeIf(r -> Objects.equals(ORM.key(r.getPkValue()), k));
                        }
                    }
                }
            }
        }
    }

    /** The column that links the rows of an entry ("entry.subentry" for a sub-entry) to their holder; fid for an entity's rows. */
    private static String link(String entry) {
        return entry == null ? "fid" : LINKS[Math.min(entry.split("\\.").length, LINKS.length) - 1];
    }

    /** The column that keeps the id of the rows of an entity's table, of an entry's or of a sub-entry's ("entry.subentry"). */
    private static String keyColumn(String entity, String entry) {
        String c = entry == null ? "fid" : line("column." + entity + "." + entry + ".id");
        int depth = entry == null ? 0 : entry.split("\\.").length;
        return c != null ? c.toLowerCase(Locale.ROOT) : depth < LINKS.length ? LINKS[depth] : null;
    }

    /** The stored owner with this id of an entry's rows, or the stored row with this id that holds a deeper entry's rows. */
    private static DynamicObject holder(Map<Object, DynamicObject> store, String entry, Object id) {
        if (!entry.contains(".")) {
            return store.get(ORM.key(id));
        }
        String[] path = entry.substring(0, entry.lastIndexOf('.')).split("\\.");
        for (DynamicObject o : store.values()) {
            DynamicObject r = find(o, path, 0, ORM.key(id));
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private static DynamicObject find(DynamicObject o, String[] path, int i, Object id) {
        Object rows = o.getValues().get(path[i]);
        for (DynamicObject r : rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new ArrayList<DynamicObject>()) {
            DynamicObject f = i < path.length - 1 ? find(r, path, i + 1, id) : Objects.equals(ORM.key(r.getPkValue()), id) ? r : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The row with this id goes from the rows of one holder to those of another; false when the first holds no such row. */
    private static boolean move(DynamicObject from, DynamicObject to, String entry, Object rowId) {
        DynamicObjectCollection rows = from == null ? null : from.getDynamicObjectCollection(entry.substring(entry.lastIndexOf('.') + 1));
        for (DynamicObject r : rows == null ? new ArrayList<DynamicObject>() : new ArrayList<>(rows)) {
            if (Objects.equals(ORM.key(r.getPkValue()), rowId)) {
                rows.remove(r);
                to.getDynamicObjectCollection(entry.substring(entry.lastIndexOf('.') + 1)).add(r);
                return true;
            }
        }
        return false;
    }

    /** The row with this id of the holder's entries; a new row of the (sub-)entry when the holder has none. */
    private static DynamicObject row(DynamicObject owner, String entry, Object rowId) {
        if (owner == null) {
            return null;
        }
        for (Object v : owner.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    if (Objects.equals(ORM.key(r.getPkValue()), rowId)) {
                        return r;
                    }
                }
            }
        }
        DynamicObject r = owner.getDynamicObjectCollection(entry.substring(entry.lastIndexOf('.') + 1)).addNew();
        r.set("id", rowId);
        return r;
    }

    /** The rows of the table by their key column. */
    private static Map<Object, Map<String, Object>> rows(String table, String keyColumn) {
        Map<Object, Map<String, Object>> out = new LinkedHashMap<>();
        try (Statement st = DB.getConnection().createStatement(); ResultSet rs = st.executeQuery("select * from " + table)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> r = new LinkedHashMap<>();
                for (int i = 1; i <= n; i++) {
                    r.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                Object k = ORM.key(r.get(keyColumn));
                if (k != null) {
                    out.put(k, r);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Sets the field that the column keeps on the object, as the kind of value the field holds. */
    private static void put(String scope, DynamicObject o, String column, Object v) {
        String field = null;
        for (String key : PlugInRegistry.getKeys("column." + scope + ".")) {
            if (column.equalsIgnoreCase(line(key)) && key.indexOf('.', ("column." + scope + ".").length()) < 0) {
                field = key.substring(("column." + scope + ".").length());
            }
        }
        if (field == null && "fseq".equals(column)) {
            field = "seq";
        }
        String alias = null;
        if (field == null) {
            field = column.substring(1);
            String base = field.endsWith("id") ? field.substring(0, field.length() - 2) : null;
            if (base != null && !base.isEmpty() && (refType(o, base) != null || o.containsProperty(base))) {
                field = base;
            } else if (base != null && !base.isEmpty() && (v == null || v instanceof Number)) {
                alias = base + "_id"; // not known as a field: also readable as a reference by its id
            }
        }
        boolean reference = refType(o, field) != null;
        Object cur = o.get(field);
        IDataEntityProperty p = o.getDynamicObjectType().getProperty(field);
        if (v instanceof Timestamp) {
            v = new java.util.Date(((Timestamp) v).getTime());
        } else if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            v = d.scale() < 0 ? d.setScale(0) : d;
        }
        if (reference) {
            // setting the reference's id property points it at the stored record of that id
            field = field + "_id";
            v = ORM.key(v);
        } else if (cur instanceof Boolean || p instanceof kd.bos.entity.property.BooleanProp) {
            v = v == null ? null : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
        } else if (v instanceof Number && (cur instanceof Long || p instanceof kd.bos.entity.property.LongProp)) {
            v = ((Number) v).longValue();
        } else if (v instanceof Number && (cur instanceof Integer || p instanceof kd.bos.entity.property.IntegerProp)) {
            v = ((Number) v).intValue();
        } else if (v instanceof Number && (cur instanceof String || p instanceof kd.bos.entity.property.TextProp)) {
            v = v.toString();
        } else if (v instanceof String && cur instanceof BigDecimal) {
            v = new BigDecimal(((String) v).trim());
        }
        o.set(field, v);
        if (alias != null) {
            o.set(alias, v);
        }
    }

    /** The entity a field references (from the value it holds or its property), null when it is no reference. */
    private static DynamicObjectType refType(DynamicObject o, String field) {
        Object cur = o.getValues().get(field.toLowerCase(Locale.ROOT));
        if (cur instanceof DynamicObject) {
            return ((DynamicObject) cur).getDynamicObjectType();
        }
        IDataEntityProperty p = o.getDynamicObjectType().getProperty(field);
        return p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
    }
}
