// Stand-in for the host platform's query service (kd.bos API): flat rows over the records (kd.bos.stub.data.Query); not the
// real platform.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.algo.DataSets;
import kd.bos.stub.data.Query;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Query.run(entity, selectFields, filters, orderBy, top).toCollection();
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection c = query(entity, selectFields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Query q = Query.run(entity, selectFields, filters, orderBy, top);
        return DataSets.create(q.names, q.rows);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.load(entity, filters).isEmpty();
    }
}
