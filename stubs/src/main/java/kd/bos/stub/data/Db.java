// Stand-in internal (not a platform API): the one in-memory H2 database behind the ORM stand-in and
// kd.bos.db.DB; a connection per thread, transactions with savepoints for nested ones.
package kd.bos.stub.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;

public final class Db {
    public static final String URL = "jdbc:h2:mem:kdhost;DB_CLOSE_DELAY=-1";
    private static final ThreadLocal<Connection> CONN = new ThreadLocal<>();
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    private static volatile boolean ready;

    private Db() {
    }

    /** This thread's connection; the first one creates the tables of every metadata file. */
    public static Connection conn() {
        try {
            Connection c = CONN.get();
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection(URL, "sa", "");
                CONN.set(c);
                init();
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void init() {
        if (ready) {
            return;
        }
        ready = true;
        for (String n : Meta.all()) {
            try {
                MainEntityType t = Meta.get(n);
                if (t != null) {
                    Store.ensure(t);
                }
            } catch (RuntimeException e) {
                System.err.println("WARN metadata " + n + ": " + e.getMessage());
            }
        }
    }

    /** The host's SQL dialect read as H2's: "select top n ...", a trailing ";". */
    public static String translate(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)^select\\s+top\\s+(\\d+)\\s+(.*)$").matcher(s);
        return m.matches() ? "select " + m.group(2) + " limit " + m.group(1) : s;
    }

    public static Object bindable(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn().prepareStatement(translate(sql));
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, bindable(params[i]));
        }
        return ps;
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int[] batch(String sql, List<Object[]> rows) {
        try (PreparedStatement ps = conn().prepareStatement(translate(sql))) {
            for (Object[] r : rows) {
                for (int i = 0; i < r.length; i++) {
                    ps.setObject(i + 1, bindable(r[i]));
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public interface RsFunction<T> {
        T apply(ResultSet rs) throws Exception;
    }

    public static <T> T query(String sql, Object[] params, RsFunction<T> f) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return f.apply(rs);
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Rows as maps of upper-case column label to value. */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        return query(sql, params, rs -> {
            List<Map<String, Object>> l = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    m.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                l.add(m);
            }
            return l;
        });
    }

    /** A transaction handle: the outermost commits or rolls back, nested ones use savepoints. */
    public static final class Tx implements AutoCloseable {
        private final Savepoint savepoint;
        private boolean rollback;
        private boolean closed;

        Tx(Savepoint savepoint) {
            this.savepoint = savepoint;
        }

        public void markRollback() {
            rollback = true;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            Connection c = conn();
            int[] d = DEPTH.get();
            try {
                d[0]--;
                if (savepoint != null) {
                    if (rollback) {
                        c.rollback(savepoint);
                    }
                } else {
                    if (rollback) {
                        c.rollback();
                    } else {
                        c.commit();
                    }
                    c.setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static Tx begin() {
        Connection c = conn();
        int[] d = DEPTH.get();
        try {
            Savepoint sp = null;
            if (d[0] == 0) {
                c.setAutoCommit(false);
            } else {
                sp = c.setSavepoint();
            }
            d[0]++;
            return new Tx(sp);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
