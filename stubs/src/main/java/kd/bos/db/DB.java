/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Runs SQL for real on one in-memory H2 database (all routes share it). The tables come from every
 * schema.sql (the project's tables) and host-schema.sql (other products' tables) on the class path.
 * Ids come from one sequence.
 */
public class DB {
    private static final AtomicLong SEQ = new AtomicLong(1_000_000_000_000_000L);
    private static Connection connection;

    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
                for (String name : new String[] {"host-schema.sql", "schema.sql"}) {
                    Enumeration<URL> urls = DB.class.getClassLoader().getResources(name);
                    while (urls.hasMoreElements()) {
                        try (InputStream in = urls.nextElement().openStream(); Statement st = connection.createStatement()) {
                            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
                                if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                                    st.execute(sql);
                                }
                            }
                        }
                    }
                }
                connection.setAutoCommit(!kd.bos.db.tx.TX.inTX());
            } catch (Exception e) {
                connection = null;
                throw new RuntimeException("Cannot set up the database: " + e.getMessage(), e);
            }
        }
        return connection;
    }

    /** An outermost transaction scope (kd.bos.db.tx.TX) begins: SQL writes wait for its end. */
    public static synchronized void beginTX() {
        try {
            if (connection != null) {
                connection.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw fail("BEGIN", e);
        }
    }

    /** The outermost transaction scope ends: its SQL writes are rolled back or committed. */
    public static synchronized void endTX(boolean rollback) {
        try {
            if (connection != null && !connection.getAutoCommit()) {
                if (rollback) {
                    connection.rollback();
                }
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw fail(rollback ? "ROLLBACK" : "COMMIT", e);
        }
    }

    /** Drops every table and row; the next use creates the schema anew (a run's fresh start). */
    public static synchronized void reset() {
        if (connection != null) {
            try (Statement st = connection.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw fail("DROP ALL OBJECTS", e);
            }
            connection = null;
        }
        kd.bos.orm.TableSync.reset();
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof DynamicObject) {
                p = ((DynamicObject) p).getPkValue();
            }
            if (p instanceof java.util.Date && !(p instanceof Timestamp) && !(p instanceof java.sql.Date)) {
                p = new Timestamp(((java.util.Date) p).getTime());
            } else if (p instanceof Boolean) {
                p = (Boolean) p ? "1" : "0";
            } else if (p instanceof Enum || p instanceof Character) {
                p = p.toString();
            }
            ps.setObject(i + 1, p);
        }
    }

    private static RuntimeException fail(String sql, Exception e) {
        return new RuntimeException("SQL failed: " + sql + " - " + e.getMessage(), e);
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            Field[] fields = new Field[n];
            for (int i = 0; i < n; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1), type(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[n];
                for (int i = 0; i < n; i++) {
                    r[i] = fields[i].getDataType().convertValue(rs.getObject(i + 1));
                }
                rows.add(r);
            }
            return new DataSet(new RowMeta(fields), rows);
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    private static DataType type(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw fail(sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        Object[] before = kd.bos.orm.TableSync.before(sql);
        try (PreparedStatement ps = prepare(sql, params)) {
            int n = ps.executeUpdate();
            kd.bos.orm.TableSync.after(before);
            return n;
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Object[] before = kd.bos.orm.TableSync.before(sql);
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            int[] n = ps.executeBatch();
            kd.bos.orm.TableSync.after(before);
            return n;
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static long genGlobalLongId() {
        return SEQ.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = SEQ.incrementAndGet();
        }
        return ids;
    }

    public static long genLongId(String table) {
        return genGlobalLongId();
    }

    public static long[] genLongIds(String table, int count) {
        return genGlobalLongIds(count);
    }

    public static String genStringId(String table) {
        return String.valueOf(genGlobalLongId());
    }
}
