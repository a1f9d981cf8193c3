/*
 * Keeps the run state of an inventory plan calculation in the distributed cache invPlanCalc and
 * writes it to the plan log tables. Every cache entry is keyed by the calculation number: the
 * number itself holds the status, number plus rate holds the progress and number plus runbatchnum
 * holds the batches still running. decreaseRunningBatchNum and updateLogRate hold a distributed
 * lock on the calculation number around their read-modify-write, and clear removes all three keys.
 * processLogInfo closes the T_INVP_PLANLOG row from the cached status, updateLogRate mirrors
 * progress into that row, and updateInvPlanEntryLog writes one step's result to
 * T_INVP_PLANLOGENTRY.
 */
package kd.scmc.invp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.pojo.InvPlanStepResult;
import kd.scmc.invp.common.consts.InvPlanLogConstants;

/**
 * Description: 库存水位计划日志辅助
 */
public class InvpLogHelper {
    /**
     * 更新日志结束信息
     */
    public static void processLogInfo(DynamicObject invPlanLog, String calcNum) {
        // 更新执行日志
        List<Object> paramList = new ArrayList<>();

        // The cached status decides the final one; apart from the two cases below, the value is
        // written unchanged.
        String calStatus = getPlanLogStatus(calcNum);
        if (StringUtils.isEmpty(calStatus)) {
            // 缓存中无状态时视为用户终止
            calStatus = InvPlanLogConstants.STATUS_USER_STOP;
        }
        if (calStatus.equals(InvPlanLogConstants.STATUS_RUNNING)) {
            // 仍为运行中时视为失败
            calStatus = InvPlanLogConstants.STATUS_FAIL;
        }
        Date startTime = invPlanLog.getDate(InvPlanLogConstants.START_TIME);
        Date endTime = TimeServiceHelper.now();
        paramList.add(endTime);
        // Elapsed time in minutes to four decimals, rounded up: 90000 ms gives 1.5000, and 1 ms
        // gives 0.0001 rather than zero.
        String timeSpan = (new BigDecimal(String.valueOf(endTime.getTime() - startTime.getTime()))).divide(new BigDecimal("60000"), 4, RoundingMode.UP).toPlainString();
        paramList.add(timeSpan);
        paramList.add(calStatus);
        // Progress is forced to 100 only on success; this parameter sits in the same position as
        // its placeholder in the SQL below, so the two must change together.
        if (InvPlanLogConstants.STATUS_SUCCESS.equals(calStatus)) {
            paramList.add(100);
        }
        paramList.add(invPlanLog.getLong("id"));
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE T_INVP_PLANLOG SET FENDTIME = ?,FTIMESPAN = ? ,FSTATUS = ? ");
        if (InvPlanLogConstants.STATUS_SUCCESS.equals(calStatus)) {
            sql.append(",FPROCESSRATE = ?");
        }
        sql.append(" WHERE FID  = ?");
        DB.execute(DBRoute.of("scm"), sql.toString(), paramList.toArray());
    }

    /**
     * 日志状态
     * @param calcNum 日志计算参数
     */
    public static String getPlanLogStatus(String calcNum){
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
        return sessionLessCache.get(calcNum);
    }

    /**
     * 日志状态
     * @param calcNum 日志计算参数
     */
    public static void setPlanLogStatus(String calcNum, String status){
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
        sessionLessCache.put(calcNum,status);
    }

    /**
     * 日志进度
     * @param calcNum 日志计算参数
     */
    public static void initLogRate(String calcNum){
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
        // Progress starts at 0; updateLogRate adds to this value and does nothing while it is
        // absent, so this must run first.
        sessionLessCache.put(calcNum+"rate","0");
    }

    /**
     * 全部批次数
     * @param calcNum calcNum
     * @param batchNum 批次数
     */
    public static void initRunningBatchNum(String calcNum, int batchNum){
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
        // Stored as text, like every value in this cache.
        sessionLessCache.put(calcNum+"runbatchnum",batchNum+"");
    }

