// Stand-in for the host platform's raw SQL access (kd.bos API) on the stand-in's one H2 database, the same tables the ORM
// stand-in writes. "select top n" and a trailing ";" are read as H2 reads them. Not the real platform.
package kd.bos.db;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.stub.algo.DataSets;
import kd.bos.stub.data.Db;
import kd.bos.stub.data.Store;

public class DB {
    private DB() {
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Db.update(sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Db.batch(sql, params);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Db.query(sql, params, handler::handle);
    }

    /** Column names are the lower-case labels of the result. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Db.query(sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[names.length];
                for (int i = 0; i < r.length; i++) {
                    r[i] = rs.getObject(i + 1);
                }
                rows.add(r);
            }
            return DataSets.create(names, rows);
        });
    }

    public static long genGlobalLongId() {
        return Store.genId();
    }
}
