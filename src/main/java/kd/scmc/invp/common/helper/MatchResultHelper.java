/*
 * Buffers match-detail entry rows in memory and writes them to T_INVP_MATCHDETAIL_ENTRY with
 * batched parameterised inserts on the "scm" route, and deletes match results that have no entry
 * rows. Callers get a default row from newEntry, fill positions through getFieldIndexMap, and pass
 * it to addEntry, which flushes every 100 rows. saveEntry must be called after the last addEntry,
 * or up to 99 buffered rows are never written. The buffer is per-instance state, so each producer
 * of rows should use its own instance.
 */
package kd.scmc.invp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scmc.invp.common.consts.InvpMatchDetailConstants;

public class MatchResultHelper {
    /**
     * Pending rows not yet inserted; each array is bound positionally to the 29 placeholders of
     * ENTRY_INSERT_SQL.
     */
    private List<Object[]> entryList = new ArrayList<>();
    private int BATCH_SIZE = 100;

    /**
     * Column order here defines the array positions used by newEntry and getFieldIndexMap; adding
     * a column means changing all three together.
     */
    private String ENTRY_INSERT_SQL = "INSERT INTO T_INVP_MATCHDETAIL_ENTRY\n"
            + "(FID, FENTRYID, FSEQ, FMATERIALID, FDEMANDORGID, FBILLNO, FDEMANDDATE, FEXCEPTION, FEXCEPTION_TAG, FSUPPLYORGID, FSUPPLYBILLNO, FSUPPLYDATE, FADJUSTSUGGEST, FADJUSTDATE, FWAREHOUSEID, FLOCATIONID,\n"
            + " FDEMBILLTYPEID, FDEMBILLSEQ, FBASEUNITID, FSRCDEMANDQTY, FDEMANDQTY, FSUPPLYBILLTYPEID, FSUPPLYBILLSEQ, FSUPINVSTATUSID, FSUPINVTYPEID, FSUPPLYQTY, FSRCSUPPLYQTY, FADJUSTQTY, FEXCEPTIONNUMID)\n"
            + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";


    /**
     * 缓存分录行，达到批量大小时写入数据库
     *
     * @param entry 分录行数据
     */
    public void addEntry(Object[] entry) {
        entryList.add(entry);
        // Flushes at exactly 100 rows; clearing afterwards keeps already inserted rows from being
        // inserted again on the next flush.
        if (entryList.size() >= BATCH_SIZE) {
            DB.executeBatch(DBRoute.of("scm"), ENTRY_INSERT_SQL, entryList);
            entryList.clear();
        }
    }

    /**
     * 将剩余缓存的分录行写入数据库
     */
    public void saveEntry() {
        // An empty buffer skips the database call, so calling this twice in a row is harmless.
        if (entryList.size() > 0) {
            DB.executeBatch(DBRoute.of("scm"), ENTRY_INSERT_SQL, entryList);
            entryList.clear();
        }
    }

    /**
     * Returns a fresh 29-element row in column order: ids default to 0L, text to a single space,
     * quantities to BigDecimal.ZERO, the three dates to null, and position 12 (adjustsuggest) to
     * ADVISE_NOT_CHANGE.
     */
    public Object[] newEntry() {
        return new Object[]{
                0L, 0L, 0, 0L,
                0L, " ", null, " ", " ",
                0L, " ", null, InvpMatchDetailConstants.ADVISE_NOT_CHANGE, null,
                0L, 0L, 0L, 0,
                0L, BigDecimal.ZERO, BigDecimal.ZERO, 0L,
                0, 0L, 0L, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, 0L
        };
    }

    /**
     * Maps field keys to array positions in column order, e.g. "supplyqty" to 25 so row[25] binds
     * FSUPPLYQTY; a new map is built on every call.
     */
    public Map<String, Integer> getFieldIndexMap() {
        Map<String, Integer> fieldIndexMap = new HashMap<>(16);
        fieldIndexMap.put("id", 0);
        fieldIndexMap.put("entryid", 1);
        fieldIndexMap.put("seq", 2);
        fieldIndexMap.put("material", 3);
        fieldIndexMap.put("demandorg", 4);
        fieldIndexMap.put("billno", 5);
        fieldIndexMap.put("demanddate", 6);
        fieldIndexMap.put("exception", 7);
        fieldIndexMap.put("exception_tag", 8);
        fieldIndexMap.put("supplyorg", 9);
        fieldIndexMap.put("supplybillno", 10);
        fieldIndexMap.put("supplydate", 11);
        fieldIndexMap.put("adjustsuggest", 12);
        fieldIndexMap.put("adjustdate", 13);
        fieldIndexMap.put("warehouse", 14);
        fieldIndexMap.put("location", 15);
        fieldIndexMap.put("dembilltype", 16);
        fieldIndexMap.put("dembillseq", 17);
        fieldIndexMap.put("baseunit", 18);
        fieldIndexMap.put("srcdemandqty", 19);
        fieldIndexMap.put("demandqty", 20);
        fieldIndexMap.put("supplybilltype", 21);
        fieldIndexMap.put("supplybillseq", 22);
        fieldIndexMap.put("supinvstatus", 23);
        fieldIndexMap.put("supinvtype", 24);
        fieldIndexMap.put("supplyqty", 25);
        fieldIndexMap.put("srcsupplyqty", 26);
        fieldIndexMap.put("adjustqty", 27);
        fieldIndexMap.put("exceptionnum", 28);
        return fieldIndexMap;
    }


    /**
     * 若匹配结果没有任何分录，则删除该匹配结果
     *
     * @param matchResultId 匹配结果id
     */
    public void deleteEmptyMatchResult(Long matchResultId) {
        // A null id does nothing; "top 1" is enough because only the presence of an entry row
        // matters.
        if (matchResultId != null) {
            String dbRouteKey = MetadataServiceHelper.getDataEntityType("invp_match_detail").getDBRouteKey();
            String sql = "select top 1 fid from t_invp_matchdetail_entry where fid = ?";
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of(dbRouteKey), sql,
                    new Object[]{matchResultId})) {
                boolean exists = dataSet.hasNext();
                if (!exists) {
                    QFilter filter = new QFilter("id", "=", matchResultId);
                    DeleteServiceHelper.delete("invp_match_detail", filter.toArray());
                }
            }
        }
    }
}
