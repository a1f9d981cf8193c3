/*
 * Computes a daily average consumption for each inventory-level dimension set of a consumption
 * scheme and saves the result. It writes a record per dimension and the computed value onto the
 * matching inventory levels. calc first sums raw quantities per dimension when the scheme has
 * exception rules, and that average parameterises the exception filters. A second pass sums the
 * rows the filters keep for each configured date range, weights and divides the sum, and adds the
 * ranges together. It then applies the scheme's adjust factor and rounds. Records are then
 * appended or overwritten by dimension key, and the level fields, plus the reorder point for
 * reorder plans, are updated.
 */
package kd.scmc.invp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.invp.business.bean.DacExceptionFilter;
import kd.scmc.invp.business.bean.DacSummaryInfo;
import kd.scmc.invp.business.bean.DateRangeFilter;
import kd.scmc.invp.common.consts.InvLevelConstants;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.StringUtils;

public class DacModelHelper {
    private static final Log log = LogFactory.getLog(DacModelHelper.class);

    public static void calc(Object schemeId, List<Object> invLevelIdList) {
        DynamicObject dacSchemeDym = BusinessDataServiceHelper.loadSingleFromCache(schemeId,
                "invp_dailyavgcomsumption");
        DynamicObject matchDimensionDym =
                ModelFilterHelper.loadFullDym(dacSchemeDym.getDynamicObject("matchdimension"));
        DynamicObject modelDym = ModelFilterHelper.loadFullDym(dacSchemeDym.getDynamicObject("consumptionmodel"));
        Map<String, QFilter> srcFilterMap = ModelFilterHelper.buildSrcDataFilter(modelDym);
        Map<String, String> selectFieldMap = ModelFilterHelper.buildSelectFields(modelDym);
        MultiKeyMap<String, BidiMap<String, String>> fieldMap = ModelFilterHelper.buildFieldMap(modelDym);
        BidiMap<String, String> resultFieldMap = ModelFilterHelper.buildDimensionFieldMap();
        List<DateRangeFilter> dateRangeFilterList = buildDateRangeFilter(dacSchemeDym);
        List<DynamicObject> recordList = new ArrayList<>(4);
        List<Map<String, Object>> dimensionList = ModelFilterHelper.getDimensionMap(dacSchemeDym, invLevelIdList);
        DynamicObjectCollection exceptionEntry = dacSchemeDym.getDynamicObjectCollection("exceptionentry");
        Map<String, DacSummaryInfo> summaryInfoMap = new HashMap<>(dimensionList.size());
        // This first pass runs only when exception rules exist. Otherwise the average stays zero,
        // which does no harm because buildDacExceptionFilterList then returns an empty list.
        if (CollectionUtils.isNotEmpty(exceptionEntry)) {
            for (Map<String, Object> dimensionMap : dimensionList) {
                Map<String, QFilter> qFilterMap = new HashMap<>();
                Set<Map.Entry<String, QFilter>> entrySet = srcFilterMap.entrySet();
                // The same hashed key is computed again in the second pass and in buildRecord, so
                // the average found here is matched to its dimension there.
                String keycol = BalKeyHelper.calKeyStr(dimensionMap);
                DacSummaryInfo dacSummaryInfo = new DacSummaryInfo();
                // qFilterMap is rebuilt for each date range with the same entity keys, so each
                // entry is overwritten and holds only the current range's filter.
                for (DateRangeFilter dateRangeFilter : dateRangeFilterList) {
                    for (Map.Entry<String, QFilter> entryKey : entrySet) {
                        String entityKey = entryKey.getKey();
                        QFilter srcFilter = entryKey.getValue();
                        QFilter dimensionQFilter =
                                ModelFilterHelper.buildModelDimensionQFilter(matchDimensionDym, dimensionMap,
                                        fieldMap.get("invp_dac_model", entityKey));
                        String dateField = fieldMap.get("invp_dac_model", entityKey).get("billdate");
                        QFilter mergeFilter =
                                ModelFilterHelper.mergeFilter(srcFilter, dimensionQFilter,
                                        dateRangeFilter.getQFilter(dateField));
                        qFilterMap.put(entityKey, mergeFilter);
                    }
                    // All source entities are loaded as one union for this range. Every row's
                    // baseqty goes into the summary unfiltered.
                    try (DataSet dataSet = ModelFilterHelper.loadUnionDataSet(srcFilterMap.keySet(), selectFieldMap
                    , qFilterMap)) {
                        while (dataSet.hasNext()) {
                            Row row = dataSet.next();
                            BigDecimal baseQty = row.getBigDecimal("baseqty");
                            dacSummaryInfo.add(baseQty);
                        }
                    }
                }
                //统计均值
                summaryInfoMap.put(keycol, dacSummaryInfo);
            }
        }

        Map<Object, BigDecimal> updateLevelMap = new HashMap<>(dimensionList.size() * 2);
        for (Map<String, Object> dimensionMap : dimensionList) {
            Map<String, QFilter> qFilterMap = new HashMap<>();
            Set<Map.Entry<String, QFilter>> entrySet = srcFilterMap.entrySet();
            // dacQty accumulates one daily figure per date range.
            BigDecimal dacQty = new BigDecimal(0);
            String keycol = BalKeyHelper.calKeyStr(dimensionMap);
            DacSummaryInfo summaryInfo = summaryInfoMap.get(keycol);
            BigDecimal avgQty;
            if (null != summaryInfo) {
                avgQty = summaryInfo.avg();
            } else {
                avgQty = BigDecimal.ZERO;
            }
            //计算日均消耗量需要进行过滤的条件
            List<DacExceptionFilter> filterList = buildDacExceptionFilterList(dacSchemeDym, avgQty);
            for (DateRangeFilter dateRangeFilter : dateRangeFilterList) {
                for (Map.Entry<String, QFilter> entryKey : entrySet) {
                    String entityKey = entryKey.getKey();
                    QFilter srcFilter = entryKey.getValue();
                    QFilter dimensionQFilter =
                            ModelFilterHelper.buildModelDimensionQFilter(matchDimensionDym, dimensionMap,
                                    fieldMap.get("invp_dac_model", entityKey));
                    String dateField = fieldMap.get("invp_dac_model", entityKey).get("billdate");
                    QFilter mergeFilter =
                            ModelFilterHelper.mergeFilter(srcFilter, dimensionQFilter,
                                    dateRangeFilter.getQFilter(dateField));
                    qFilterMap.put(entityKey, mergeFilter);
                }
                BigDecimal summaryQty = new BigDecimal(0);
                try (DataSet dataSet = ModelFilterHelper.loadUnionDataSet(srcFilterMap.keySet(), selectFieldMap,
                        qFilterMap)) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        // A row is counted only if no exception filter rejects it. The first match
                        // stops the check.
                        boolean isAdd = true;
                        BigDecimal baseQty = row.getBigDecimal("baseqty");
                        for (DacExceptionFilter dacExceptionFilter : filterList) {
                            if (dacExceptionFilter.isFilterData(row, baseQty)) {
                                isAdd = false;
                                break;
                            }
                        }
                        if (isAdd) {
                            summaryQty = summaryQty.add(baseQty);
                        }
                    }
                }
                summaryQty = summaryQty.multiply(dateRangeFilter.getFactor());
                // Per range: the sum is multiplied by the range factor, then divided by the period
                // days at scale 4, rounding HALF_UP. Example: 300 × 0.5 / 30 = 5.0000. A
                // second range giving 70 × 0.5 / 7 = 5.0000 brings dacQty to 10.0000.
                BigDecimal dailyAvg = summaryQty.divide(dateRangeFilter.getPeriodDays(), 4, RoundingMode.HALF_UP);
                dacQty = dacQty.add(dailyAvg);
            }
            BigDecimal adjustfactor = dacSchemeDym.getBigDecimal("adjustfactor");
            // Multiplying by 1 is skipped. Example: dacQty 10.0000 with factor 1.2 gives 12.0000,
            // which is then rounded to 12.00 below.
            if (BigDecimal.ONE.compareTo(adjustfactor) != 0) {
                dacQty = dacQty.multiply(adjustfactor).setScale(4, RoundingMode.HALF_UP);
            }
            dacQty = dacQty.setScale(2, RoundingMode.HALF_UP);
            InvPlanHelper.maxValueCheck(dacQty);
            // The level map is keyed by inventory level id. updateInvLevelInfo loads levels by
            // these keys.
            Object invLevelId = dimensionMap.get("invlevelid");
            updateLevelMap.put(invLevelId, dacQty);
            DynamicObject record =
                    buildRecord(resultFieldMap, dimensionMap, dacSchemeDym, dacQty);
            recordList.add(record);
        }
        String updateType = dacSchemeDym.getString("updatetype");
        //构建日志记录
        saveDacRecord(recordList, "A".equals(updateType));
        //构建更新安全库存/再订货点的数据
        updateInvLevelInfo(dacSchemeDym, updateLevelMap);
    }

    @Deprecated
    public static void updateLogStatus(Object masterId, Object subTaskNo, String status, Date execTime, Exception e) {
        // Cost is the milliseconds elapsed since execTime. The log row must exist for the given
        // master and sub task numbers.
        long cost = System.currentTimeMillis() - execTime.getTime();
        QFilter filter = new QFilter("subtaskno", "=", subTaskNo.toString());
        filter.and("mastertaskno", "=", masterId.toString());
        DynamicObject task = BusinessDataServiceHelper.loadSingle("invp_dac_callog", filter.toArray());
        task.set("status", status);
        task.set("subtaskstart", execTime);
        task.set("msgusertime", cost);
        if (e != null) {
            String errMsg = parseMsg(e);
            // The plain field keeps at most the first 1500 characters. The tag field receives the
            // full message with its stack trace.
            task.set("errormsg", errMsg.length() > 1500 ? errMsg.substring(0, 1500) : errMsg);
            task.set("errormsg_tag", errMsg);
        }
        SaveServiceHelper.save(new DynamicObject[] {task});
    }

    /**
     * Builds the exception message followed by one "\r\n at frame" line for each stack element.
     */
    private static String parseMsg(Exception e) {
        StringBuilder msgStr = new StringBuilder();
        msgStr.append(e.getMessage());
        StackTraceElement[] stackTrace = e.getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace) {
            msgStr.append("\r\n at ").append(stackTraceElement);
        }
        return msgStr.toString();
    }

    private static void updateInvLevelInfo(DynamicObject dacSchemeDym, Map<Object, BigDecimal> updateLevelMap) {
        String planType = dacSchemeDym.getString("mainplantype");
        String invLevelFieldKey = dacSchemeDym.getString("invlevelfieldkey");
        // With no target field configured, nothing on the inventory levels is changed.
        if (StringUtils.isBlank(invLevelFieldKey)) {
            log.info("没有配置库存水位信息字段，无需更新");
            return;
        }
        Set<String> selectFields = buildSelectedFields(invLevelFieldKey);
        // Only the fields the update and the reorder recalculation need are loaded. Each level is
        // then matched to its computed value by primary key.
        DynamicObject[] invLevels = BusinessDataServiceHelper.load("invp_invlevel", String.join(",", selectFields),
                new QFilter("id", "in", updateLevelMap.keySet()).toArray());
        for (DynamicObject invLevel : invLevels) {
            Object pkValue = invLevel.getPkValue();
            //计算得出的日均消耗量
            BigDecimal dacQty = updateLevelMap.get(pkValue);
            //设置日均消耗量
            invLevel.set(invLevelFieldKey, dacQty);
            // The reorder recalculation runs after the configured field has been set. It reads its
            // consumption from "dailyconsume".
            reCalFieldsValue(invLevel, planType);
        }
        SaveServiceHelper.update(invLevels, OperateOption.create());
    }

    /**
     * The configured field is added to the fixed set. If it is one of the fixed names, the set
     * keeps a single entry.
     */
    private static Set<String> buildSelectedFields(String invLevelField) {
        Set<String> selectFields = new HashSet<>(6);
        selectFields.add("reorder");
        selectFields.add("safeinv");
        selectFields.add("leadtime");
        selectFields.add("dailyconsume");
        selectFields.add(invLevelField);
        selectFields.add("id");
        return selectFields;
    }

    private static void reCalFieldsValue(DynamicObject invLevel, String planType) {
        BigDecimal dacQty = invLevel.getBigDecimal("dailyconsume");
        // The reorder point is recalculated only for the reorder plan type and a positive daily
        // consumption. Example: safeinv 20, leadtime 3 and consumption 10.5 give 20 + 31.5 =
        // 51.50.
        if (InvLevelConstants.PLAN_TYPE_REORDER.equals(planType) && dacQty.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal safeInv = invLevel.getBigDecimal("safeinv");
            BigDecimal leadTime = invLevel.getBigDecimal("leadtime");
            BigDecimal reOrder =
                    safeInv.add(leadTime.multiply(dacQty)).setScale(2, RoundingMode.HALF_UP);
            InvPlanHelper.maxValueCheck(reOrder);
            invLevel.set("reorder", reOrder);
        }
    }

    private static DynamicObject buildRecord(BidiMap<String, String> resultFieldMap,
                                             Map<String, Object> dimensionMap,
                                             DynamicObject schemaDym,
                                             BigDecimal dailyAvgCnt) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("invp_dac_record");
        record.set("schema", schemaDym);
        record.set("createtime", new Date());
        record.set("consumeperday", dailyAvgCnt);
        // Each dimension is copied to the record field mapped to it. invlevelid is left out,
        // matching the key computation.
        for (Map.Entry<String, Object> dimensionEntry : dimensionMap.entrySet()) {
            String dimensionField = dimensionEntry.getKey();
            if ("invlevelid".equals(dimensionField)) {
                continue;
            }
            String recordField = resultFieldMap.get(dimensionField);
            Object val = dimensionEntry.getValue();
            record.set(recordField, val);
        }
        // The stored keycol together with the scheme lets a later overwrite run find this record
        // again.
        String keycol = BalKeyHelper.calKeyStr(dimensionMap);
        record.set("keycol", keycol);
        return record;
    }

    /**
     * One filter is built for each exception row, each sharing the same average quantity for this
     * dimension.
     */
    private static List<DacExceptionFilter> buildDacExceptionFilterList(DynamicObject dacSchemeDym,
                                                                        BigDecimal avgBaseQty) {
        DynamicObjectCollection cfgRows = dacSchemeDym.getDynamicObjectCollection("exceptionentry");
        List<DacExceptionFilter> filterList = new ArrayList<>(cfgRows.size());
        for (DynamicObject cfgRow : cfgRows) {
            String filter = cfgRow.getString("preruleformula_tag");
            BigDecimal overpercent = cfgRow.getBigDecimal("overpercent");
            BigDecimal underpercent = cfgRow.getBigDecimal("underpercent");
            DacExceptionFilter dacExceptionFilter =
                    new DacExceptionFilter("invp_dac_model", filter, avgBaseQty, overpercent, underpercent);
            filterList.add(dacExceptionFilter);
        }
        return filterList;
    }

    private static void saveDacRecord(List<DynamicObject> records, boolean isAppend) {
        if (isAppend) {
            log.info("追加写入日志记录，总计 {} 条", records.size());
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            return;
        }
        // Records that already exist take over the old id and move to the update list. The rest
        // stay in records and are saved as new.
        List<DynamicObject> updateRecordList = new ArrayList<>(records.size());
        Iterator<DynamicObject> iterator = records.iterator();
        Set<Long> oldIds = new HashSet<>(records.size());
        while (iterator.hasNext()) {
            DynamicObject record = iterator.next();
            Long pkId = findHistory(record);
            if (null != pkId) {
                record.set("id", pkId);
                updateRecordList.add(record);
                oldIds.add(pkId);
                iterator.remove();
            }
        }
        if (CollectionUtils.isNotEmpty(updateRecordList)) {
            log.info("覆盖写入日志记录，总计 {} 条", updateRecordList.size());
            //覆盖写入逻辑，先删除后更新
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    DeleteServiceHelper.delete("invp_dac_record", new QFilter("id", "in", oldIds).toArray());
                    SaveServiceHelper.save(updateRecordList.toArray(new DynamicObject[0]));
                } catch (Exception exception) {
                    log.error("更新现有日均消耗量失败，安全库存id：{}", oldIds);
                    txHandle.markRollback();
                    throw exception;
                }
            }
        }
        if (CollectionUtils.isNotEmpty(records)) {
            log.info("新增写入日志记录，总计 {} 条", records.size());
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    private static Long findHistory(DynamicObject record) {
        QFilter filter = buildRecordQFilter(record);
        // The lookup uses keycol and scheme id. If several rows match, only one id is returned.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("invp_dac_record", "id", filter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getLong("id");
        }
        return null;
    }

    private static QFilter buildRecordQFilter(DynamicObject dynamicObject) {
        String keycol = dynamicObject.getString("keycol");
        Long schemaId = dynamicObject.getDynamicObject("schema").getLong("id");
        QFilter qFilter = new QFilter("keycol", "=", keycol);
        qFilter.and("schema", "=", schemaId);
        return qFilter;
    }

    /**
     * One filter is built for each match-entry row, relative to today, carrying that row's
     * weighting factor. No rows means calc sums nothing and every dacQty is zero.
     */
    private static List<DateRangeFilter> buildDateRangeFilter(DynamicObject cfgDym) {
        Date today = KDDateUtils.today();
        List<DateRangeFilter> filterList = new ArrayList<>(4);
        DynamicObjectCollection rows = cfgDym.getDynamicObjectCollection("matchentry");
        for (DynamicObject row : rows) {
            Integer preYear = row.getInt("dateselector");
            Integer start = row.getInt("begindate");
            Integer end = row.getInt("enddate");
            BigDecimal factor = row.getBigDecimal("factor");
            DateRangeFilter dateRangeFilter =
                    new DateRangeFilter(today, preYear, start, end, factor);
            filterList.add(dateRangeFilter);
        }
        return filterList;
    }

}
