/* Stand-in of the platform's ORM engine (a helper class of the stand-in): loads, saves and queries over the H2 tables of the entity metadata. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final Pattern AS = Pattern.compile("(?is)(.*\\S)\\s+as\\s+([\\w.]+)");
    private static final Pattern SPACE_ALIAS = Pattern.compile("([\\w.]+)\\s+(\\w+)");

    public static MainEntityType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    /** A new entity object, or a new entry row for "entity.entry". */
    public static DynamicObject newObject(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) return new DynamicObject(type(name));
        EntryType entry = type(name.substring(0, dot)).getEntry(name.substring(dot + 1));
        if (entry == null) throw new IllegalArgumentException("No entry " + name);
        return new DynamicObject(entry);
    }

    public static long[] genIds(int n) {
        if (n <= 0) return new long[0];
        // Each row of SYSTEM_RANGE draws one sequence value, so n = 3 reads three ids in one
        // statement, and n of zero or less returns an empty array without a query.
        return DB.query(null, "SELECT NEXT VALUE FOR t_standin_id FROM SYSTEM_RANGE(1, ?)", new Object[] { n }, rs -> {
            long[] ids = new long[n];
            for (int i = 0; rs.next(); i++) ids[i] = rs.getLong(1);
            return ids;
        });
    }

    // ---------------------------------------------------------------- queries

    private record Col(String sql, DynamicProperty prop) {
    }

    /** One SQL statement over an entity: joins for the entry and reference paths it names. */
    private static final class Sql {
        final MainEntityType main;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> aliases = new HashMap<>();
        final List<Object> params = new ArrayList<>();

        Sql(MainEntityType main) {
            this.main = main;
        }

        String join(String path, String table, String on) {
            String a = aliases.get(path);
            if (a == null) {
                // Joins are named t1, t2 and so on by count, with t0 the header table, and a path
                // already joined reuses its alias, so "entry.a" and "entry.b" share one entry
                // join.
                a = "t" + (aliases.size() + 1);
                aliases.put(path, a);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(a).append(on);
            }
            return a;
        }

        /** The column of a path (entry.field, ref.ref.field, ref.id, ref_id), null if it names none. */
        Col col(String path) {
            String[] segs = path.trim().toLowerCase().split("\\.");
            EntityType cur = main;
            String a = "t0";
            String key = "";
            int i = 0;
            // Only the first segment can name an entry, and only when more segments follow;
            // "customer.number" instead joins the referenced table on its fid and reads that
            // table's number column.
            EntryType entry = segs.length > 1 ? main.getEntry(segs[0]) : null;
            if (entry != null) {
                a = join(segs[0], entry.getAlias(), ".fid = t0.fid");
                cur = entry;
                key = segs[0];
                i = 1;
            }
            for (; i < segs.length; i++) {
                boolean last = i == segs.length - 1;
                DynamicProperty p = cur.getProperty(segs[i]);
                if (p == null && last && segs[i].endsWith("_id")) {
                    p = cur.getProperty(segs[i].substring(0, segs[i].length() - 3));
                    return p != null && p.isRef() ? new Col(a + "." + p.alias, p) : null;
                }
                if (p == null || p.isCollection()) return null;
                // A reference followed by "id" stops at the reference column itself, so
                // "customer.id" needs no join, while a non-reference before the last segment makes
                // the path unresolvable.
                if (last || p.isRef() && i == segs.length - 2 && segs[i + 1].equals("id")) return new Col(a + "." + p.alias, p);
                if (!p.isRef()) return null;
                key += "." + segs[i];
                MainEntityType ref = type(p.refEntity);
                a = join(key, ref.getAlias(), ".fid = " + a + "." + p.alias);
                cur = ref;
            }
            return null;
        }

        String column(String path) {
            Col c = col(path);
            if (c == null) throw new IllegalArgumentException("The entity " + main.getName() + " has no field " + path);
            return c.sql;
        }

        /** An expression with its paths replaced by columns (words before '(' are functions). */
        String expr(String text) {
            StringBuilder out = new StringBuilder();
            int n = text.length();
            for (int i = 0; i < n;) {
                char ch = text.charAt(i);
                int j = i + 1;
                if (ch == '\'') {
                    j = text.indexOf('\'', i + 1) + 1;
                    j = j == 0 ? n : j;
                    out.append(text, i, j);
                } else if (Character.isLetterOrDigit(ch) || ch == '_') {
                    while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '.')) j++;
                    String word = text.substring(i, j);
                    int k = j;
                    while (k < n && text.charAt(k) == ' ') k++;
                    // Numbers and words before '(' are copied as written, and words that col
                    // cannot resolve, such as AND, pass through unchanged.
                    Col c = Character.isDigit(ch) || k < n && text.charAt(k) == '(' ? null : col(word);
                    out.append(c == null ? word : c.sql);
                } else {
                    out.append(ch);
                }
                i = j;
            }
            return out.toString();
        }

        String where(QFilter[] filters) {
            // With no filter, or only null filters, no WHERE is added; filters can add joins and
            // append their bind values to params, so they run before the statement text is
            // assembled.
            StringJoiner w = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) w.add(f.toSql(this::column, params));
            }
            return w.toString();
        }
    }

    /** Splits at the commas outside parentheses and quotes. */
    static List<String> split(String s) {
        List<String> items = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each quote toggles the quoted state, and empty items are dropped, so "a, ,b" splits
            // into a and b.
            if (c == '\'') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')') depth--;
            else if (!quoted && depth == 0 && c == ',') {
                items.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(s.substring(start).trim());
        items.removeIf(String::isEmpty);
        return items;
    }

    /** Runs a query: one row per header row, or per entry row when an entry is named; columns named by alias or path. */
    public static DataSet query(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = type(entity);
        Sql q = new Sql(t);
        List<String> items = split(select);
        String[] names = new String[items.size()];
        DataType[] types = new DataType[names.length];
        StringJoiner cols = new StringJoiner(", ");
        for (int i = 0; i < names.length; i++) {
            String expr = items.get(i);
            names[i] = expr;
            Matcher m = AS.matcher(expr);
            if (!m.matches()) m = SPACE_ALIAS.matcher(expr);
            if (m.matches()) {
                expr = m.group(1).trim();
                names[i] = m.group(2);
            }
            Col c = q.col(expr);
            types[i] = c == null ? null : dataType(c.prop);
            // Items are selected as c0, c1 and so on, while the DataSet takes the names kept in
            // names; an item that is not a plain path gets no type.
            cols.add((c == null ? q.expr(expr) : c.sql) + " c" + i);
        }
        String where = q.where(filters);
        StringJoiner order = new StringJoiner(", ", " ORDER BY ", "").setEmptyValue("");
        for (String o : orderBy == null ? List.<String>of() : split(orderBy)) {
            String[] parts = o.split("\\s+");
            // An order item equal to a select name sorts by that item's c alias, other items
            // resolve as paths, and a second word such as DESC is passed on.
            int named = Arrays.asList(names).indexOf(parts[0]);
            order.add((named >= 0 ? "c" + named : q.column(parts[0])) + (parts.length > 1 ? " " + parts[1] : ""));
        }
        String sql = "SELECT " + cols + " FROM " + t.getAlias() + " t0" + q.joins + where + order + (top > 0 ? " LIMIT " + top : "");
        return DB.query(null, sql, q.params.toArray(), rs -> DB.toDataSet(algoKey, rs, names, types));
    }

    private static DataType dataType(DynamicProperty p) {
        String kind = p.isRef() ? (EntityMetadataCache.textKey(p.refEntity) ? "text" : "long") : p.kind;
        switch (kind) {
            case "int": return DataType.IntegerType;
            case "long": return DataType.LongType;
            case "decimal": return DataType.BigDecimalType;
            case "boolean": return DataType.BooleanType;
            case "date": case "datetime": return DataType.TimestampType;
            default: return DataType.StringType;
        }
    }

    /** Query rows as flat objects whose properties are the column names. */
    public static DynamicObjectCollection rows(String entity, DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        DynamicObjectType t = new DynamicObjectType(entity, null);
        for (Field f : meta.getFields()) {
            if (t.getProperty(f.getName()) == null) t.addProperty(new DynamicProperty(f.getName(), kind(f.getDataType()), f.getName()));
        }
        String[] names = new String[meta.getFieldCount()];
        for (int i = 0; i < names.length; i++) names[i] = t.getProperty(meta.getField(i).getName()).name;
        DynamicObjectCollection rows = new DynamicObjectCollection(t, null);
        for (Row r : ds) {
            DynamicObject o = new DynamicObject(t);
            for (int i = names.length - 1; i >= 0; i--) o.values.put(names[i], r.get(i));
            rows.add(o);
        }
        return rows;
    }

    private static String kind(DataType t) {
        if (t == DataType.StringType) return "text";
        if (t == DataType.LongType) return "long";
        if (t == DataType.IntegerType) return "int";
        if (t == DataType.BigDecimalType) return "decimal";
        if (t == DataType.BooleanType) return "boolean";
        return t == DataType.DateType || t == DataType.TimestampType ? "datetime" : "any";
    }

    // ---------------------------------------------------------------- loads

    /** Loads the matching objects with their entries; select (null for all) names header fields, entries and entry.field. */
    public static List<DynamicObject> load(String entity, String select, QFilter[] filters) {
        MainEntityType t = type(entity);
        Map<String, Set<String>> sel = select == null ? null : selection(t, select);
        Sql q = new Sql(t);
        String where = q.where(filters);
        List<DynamicProperty> cols = columns(t, sel == null ? null : sel.get(""));
        StringJoiner c = new StringJoiner(", ");
        cols.forEach(p -> c.add("t0." + p.alias));
        // DISTINCT removes the header rows that entry joins made by filters would repeat.
        List<DynamicObject> list = read(t, cols, "SELECT DISTINCT " + c + " FROM " + t.getAlias() + " t0" + q.joins + where
                + " ORDER BY t0.fid", q.params.toArray(), sel == null ? null : sel.get(""));
        for (DynamicObject o : list) children(o, sel);
        return list;
    }

    public static DynamicObject loadById(String entity, Object pk) {
        List<DynamicObject> list = load(entity, null, new QFilter[] { new QFilter("id", "=", pk) });
        return list.isEmpty() ? null : list.get(0);
    }

    private static Map<String, Set<String>> selection(MainEntityType t, String select) {
        Map<String, Set<String>> sel = new HashMap<>();
        // The id is always loaded; an entry named alone loads all its fields, and later
        // "entry.field" items do not narrow it, while field selections always add id and seq.
        Set<String> head = new HashSet<>(List.of("id"));
        sel.put("", head);
        for (String item : split(select)) {
            String[] segs = item.split("\\.");
            DynamicProperty p = t.getProperty(segs[0]);
            if (p == null) throw new IllegalArgumentException("The entity " + t.getName() + " has no field " + item);
            head.add(p.name);
            if (!"entry".equals(p.kind)) continue;
            if (segs.length == 1) {
                sel.put(p.name, null);
            } else if (!sel.containsKey(p.name) || sel.get(p.name) != null) {
                DynamicProperty f = p.itemType.getProperty(segs[1]);
                if (f == null) throw new IllegalArgumentException("The entity " + t.getName() + " has no field " + item);
                sel.computeIfAbsent(p.name, k -> new HashSet<>(List.of("id", "seq"))).add(f.name);
            }
        }
        return sel;
    }

    private static List<DynamicProperty> columns(DynamicObjectType t, Set<String> names) {
        List<DynamicProperty> cols = new ArrayList<>();
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!p.isCollection() && (names == null || names.contains(p.name))) cols.add(p);
        }
        return cols;
    }

    private static List<DynamicObject> read(DynamicObjectType t, List<DynamicProperty> cols, String sql, Object[] params, Set<String> sel) {
        return DB.query(null, sql, params, rs -> {
            List<DynamicObject> list = new ArrayList<>();
            while (rs.next()) {
                DynamicObject o = new DynamicObject(t);
                for (int i = 0; i < cols.size(); i++) {
                    Object v = rs.getObject(i + 1);
                    o.values.put(cols.get(i).name, v == null ? cols.get(i).defaultValue() : v);
                }
                o.selected = sel == null ? null : new HashSet<>(sel);
                o.stored = true;
                list.add(o);
            }
            return list;
        });
    }

    private static void children(DynamicObject o, Map<String, Set<String>> sel) {
        for (IDataEntityProperty ip : o.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            boolean entry = "entry".equals(p.kind);
            // Without a selection every collection is loaded, while with one, entries not named
            // and other collections missing from the header selection are skipped.
            if (!p.isCollection() || sel != null && (entry ? !sel.containsKey(p.name) : !sel.get("").contains(p.name))) continue;
            Set<String> fields = entry && sel != null ? sel.get(p.name) : null;
            List<DynamicProperty> cols = columns(p.itemType, fields);
            StringJoiner c = new StringJoiner(", ");
            cols.forEach(f -> c.add(f.alias));
            DynamicObjectCollection rows = new DynamicObjectCollection(p.itemType, o);
            rows.addAll(read(p.itemType, cols, "SELECT " + c + " FROM " + p.itemType.getAlias() + " WHERE fid = ? ORDER BY "
                    + (entry ? "fseq, fentryid" : "fpkid"), new Object[] { o.getPkValue() }, fields));
            for (DynamicObject row : rows) children(row, null);
            o.values.put(p.name, rows);
        }
    }

    // ---------------------------------------------------------------- saves

    /** Stores an object: inserts it (a new id if it has none; insert: with the id it carries) or updates the values it holds; held entries are replaced. */
    public static void save(DynamicObject o, boolean insert) {
        DynamicObjectType t = o.getDynamicObjectType();
        Object pk = o.getPkValue();
        // With insert the carried id is kept, otherwise an id of null, 0L or "" is replaced by a
        // new one, and an existing row with that fid is updated instead of inserted.
        boolean isNew = !insert && (pk == null || pk.equals(0L) || "".equals(pk));
        if (isNew) {
            pk = genIds(1)[0];
            o.set("id", pk);
        }
        boolean update = !isNew && !insert && DB.query(null, "SELECT 1 FROM " + t.getAlias() + " WHERE fid = ?", new Object[] { pk }, rs -> rs.next());
        write(t, o, "fid", pk, null, update);
    }

    private static void write(DynamicObjectType t, DynamicObject o, String key, Object pk, Object parent, boolean update) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            // Only held values that are not marked clean are written, and the id goes in as the
            // key column.
            if (p.isCollection() || p.name.equals("id") || !o.values.containsKey(p.name) || o.getDataEntityState().clean.contains(p.name)) continue;
            cols.add(p.alias);
            vals.add(toDb(p, o.values.get(p.name)));
        }
        if (update) {
            if (!cols.isEmpty()) {
                vals.add(pk);
                DB.update(null, "UPDATE " + t.getAlias() + " SET " + String.join(" = ?, ", cols) + " = ? WHERE " + key + " = ?", vals.toArray());
            }
        } else {
            cols.add(0, key);
            vals.add(0, pk);
            if (parent != null) {
                cols.add(1, "fid");
                vals.add(1, parent);
            }
            DB.update(null, "INSERT INTO " + t.getAlias() + " (" + String.join(", ", cols) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", vals.toArray());
        }
        o.stored = true;
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!p.isCollection() || !o.values.containsKey(p.name)) continue;
            boolean entry = "entry".equals(p.kind);
            String rowKey = entry ? "fentryid" : "fpkid";
            DynamicObjectCollection rows = (DynamicObjectCollection) o.values.get(p.name);
            List<Object> kept = new ArrayList<>(List.of(pk));
            rows.stream().filter(r -> r.stored).forEach(r -> kept.add(r.getPkValue()));
            // Stored rows of this parent that are missing from the collection are deleted, with pk
            // first in kept as the fid parameter.
            DB.update(null, "DELETE FROM " + p.itemType.getAlias() + " WHERE fid = ?" + (kept.size() > 1 ? " AND " + rowKey + " NOT IN ("
                    + String.join(", ", Collections.nCopies(kept.size() - 1, "?")) + ")" : ""), kept.toArray());
            long[] ids = genIds((int) rows.stream().filter(r -> r.getPkValue() == null || r.getPkValue().equals(0L)).count());
            int seq = 0, next = 0;
            for (DynamicObject row : rows) {
                Object rowPk = row.getPkValue();
                if (rowPk == null || rowPk.equals(0L)) row.set("id", rowPk = ids[next++]);
                seq++;
                // An entry row whose seq is 0 takes its 1-based position, so the third row gets 3.
                if (entry && row.getInt("seq") == 0) row.set("seq", seq);
                write(p.itemType, row, rowKey, rowPk, pk, row.stored);
            }
        }
    }

    private static Object toDb(DynamicProperty p, Object v) {
        if (p.isRef()) {
            if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
            // A null reference is written as "" when the referenced entity has a text key and as
            // 0L otherwise.
            return v != null ? v : EntityMetadataCache.textKey(p.refEntity) ? "" : 0L;
        }
        if ("boolean".equals(p.kind) && v != null && !(v instanceof Boolean)) return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        return v;
    }
}
