/* Stand-in of the platform's kd.bos.db.DB: runs SQL on the one H2 database (system property db.url), creating the metadata's tables at start. */
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class DB {
    private static final JdbcConnectionPool POOL;

    static {
        POOL = JdbcConnectionPool.create(System.getProperty("db.url", "jdbc:h2:mem:mds;DB_CLOSE_DELAY=-1"), "sa", "");
        POOL.setMaxConnections(64);
        try {
            createTables();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A new connection of the pool (auto-commit). */
    public static Connection connect() throws SQLException {
        return POOL.getConnection();
    }

    public interface Work<T> {
        T run(Connection c) throws Exception;
    }

    /** Runs on the thread's transaction, else on a connection of its own. */
    public static <T> T run(Work<T> work) {
        try {
            Connection tx = TX.current();
            if (tx != null) return work.run(tx);
            try (Connection c = connect()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static String trim(String sql) {
        sql = sql.trim();
        return sql.endsWith(";") ? sql.substring(0, sql.length() - 1) : sql;
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(trim(sql));
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) ps.setObject(i + 1, param(params[i]));
    }

    private static Object param(Object v) {
        if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) return new Timestamp(((Date) v).getTime());
        return v instanceof Character ? v.toString() : v;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /**
     * Every method of DB here leaves its route argument unread and runs the SQL on the one H2
     * pool, or on the thread's transaction if there is one, while the platform's DB uses the route
     * to choose which database the SQL runs on.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(trim(sql))) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> toDataSet(algoKey, rs, null, null));
    }

    /** The rows of a result set; names and types default to the columns' own (names in lower case). */
    public static DataSet toDataSet(String algoKey, ResultSet rs, String[] names, DataType[] types) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            DataType t = types != null && types[i] != null ? types[i] : typeOf(md.getColumnType(i + 1));
            fields[i] = new Field(names != null ? names[i] : md.getColumnLabel(i + 1).toLowerCase(), t);
        }
        DataSetBuilder b = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        while (rs.next()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < row.length; i++) row[i] = DataType.convertValue(fields[i].getDataType(), rs.getObject(i + 1));
            b.append(row);
        }
        return b.build();
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT: return DataType.LongType;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return DataType.IntegerType;
            case Types.DECIMAL: case Types.NUMERIC: return DataType.BigDecimalType;
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return DataType.DoubleType;
            case Types.BOOLEAN: case Types.BIT: return DataType.BooleanType;
            case Types.DATE: return DataType.DateType;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return DataType.TimestampType;
            default: return DataType.StringType;
        }
    }

    private static void createTables() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS t_standin_id START WITH 100000");
            Set<String> columns = new HashSet<>();
            try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'")) {
                while (rs.next()) columns.add(rs.getString(1) + "." + rs.getString(2));
            }
            for (String name : EntityMetadataCache.names()) {
                MainEntityType t = EntityMetadataCache.getDataEntityType(name);
                for (EntityType e : t.getAllEntities().values()) {
                    table(st, columns, e, e == t ? "fid " + (t.textPk ? "VARCHAR" : "BIGINT") + " PRIMARY KEY"
                            : "fentryid BIGINT PRIMARY KEY, fid BIGINT");
                    for (IDataEntityProperty p : e.getProperties()) {
                        DynamicProperty d = (DynamicProperty) p;
                        if ("mulref".equals(d.kind)) table(st, columns, d.itemType, "fpkid BIGINT PRIMARY KEY, fid BIGINT");
                    }
                }
            }
            Enumeration<URL> scripts = DB.class.getClassLoader().getResources("metadata/schema.sql");
            while (scripts.hasMoreElements()) {
                try (InputStream in = scripts.nextElement().openStream()) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*(\\n|$)")) {
                        if (!sql.isBlank()) st.execute(sql);
                    }
                }
            }
        }
    }

    private static void table(Statement st, Set<String> columns, DynamicObjectType t, String key) throws SQLException {
        String table = t.getAlias().toUpperCase();
        boolean exists = columns.stream().anyMatch(c -> c.startsWith(table + "."));
        List<String> defs = new ArrayList<>();
        if (!exists) {
            defs.add(key);
            for (String k : key.split(",")) columns.add(table + "." + k.trim().split(" ")[0].toUpperCase());
        }
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicProperty d = (DynamicProperty) p;
            if (d.isCollection() || d.name.equals("id") || !columns.add(table + "." + d.alias.toUpperCase())) continue;
            String def = d.alias + " " + columnType(d);
            if (exists) st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + def);
            else defs.add(def);
        }
        if (!exists) st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", defs) + ")");
    }

    private static String columnType(DynamicProperty p) {
        switch (p.kind) {
            case "int": return "INT DEFAULT 0";
            case "long": return "BIGINT DEFAULT 0";
            case "decimal": return "DECIMAL(38,10) DEFAULT 0";
            case "boolean": return "BOOLEAN DEFAULT FALSE";
            case "date": case "datetime": return "TIMESTAMP";
            case "ref": return EntityMetadataCache.textKey(p.refEntity) ? "VARCHAR DEFAULT ''" : "BIGINT DEFAULT 0";
            default: return "VARCHAR DEFAULT ''";
        }
    }
}