    /**
     * 运行批次数减一
     * @param calcNum calcNum
     */
    public static void decreaseRunningBatchNum(String calcNum){
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
        int runningCount = 0;
        // The lock on the calculation number keeps two finishing batches from reading the same
        // count; with 3 stored, two decrements leave 1.
        DLock dLock = DLock.create(calcNum);
        try {
            dLock.lock();
            String runNumber = sessionLessCache.get(calcNum + "runbatchnum");
            if (StringUtils.isEmpty(runNumber)) {
                // A missing count is left missing rather than created; the finally block still
                // releases the lock.
                return;
            }
            runningCount = Integer.parseInt(runNumber) - 1;
            sessionLessCache.put(calcNum + "runbatchnum", runningCount + "");
        } finally {
            dLock.unlock();
        }
    }

    /**
     * 获取批次数
     * @param calcNum calcNum
     */
    public static int getRunningBatchNum(String calcNum){
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
        // Read without the lock, so the result is only a snapshot; a missing count reads as 0.
        String runNum = sessionLessCache.get(calcNum + "runbatchnum");
        if (StringUtils.isEmpty(runNum)) {
            return 0;
        }
        return Integer.parseInt(runNum);
    }

    /**
     * 更新计划运行进度
     * @param calcNum 日志计算参数
     */
    public static void updateLogRate(String calcNum, int rate, Long logId){
        DLock dLock = DLock.create(calcNum);
        try {
            dLock.lock();
            // rate is a delta added to the cached progress: 40 cached plus 15 gives 55, written to
            // FPROCESSRATE and then to the cache.
            String logRate = getLogRate(calcNum);
            if (StringUtils.isEmpty(logRate)) {
                return;
            }
            int newRate = Integer.parseInt(logRate) + rate;
            // The update commits in its own new transaction, apart from the caller's; it runs
            // before the cache write, so a failed update leaves the cached progress unchanged.
            try (TXHandle txHandle = TX.requiresNew()) {
                DB.execute(DBRoute.of("scm"), "UPDATE T_INVP_PLANLOG SET FPROCESSRATE = ? WHERE FID = ?", new Object[]{newRate, logId});
            }
            setLogRate(calcNum, newRate);
        } finally {
            dLock.unlock();
        }
    }

    /**
     * 获取计划运行进度
     * @param calcNum 日志计算参数
     */
    public static String getLogRate(String calcNum){
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
        return sessionLessCache.get(calcNum+"rate");
    }

    /**
     * 更新计划运行进度
     * @param calcNum 日志计算参数
     */
    public static void setLogRate(String calcNum, int logRate){
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
        // No lock here; updateLogRate calls it while holding the calculation number's lock.
        sessionLessCache.put(calcNum+"rate",String.valueOf(logRate));
    }

    /**
     * 清理
     * @param calcNum 日志计算参数
     */
    public static void clear(String calcNum){
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
        // Removes the status, progress and batch count entries together.
        sessionLessCache.remove(calcNum);
        sessionLessCache.remove(calcNum+"rate");
        sessionLessCache.remove(calcNum+"runbatchnum");
    }


    /**
     * 更新运行日志的步骤内容
     * @param entryId 分录id
     * @param stepResult InvPlanStepResult
     */
    public static void updateInvPlanEntryLog(Long entryId, InvPlanStepResult stepResult){
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE T_INVP_PLANLOGENTRY SET ");
        sql.append("FPROCESSDATA = ?");
        sql.append(",FSTEPTIMESPAN = ?");
        sql.append(",FSTEPRESULT = ?");
        sql.append(",FDETAILMSG = ?");
        sql.append(",FDETAILMSG_TAG = ? ");
        sql.append("WHERE FENTRYID = ?;");

        // Parameters follow the placeholder order above, ending with the entry id for the WHERE
        // clause.
        List<Object> params = new ArrayList<>();
        params.add(stepResult.getProcessData());
        params.add(stepResult.getStepTimeSpan());
        params.add(stepResult.getStepResult());
        String detailMsg = stepResult.getDetailMsg();
        // FDETAILMSG gets at most the first 50 characters while FDETAILMSG_TAG gets the whole
        // text; an 80-character message stores 50 and 80 characters.
        if (detailMsg.length() > 50) {
            params.add(detailMsg.substring(0, 50));
        } else {
            params.add(detailMsg);
        }
        params.add(detailMsg);
        params.add(entryId);

        // As in updateLogRate, the write commits in its own new transaction.
        try (TXHandle txHandle = TX.requiresNew()) {
            DB.execute(DBRoute.of("scm"), sql.toString(), params.toArray());
        }
    }
}
