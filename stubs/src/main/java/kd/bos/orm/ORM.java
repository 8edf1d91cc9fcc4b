/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory store: objects per entity name, kept as copies (what a caller changes after saving
 * is not stored until it saves again). Queries give flat rows named as selected, one row per entry
 * row when an entry field is selected or filtered.
 */
public class ORM {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();
    private static final CloneUtils COPY = new CloneUtils(false, false);
    /** The tables written in the open outermost transaction (kd.bos.db.tx.TX), as they were before: restored on rollback. */
    private static Map<String, Map<Object, DynamicObject>> undo;

    /** The names of the entities that have a table in the store. */
    public static synchronized java.util.Set<String> entityNames() {
        return new java.util.HashSet<>(STORE.keySet());
    }

    public static ORM create() {
        return new ORM();
    }

    /** An entity registered as "table.<entity>=<other>" (plugins.properties) keeps its objects in the other's table. */
    private static synchronized Map<Object, DynamicObject> table(String entity) {
        java.util.List<String> shared = owner(entity);
        if (!shared.isEmpty() && shared.get(0).contains(".")) {
            String[] path = shared.get(0).split("\\.");
            return new RowView(entity, path[0], java.util.Arrays.copyOfRange(path, 1, path.length),
                    STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>()));
        }
        return STORE.computeIfAbsent(shared.isEmpty() ? entity : shared.get(0), k -> new LinkedHashMap<>());
    }

    /** The "table.<entity>=<other>" line of an entity kept in another's objects (a "t_" table line names its SQL table). */
    private static java.util.List<String> owner(String entity) {
        java.util.List<String> shared = kd.bos.entity.plugin.PlugInRegistry.getClassNames("table." + entity);
        return shared.isEmpty() || shared.get(0).startsWith("t_") ? new ArrayList<>() : shared;
    }

    /** The objects of the entity as stored (the store of its owner when kept in another's), noted for a rollback. */
    static Map<Object, DynamicObject> storeOf(String entity) {
        touch(entity);
        return table(entity);
    }

    /**
     * An entity kept in the entry rows of another ("table.<entity>=<owner>.<entry>[.<subentry>]"): the rows
     * of the stored owners, read and written in place, plus objects stored under the entity's own name. A
     * "column.<entity>.<field>=<path>" line reads the field at a path of the row (e.g. realcard.number), and a
     * reference of the entity to the owner's entity is the row's owner.
     */
    private static final class RowView extends java.util.AbstractMap<Object, DynamicObject> {
        private final String entity;
        private final String owner;
        private final String[] path;
        private final Map<Object, DynamicObject> own;

        RowView(String entity, String owner, String[] path, Map<Object, DynamicObject> own) {
            this.entity = entity;
            this.owner = owner;
            this.path = path;
            this.own = own;
        }

        private void rows(DynamicObject top, DynamicObject o, int i, Map<Object, DynamicObject[]> out) {
            for (DynamicObject r : o.getDynamicObjectCollection(path[i])) {
                if (i == path.length - 1) {
                    out.put(key(r.getPkValue()), new DynamicObject[] {r, top});
                } else {
                    rows(top, r, i + 1, out);
                }
            }
        }

        /** {row, owner} per row id. */
        private Map<Object, DynamicObject[]> rows() {
            Map<Object, DynamicObject[]> out = new LinkedHashMap<>();
            for (DynamicObject o : table(owner).values()) {
                rows(o, o, 0, out);
            }
            return out;
        }

        /** The rows as objects of the entity: copies of their values, the fields at their paths, the owner. */
        @Override
        public java.util.Set<Map.Entry<Object, DynamicObject>> entrySet() {
            Map<Object, DynamicObject> out = new LinkedHashMap<>();
            String prefix = "column." + entity + ".";
            List<String> paths = kd.bos.entity.plugin.PlugInRegistry.getKeys(prefix);
            for (Map.Entry<Object, DynamicObject[]> e : rows().entrySet()) {
                DynamicObject row = e.getValue()[0];
                DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                row.getValues().forEach(o::set);
                for (String key : paths) {
                    String at = kd.bos.entity.plugin.PlugInRegistry.getClassNames(key).get(0);
                    o.set(key.substring(prefix.length()), value(row, at, new HashMap<>()));
                }
                for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
                    if (p instanceof BasedataProp && owner.equals(((BasedataProp) p).getBaseEntityId())) {
                        o.set(p.getName(), e.getValue()[1]); // a load reads the referenced owner anew
                    }
                }
                out.put(e.getKey(), o);
            }
            out.putAll(own);
            return out.entrySet();
        }

        @Override
        public DynamicObject put(Object k, DynamicObject v) {
            DynamicObject row = own.containsKey(k) ? null : rows().getOrDefault(k, new DynamicObject[1])[0];
            if (row == null) {
                return own.put(k, v);
            }
            for (Map.Entry<String, Object> e : v.getValues().entrySet()) {
                // a field read from a path of the row, or the owner, is not the row's own
                boolean ownerRef = e.getValue() instanceof DynamicObject
                        && owner.equals(((DynamicObject) e.getValue()).getDynamicObjectType().getName());
                if (!ownerRef && kd.bos.entity.plugin.PlugInRegistry.getClassNames("column." + entity + "." + e.getKey()).isEmpty()) {
                    row.set(e.getKey(), e.getValue());
                }
            }
            return row;
        }

        @Override
        public DynamicObject remove(Object k) {
            if (own.containsKey(k)) {
                return own.remove(k);
            }
            DynamicObject row = null;
            for (DynamicObject o : table(owner).values()) {
                row = row != null ? row : remove(o, 0, k);
            }
            return row;
        }

        private DynamicObject remove(DynamicObject o, int i, Object k) {
            DynamicObjectCollection rows = o.getDynamicObjectCollection(path[i]);
            for (DynamicObject r : rows) {
                if (i == path.length - 1 && k.equals(key(r.getPkValue()))) {
                    rows.remove(r);
                    return r;
                }
                DynamicObject found = i == path.length - 1 ? null : remove(r, i + 1, k);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }

    /** The key an id is stored under: numbers as Long, others as text. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk == null) {
            return null;
        }
        String s = pk.toString().trim();
        return s.matches("-?\\d{1,18}") ? (Object) Long.parseLong(s) : s;
    }

    private static boolean emptyPk(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0 || "".equals(pk) || "0".equals(pk);
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    // ---- save / delete ----

    /** Stores the objects (a new id for each object and entry row without one); gives the objects back. */
    public synchronized Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (obj == null) {
                continue;
            }
            touch(obj.getDynamicObjectType().getName());
            assignIds(obj, true);
            EntityMetadataCache.merge(obj.getDynamicObjectType());
            Map<Object, DynamicObject> t = table(obj.getDynamicObjectType().getName());
            // an entity kept in another's table ("table.<entity>=<other>") writes its own fields into the row of its id
            java.util.List<String> sharedWith = owner(obj.getDynamicObjectType().getName());
            boolean shared = !sharedWith.isEmpty() && !sharedWith.get(0).contains(".");
            DynamicObject stored = obj.getDataEntityState().getFromDatabase() || shared ? t.get(key(obj.getPkValue())) : null;
            DynamicObject write = obj;
            if (stored != null) {
                // an object read from the store writes back what was set since (as the host writes changed fields);
                // entries are written whole
                write = (DynamicObject) COPY.clone(stored);
                Set<String> changed = obj.getDataEntityState().getBizChangedNames();
                for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
                    if (shared || changed.contains(e.getKey()) || e.getValue() instanceof DynamicObjectCollection
                            || !write.getValues().containsKey(e.getKey())) {
                        write.set(e.getKey(), e.getValue());
                    }
                }
            }
            obj.getDataEntityState().setFromDatabase(true);
            obj.getDataEntityState().clearBizChanged();
            DynamicObject was = t.put(key(obj.getPkValue()), (DynamicObject) COPY.clone(write));
            if (sharedWith.isEmpty() || shared) {
                TableSync.saved(shared ? sharedWith.get(0) : obj.getDynamicObjectType().getName(), t.get(key(obj.getPkValue())), was);
            }
        }
        return objects;
    }

    private static void assignIds(DynamicObject obj, boolean main) {
        Object pk = obj.getValues().get("id");
        if (emptyPk(pk) && (main || obj.getDynamicObjectType().getProperty("id") != null || obj.getValues().size() > 0)) {
            obj.set("id", pk instanceof String ? (Object) DB.genStringId(null) : (Object) DB.genGlobalLongId());
        }
        for (Object v : new ArrayList<>(obj.getValues().values())) {
            if (v instanceof DynamicObjectCollection && !(v instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection)) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row, false);
                    if (!row.getValues().containsKey("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    public synchronized int delete(String entity, Object[] pks) {
        touch(entity);
        Map<Object, DynamicObject> t = table(entity);
        int n = 0;
        for (Object pk : pks) {
            DynamicObject was = t.remove(key(pk));
            if (was != null) {
                n++;
                java.util.List<String> shared = owner(entity);
                if (shared.isEmpty() || !shared.get(0).contains(".")) {
                    TableSync.deleted(shared.isEmpty() ? entity : shared.get(0), pk, was);
                }
            }
        }
        return n;
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : find(entity, filters)) {
            pks.add(o.getPkValue());
        }
        return delete(entity, pks.toArray());
    }

    // ---- load ----

    /** Copies of the stored objects of the entity that meet all filters, in the order stored. */
    public synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        List<String> paths = paths(filters);
        for (DynamicObject obj : table(entity).values()) {
            for (Map<String, DynamicObject> ctx : contexts(obj, paths)) {
                if (test(obj, ctx, filters)) {
                    out.add(copy(obj));
                    break;
                }
            }
        }
        return out;
    }

    /** A copy of the stored object with this id, or null. */
    public synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject o = table(entity).get(key(pk));
        return o == null ? null : copy(o);
    }

    /** Copies of the stored objects with these ids, in the order of the ids (missing ones left out). */
    public synchronized List<DynamicObject> load(String entity, Object[] pks) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = load(entity, pk);
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    /** A copy of a stored object, as loaded from the store: referenced records are read anew, as the host reads them. */
    private static DynamicObject copy(DynamicObject stored) {
        DynamicObject o = (DynamicObject) COPY.clone(stored);
        refreshRefs(o, new HashMap<>());
        o.getDataEntityState().setFromDatabase(true);
        o.getDataEntityState().clearBizChanged();
        return o;
    }

    /** References (also in entry rows) to a stored record get the stored record's current copy. */
    private static void refreshRefs(DynamicObject o, Map<String, DynamicObject> read) {
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    refreshRefs(row, read);
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Map<Object, DynamicObject> t = STORE.get(ref.getDynamicObjectType().getName());
                DynamicObject cur = t == null || ref.getPkValue() == null ? null : t.get(key(ref.getPkValue()));
                if (cur != null) {
                    // one record read once per load: references to it share the object, as the host reads them
                    e.setValue(read.computeIfAbsent(ref.getDynamicObjectType().getName() + "#" + key(ref.getPkValue()), k -> {
                        DynamicObject fresh = (DynamicObject) COPY.clone(cur);
                        fresh.getDataEntityState().setFromDatabase(true);
                        return fresh;
                    }));
                }
            }
        }
    }

    // ---- query ----

    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        // no selection: every header field of the entity
        StringBuilder fields = new StringBuilder("id");
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !"id".equalsIgnoreCase(p.getName())) {
                fields.append(',').append(p.getName());
            }
        }
        return query(entity, fields.toString(), filters);
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public int count(String properties, String entity, QFilter[] filters) {
        return query(entity, properties, filters).size();
    }

    /** Flat rows named as selected ("a.b as c" gives c), filtered, ordered and cut to top (top < 0: all). */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> select = select(selectFields);
        List<Object[]> rows = rows(entity, select, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (int i = 0; i < select.size(); i++) {
            Class<?> cls = Object.class;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    cls = r[i].getClass();
                    break;
                }
            }
            type.registerProperty(select.get(i)[1], cls);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Object[] r : rows) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < select.size(); i++) {
                row.set(select.get(i)[1], r[i]);
            }
            out.add(row);
        }
        return out;
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> select = select(selectFields);
        List<Object[]> rows = rows(entity, select, filters, orderBy, top);
        Field[] fields = new Field[select.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType t = null;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    t = DataType.of(r[i]);
                    break;
                }
            }
            if (t == null) {
                Class<?> cls = propertyClass(EntityMetadataCache.getDataEntityType(entity), select.get(i)[0]);
                t = cls == String.class || cls == LocaleString.class ? DataType.StringType
                        : cls == BigDecimal.class ? DataType.BigDecimalType : cls == Boolean.class ? DataType.BooleanType
                        : cls == java.util.Date.class ? DataType.DateType : cls == Integer.class ? DataType.IntegerType : DataType.LongType;
            }
            fields[i] = new Field(select.get(i)[1], t);
            for (Object[] r : rows) {
                r[i] = t.convertValue(r[i]);
            }
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    private static Class<?> propertyClass(DynamicObjectType type, String path) {
        IDataEntityProperty p = null;
        for (String seg : path.split("\\.")) {
            if (type == null) {
                return Object.class;
            }
            p = type.getProperty(seg);
            type = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType()
                    : p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
        }
        return p == null ? Object.class : p.getPropertyType();
    }

    /** {path, name} per selected item. */
    static List<String[]> select(String selectFields) {
        List<String[]> out = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty()) {
            selectFields = "id";
        }
        for (String item : selectFields.split(",")) {
            String t = item.trim();
            if (t.isEmpty()) {
                continue;
            }
            // "path alias", "path as alias", or an expression followed by its alias ("case ... end x")
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)^(.*?[\\w)'\"])\\s+(?:as\\s+)?([a-z_][\\w$.]*)$").matcher(t);
            out.add(m.matches() ? new String[] {m.group(1).trim(), m.group(2)} : new String[] {t, t});
        }
        return out;
    }

    private synchronized List<Object[]> rows(String entity, List<String[]> select, QFilter[] filters, String orderBy, int top) {
        List<String[]> order = new ArrayList<>();
        if (orderBy != null) {
            for (String o : orderBy.split(",")) {
                String[] p = o.trim().split("\\s+");
                if (!p[0].isEmpty()) {
                    order.add(new String[] {p[0], p.length > 1 ? p[1] : "asc"});
                }
            }
        }
        List<String> paths = paths(filters);
        for (String[] s : select) {
            paths.add(s[0]);
        }
        for (String[] o : order) {
            if (selected(select, o[0]) < 0) {
                paths.add(o[0]);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            for (Map<String, DynamicObject> ctx : contexts(obj, paths)) {
                if (test(obj, ctx, filters)) {
                    Object[] r = new Object[select.size() + order.size()];
                    for (int i = 0; i < select.size(); i++) {
                        String item = select.get(i)[0];
                        // a selected expression (e.g. changetype="2") is computed from the paths it reads
                        r[i] = item.matches("[\\w.]+") && !item.matches("[\\d.]+") ? plain(value(obj, item, ctx)) : Expr.parse(item).eval(p -> plain(value(obj, p, ctx)));
                    }
                    for (int i = 0; i < order.size(); i++) {
                        int sel = selected(select, order.get(i)[0]);
                        r[select.size() + i] = sel >= 0 ? r[sel] : plain(value(obj, order.get(i)[0], ctx));
                    }
                    rows.add(r);
                }
            }
        }
        Comparator<Object[]> cmp = null;
        for (int i = 0; i < order.size(); i++) {
            int c = select.size() + i;
            Comparator<Object[]> one = (a, b) -> Expr.compare(a[c], b[c]);
            if ("desc".equalsIgnoreCase(order.get(i)[1])) {
                one = one.reversed();
            }
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        if (cmp != null) {
            rows.sort(cmp);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            out.add(Arrays.copyOf(r, select.size()));
        }
        return out;
    }

    /** The column selected under this name (or path), or -1. */
    private static int selected(List<String[]> select, String name) {
        for (int i = 0; i < select.size(); i++) {
            if (select.get(i)[1].equalsIgnoreCase(name) || select.get(i)[0].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static List<String> paths(QFilter[] filters) {
        List<String> out = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    out.addAll(f.getPaths());
                }
            }
        }
        return out;
    }

    private static boolean test(DynamicObject obj, Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(p -> held(obj, p, ctx))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The value at a path as the host's column holds it: an unset number, id or boolean field of a present object or row is 0 / false. */
    private static Object held(DynamicObject obj, String path, Map<String, DynamicObject> ctx) {
        Object v = value(obj, path, ctx);
        int dot = path.lastIndexOf('.');
        if (v == null && dot > 0 && path.substring(dot + 1).equalsIgnoreCase("id")) {
            path = path.substring(0, dot); // the id of an empty reference
            dot = path.lastIndexOf('.');
        }
        Object holder = v != null ? null : dot < 0 ? obj : value(obj, path.substring(0, dot), ctx);
        IDataEntityProperty p = holder instanceof DynamicObject ? ((DynamicObject) holder).getDynamicObjectType().getProperty(path.substring(dot + 1)) : null;
        Object held = unset(p);
        return held != null ? held : v;
    }

    /** What the host's column holds for a number, id or boolean field that is not set: 0 / false; null for other fields. */
    static Object unset(IDataEntityProperty p) {
        return p instanceof BooleanProp ? Boolean.FALSE : p instanceof DecimalProp ? BigDecimal.ZERO : p instanceof IntegerProp ? (Object) 0
                : p instanceof LongProp || p instanceof BasedataProp ? (Object) 0L : null;
    }

    /** Every choice of one row per entry the paths go through (a missing row when an entry is empty). */
    static List<Map<String, DynamicObject>> contexts(DynamicObject obj, Collection<String> paths) {
        Set<String> prefixes = new LinkedHashSet<>();
        for (String path : paths) {
            DynamicObjectType type = obj.getDynamicObjectType();
            String[] segs = path.split("\\.");
            String prefix = null;
            // an entry named as the last segment counts too: its rows are gone through and it reads as the row's id
            for (int i = 0; i < segs.length && type != null; i++) {
                prefix = prefix == null ? segs[i] : prefix + "." + segs[i];
                IDataEntityProperty p = type.getProperty(segs[i]);
                if (p instanceof DynamicCollectionProperty) {
                    prefixes.add(prefix.toLowerCase());
                    type = ((DynamicCollectionProperty) p).getItemType();
                } else {
                    type = null;
                }
            }
        }
        List<String> sorted = new ArrayList<>(prefixes);
        sorted.sort(Comparator.comparingInt(String::length));
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        expand(obj, sorted, 0, new HashMap<>(), out);
        return out;
    }

    private static void expand(DynamicObject obj, List<String> prefixes, int i, Map<String, DynamicObject> ctx,
            List<Map<String, DynamicObject>> out) {
        if (i == prefixes.size()) {
            out.add(new HashMap<>(ctx));
            return;
        }
        String prefix = prefixes.get(i);
        Object rows = value(obj, prefix, ctx);
        if (rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                ctx.put(prefix, row);
                expand(obj, prefixes, i + 1, ctx, out);
            }
            ctx.remove(prefix);
        } else {
            ctx.put(prefix, null);
            expand(obj, prefixes, i + 1, ctx, out);
            ctx.remove(prefix);
        }
    }

    /** The value at a dotted path: through references (read from the store when the reference lacks it) and the context's entry rows. */
    static Object value(DynamicObject obj, String path, Map<String, DynamicObject> ctx) {
        String[] segs = path.split("\\.");
        Object cur = obj;
        String prefix = null;
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            prefix = prefix == null ? seg.toLowerCase() : prefix + "." + seg.toLowerCase();
            if (cur == null) {
                return null;
            }
            if (!(cur instanceof DynamicObject)) {
                return seg.equalsIgnoreCase("id") ? cur : null;
            }
            DynamicObject d = (DynamicObject) cur;
            Object v = property(d, seg, d != obj && !(d.getParent() instanceof DynamicObject));
            if (v == null && d.getValues().get(seg.toLowerCase() + "_id") != null) {
                v = d.getDynamicObject(seg); // a reference set by its id alone ("x_id")
            }
            if (v instanceof DynamicObjectCollection && (i < segs.length - 1 || ctx.containsKey(prefix))) {
                cur = ctx.containsKey(prefix) ? ctx.get(prefix)
                        : ((DynamicObjectCollection) v).isEmpty() ? null : ((DynamicObjectCollection) v).get(0);
            } else {
                cur = v;
            }
        }
        return cur;
    }

    private static Object property(DynamicObject d, String name, boolean reference) {
        if (d.getValues().containsKey(name.toLowerCase()) || !reference) {
            return d.get(name);
        }
        if (name.equalsIgnoreCase("id")) {
            return d.getPkValue();
        }
        Map<Object, DynamicObject> t = STORE.get(d.getDynamicObjectType().getName());
        DynamicObject stored = t == null ? null : t.get(key(d.getPkValue()));
        return stored != null ? stored.get(name) : d.get(name);
    }

    /** Before a write in a transaction: keeps a copy of the entity's table (and of the owner's, for rows kept in another). */
    private static void touch(String entity) {
        if (!kd.bos.db.tx.TX.inTX()) {
            return;
        }
        undo = undo == null ? new HashMap<>() : undo;
        List<String> shared = owner(entity);
        String name = shared.isEmpty() ? entity : shared.get(0);
        if (name.contains(".")) {
            touch(name.split("\\.")[0]);
            name = entity;
        }
        if (!undo.containsKey(name)) {
            Map<Object, DynamicObject> t = STORE.get(name);
            Map<Object, DynamicObject> copy = t == null ? null : new LinkedHashMap<>();
            if (t != null) {
                t.forEach((k, o) -> copy.put(k, (DynamicObject) COPY.clone(o)));
            }
            undo.put(name, copy);
        }
    }

    /** The outermost transaction ends: a rolled-back one gives the tables it wrote back as they were. */
    public static synchronized void endTX(boolean rollback) {
        if (rollback && undo != null) {
            undo.forEach((name, t) -> {
                if (t == null) {
                    STORE.remove(name);
                } else {
                    STORE.put(name, t);
                }
            });
        }
        undo = null;
    }

    /** Empties the store (all entities). */
    public static synchronized void clear() {
        STORE.clear();
        undo = null;
    }
}
