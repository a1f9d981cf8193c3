/*
 * Static helpers for an inventory-plan run. doInvPlan and doCalcByOneBatch turn a parameter map
 * into work for InvPlanStepExecutor; the batch path first rebuilds an InvPlanContext through
 * buildBatchContext, which parses text-typed values. initInvLevel loads the inventory-level
 * records named in the context's calculation range, using the column list from
 * getInvLevelSelector. For periodic plans it also derives order period and target inventory days
 * from supply days, writes them back in one batch update and stores all levels in the context.
 * getInvPlanSchemeDynamicObj expands a scheme's references into loaded objects, and the remaining
 * methods format errors, build match keys and check dates and numbers.
 */
package kd.scmc.invp.common.helper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.pojo.InvLevelDimension;
import kd.scmc.invp.business.pojo.InvPlanContext;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.step.InvPlanStepExecutor;
import kd.scmc.invp.common.consts.InvLevelConstants;

/**
 * <p>Title:InvPlanHelper 库存计划帮助工具类
 *
 */
public class InvPlanHelper {

    /**
     * 库存计划日志
     */
    private static Log logger = LogFactory.getLog("kd.scmc.invp.common.helper.InvPlanHelper");

    /**
     * 最大值
     */
    private static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999");

    /**
     * 库存计划执行
     *
     * @param params 参数
     */
    public static Long doInvPlan(Map<String, Object> params) {
        // 规划组织、规划日期、方案、超时时间、调试模式
        Long planOrg = (Long) params.get("planOrg");
        // These values are cast directly, so callers must pass Long ids and a Date; unlike
        // buildBatchContext, no text is parsed here.
        Date planDate = (Date) params.get("planDate");
        Long schemeId = (Long) params.get("schemeId");
        // Absent keys fall back to 3600 and false, but getOrDefault returns a stored null as is,
        // and unboxing that null to int or boolean throws.
        int outTime = (int) params.getOrDefault("outTime", 3600);
        boolean debugMode = (boolean) params.getOrDefault("debugMode", false);

        // 开始执行库存计划
        InvPlanStepExecutor executor =
            new InvPlanStepExecutor(schemeId, planOrg, planDate, outTime, debugMode);

        // All of the run's work happens inside execute; this method only unpacks the parameters
        // and returns the executor's result.
        return executor.execute();
    }

    /**
     * 获取错误日志信息
     *
     * @param e 异常信息
     * @return 错误日志
     */
    public static String getExceptionMessage(Throwable e) {
        // The full exception and stack are logged before formatting, so the log keeps the detail
        // even when the returned text is shortened.
        logger.error(e.getMessage(), e);
        StringBuilder builder = new StringBuilder();
        // Business exceptions carry a user-facing message, so only that message is returned, with
        // no stack lines.
        if (e instanceof KDBizException) {
            return e.getMessage();
        } else {
            // When a cause exists, the cause and its frames are reported instead of the wrapper,
            // whose own text is not appended at all.
            if (e.getCause() != null) {
                builder.append(e.getCause()).append("\n");
                int i = 0;
                for (StackTraceElement stackTraceElement : e.getCause().getStackTrace()) {
                    builder.append(stackTraceElement).append("\n");
                    // The counter caps output at ten frames: with 25 frames, ten frame lines are
                    // written followed by one "..." line; with exactly 10 frames the tenth still
                    // triggers the "..." line.
                    if (++i >= 10) {
                        builder.append("...").append("\n");
                        break;
                    }
                }
            } else {
                // Without a cause, the exception's own text and frames are used, with the same
                // ten-frame cap.
                builder.append(e).append("\n");
                int i = 0;
                for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                    builder.append(stackTraceElement).append("\n");
                    if (++i >= 10) {
                        builder.append("...").append("\n");
                        break;
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Every text resolves against the fixed "scmc-invp-form" resource project, so callers supply
     * only the description, resource id and format arguments.
     */
    public static String loadKDString(String description, String resourceId, Object... args) {
        return ResManager.loadKDString(description, resourceId, "scmc-invp-form",
            args);
    }

    /**
     * 获取单据操作错误日志
     *
     * @param operateResult 操作结果
     * @return 错误日志
     */
    public static String getBillOperateErrorMsg(OperationResult operateResult) {
        StringBuilder errorMsgBuilder = new StringBuilder();
        // The overall result message, when present, opens the text on its own line.
        if (!StringUtils.isEmpty(operateResult.getMessage())) {
            errorMsgBuilder.append(operateResult.getMessage()).append("\n");
        }
        List<IOperateInfo> allErrorOrValidateInfo = operateResult.getAllErrorOrValidateInfo();
        // Messages are grouped per primary key so each bill's errors appear together under one
        // heading.
        Map<String, String> errorMap = getOperateErrorMsg(allErrorOrValidateInfo);
        // Keyed by the string form of the primary key, as errorMap is.
        Map<String, String> billNos = new HashMap<>();
        operateResult.getBillNos().forEach((pk, billNo) -> billNos.put(String.valueOf(pk), billNo));

        // HashMap iteration puts bills in no fixed order; the bill-number line is written only
        // when a number is known for that key, while the grouped messages are always appended.
        for (Map.Entry<String, String> error : errorMap.entrySet()) {
            if (!StringUtils.isEmpty(billNos.get(error.getKey()))) {
                errorMsgBuilder.append(ResManager.loadKDString("单据编码：", "InvPlanSavePlanOrder_0",
                    "scmc-invp-form", new Object[0])).append(billNos.get(error.getKey()))
                    .append("\n");
            }
            errorMsgBuilder.append(error.getValue());
        }
        return errorMsgBuilder.toString();
    }

    /**
     * 获取操作错误消息
     *
     * @param allErrorOrValidateInfo 错误信息
     * @return 错误信息
     */
    public static Map<String, String> getOperateErrorMsg(List<IOperateInfo> allErrorOrValidateInfo) {
        Map<String, String> errorMap = new HashMap<>();
        // Null or empty input yields an empty map rather than an error.
        if (allErrorOrValidateInfo == null || allErrorOrValidateInfo.isEmpty()) {
            return errorMap;
        }
        for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
            Object billId = operateInfo.getPkValue();
            // Seeding an empty string keeps the first concatenation from producing "null"; each
            // message ends with a newline, so messages A and B for key 100 give "A\nB\n".
            errorMap.putIfAbsent(billId.toString(), "");
            errorMap.put(billId.toString(),
                errorMap.get(billId.toString()) + operateInfo.getMessage() + "\n");
        }
        return errorMap;
    }

    /**
     * 操作单据
     * @param operate 操作名
     * @param entityNum 实体标识
     * @param ids id数组
     * @param message 错误处理提示语
     * @param errorMsgBuilder 将错误信息拼接到这里
     * @return 操作成功的单据id
     */
    public static Set<Object> doBillOperation(String operate, String entityNum, Object[] ids,
        String message, StringBuilder errorMsgBuilder) {
        // Stays empty when the operation throws, since addAll is reached only after a normal
        // return.
        Set<Object> successIds = new HashSet<>();
        // 在独立事务中执行单据操作
        try (TXHandle txHandle = TX.requiresNew()) {
            // TX.requiresNew runs the operation in its own transaction, so a rollback here does
            // not undo the caller's work, and errors are never thrown to the caller but written
            // into errorMsgBuilder after the message prefix.
            try {
                OperateOption operateOption = OperateOption.create();
                // 关闭工作流
                operateOption.setVariableValue("WF", "false");
                OperationResult operationResult =
                        OperationServiceHelper.executeOperate(operate, entityNum, ids, operateOption);
                // A failed result does not roll back, and its successful ids are still collected,
                // so a partly successful batch returns those ids alongside error text.
                if (!operationResult.isSuccess()) {
                    // 操作失败，生成错误日志
                    errorMsgBuilder.append(message).append("\n");
                    errorMsgBuilder.append(getBillOperateErrorMsg(operationResult));
                }
                successIds.addAll(operationResult.getSuccessPkIds());
            } catch (Exception e) {
                // 操作异常，生成错误日志并回滚
                errorMsgBuilder.append(message).append("\n");
                errorMsgBuilder.append(getExceptionMessage(e));
                // Rollback is marked only on the exception path; the handle is closed when the
                // try-with-resources ends.
                txHandle.markRollback();
            }
        }
        return successIds;
    }

    /**
     * 获取字段与索引的映射
     *
     * @param rowMeta 要获取的数据集映射关系
     * @return 字段索引映射
     */
    public static Map<String, Integer> getFieldIndexMap(RowMeta rowMeta) {
        // Maps each field alias to its column position so callers can read row values by index
        // instead of by name.
        Map<String, Integer> fieldIndexMap = new HashMap<>(16);
        for (Field field : rowMeta.getFields()) {
            String alias = field.getAlias();
            fieldIndexMap.put(alias, rowMeta.getFieldIndex(alias));
        }
        return fieldIndexMap;
    }

    /**
     * 根据匹配字段，获取单据行的匹配键
     *
     * @param row         单据行
     * @param matchFields 匹配字段列表
     * @return 匹配键
     */
    public static String getMatchKey(Row row, List<String> matchFields) {
        // Builds a composite key by writing each field's value followed by "$" in matchFields
        // order, so two rows get the same key only when every listed field agrees.
        StringBuilder matchValueBuilder = new StringBuilder();
        for (String matchField : matchFields) {
            Object fieldValue = row.get(matchField);
            // Reference values are reduced to their id, so rows holding different instances of the
            // same record give equal keys.
            if (row.get(matchField) instanceof DynamicObject) {
                fieldValue = ((DynamicObject) row.get(matchField)).get("id");
            }
            if (fieldValue == null) {
                // A missing value is written as the text "null"; fields [material, lot] with
                // material id 1001 and lot null give "1001$null$".
                fieldValue = "null";
            }
            matchValueBuilder.append(fieldValue).append("$");
        }
        return matchValueBuilder.toString();
    }

    /**
     * 按周/月获取订货周期
     *
     * @param currentDay    当前的月内日/周内日
     * @param supplyDayList 供应日列表
     * @param curDayCount   当月的天数
     * @param nextDayCount  下个月的天数
     * @return 订货周期
     */
    public static int getOrderPeriod(int currentDay, List<Integer> supplyDayList, int curDayCount,
        int nextDayCount) {
        // The caller's list is sorted in place, which both searches below rely on to find the
        // nearest days in ascending order.
        supplyDayList.sort(Comparator.comparingInt(o -> o));
        // A value of 0 serves as the "not found" marker for both searches.
        int fromDay = 0;
        int toDay = 0;
        int dayCount = curDayCount;
        for (Integer day : supplyDayList) {
            // fromDay becomes the first supply day on or after the current day within this week or
            // month.
            if (day >= currentDay) {
                // 获取本周/月的最近一个供货日
                fromDay = day;
                break;
            }
        }
        // With no supply day left in this period, the first day of the next period is taken, and
        // dayCount switches to the next period's length because the following interval lies there.
        if (fromDay == 0) {
            // 获取下周/月最近的一个供货日
            fromDay = supplyDayList.get(0);
            dayCount = nextDayCount;
        }
        for (Integer day : supplyDayList) {
            // toDay is the first supply day strictly after fromDay; with one supply day, or when
            // fromDay is the last, it wraps to the first day of the following period.
            if (day > fromDay) {
                // 获取下一个供货日
                toDay = day;
                break;
            }
        }
        if (toDay == 0) {
            // 未查找到即找下周/月的一天
            toDay = supplyDayList.get(0);
        }
        // 订货周期 = 距本次供货日的天数 + 本次供货日到下一个供货日的间隔
        int currentPeriod = fromDay - currentDay;
        // A negative gap means fromDay lies in the next period, so the current period's length is
        // added.
        currentPeriod = currentPeriod < 0 ? currentPeriod + curDayCount : currentPeriod;
        int orderPeriod = toDay - fromDay;
        // A gap of zero or less wraps by dayCount. Monthly, days [5,15,25], 30-day month: today 10
        // gives 5 + 10 = 15; today 28 with a 31-day next month gives (5-28+30) + 10 = 17; only day
        // 15 with today 10 gives 5 + 30 = 35.
        orderPeriod = orderPeriod <= 0 ? orderPeriod + dayCount : orderPeriod;
        return currentPeriod + orderPeriod;
    }

    /**
     * 调整星期数
     *
     * @param dayOfWeek 原始星期数
     * @return 调整后星期数
     */
    public static int castWeekDay(int dayOfWeek) {
        // Calendar numbers Sunday 1 and Monday 2, so this shifts to Monday 1 through Sunday 7
        // before comparing with weekly supply days.
        if (1 == dayOfWeek) {
            return 7;
        }
        return dayOfWeek - 1;
    }

    /**
     * 初始化库存水平
     *
     * @param ctx 上下文
     */
    public static void initInvLevel(InvPlanContext ctx) {
        // 获取库存水平维度信息
        InvPlanScheme scheme = ctx.getScheme();
        // Only the periodic plan type gets order period and target days computed; for other types
        // the levels are just loaded and stored in the context.
        String mainPlanType = scheme.getMainPlanType();
        String selector = getInvLevelSelector(mainPlanType, scheme.getDimension());

        // 获取库存水平主体信息
        Set<Long> idSet = new HashSet<>(ctx.getCalRange().size());
        // Each calculation-range entry contributes its "id", which must already be a Long;
        // buildBatchContext converts these values before setting the range.
        for (Map<String, Object> levelInfo : ctx.getCalRange().values()) {
            idSet.add((Long) levelInfo.get("id"));
        }
        QFilter filter = new QFilter("id", "in", idSet);
        DynamicObjectCollection invLevels =
            QueryServiceHelper.query("invp_invlevel", selector, filter.toArray());
        Map<Long, List<Integer>> level2DayMap = new HashMap<>();
        if (InvLevelConstants.PLAN_TYPE_PERIODIC.equals(mainPlanType)) {
            // 以日为主计划类型，需要获取主体对应的供应日
            level2DayMap = getLevel2DayMap(idSet);
        }

        // 根据(供应类型-供应日)作为缓存键来缓存
        // (订货周期-库存水平对象)映射关系
        Map<Long, DynamicObject> invLevelMap = new HashMap<>();
        Map<String, Integer> planDay2PeriodMap = new HashMap<>();
        List<Object[]> paramList = new ArrayList<>();
        for (DynamicObject invLevel : invLevels) {
            if (InvLevelConstants.PLAN_TYPE_PERIODIC.equals(mainPlanType)) {
                // 根据供应日获取订货周期
                List<Integer> planDays = level2DayMap.get(invLevel.getLong("id"));
                // The supply-day list replaces that placeholder on the queried object, so later
                // steps find the days on each level.
                invLevel.set("supplyday", planDays);
                String dayKey = invLevel.getString("supplytype");
                StringBuilder keyBuilder = new StringBuilder();
                keyBuilder.append(dayKey);
                for (Integer planDay : planDays) {
                    keyBuilder.append("-").append(planDay);
                }
                // The key is the supply type followed by "-day" for each day in query order, for
                // example the type text then "-1-4"; levels sharing type and days reuse one
                // period, while the same days in another order form another key and are computed
                // again.
                dayKey = keyBuilder.toString();
                if (!planDay2PeriodMap.containsKey(dayKey)) {
                    // 获取订货周期，并缓存起来
                    int orderPeriod = getOrderPeriod(planDays, invLevel.getString("supplytype"));
                    planDay2PeriodMap.put(dayKey, orderPeriod);
                }
                int orderPeriod = planDay2PeriodMap.get(dayKey);
                BigDecimal safeInvDays = invLevel.getBigDecimal("safeinvdays");
                BigDecimal leadTime = invLevel.getBigDecimal("leadtime");
                // Target inventory days = order period + safety days + lead time; a period of 15,
                // safety of 3 and lead time of 2 give 20.
                BigDecimal tarInvDays = new BigDecimal(orderPeriod).add(safeInvDays).add(leadTime);
                // 将目标库存天数，存入对象
                invLevel.set("tgtinvdays", tarInvDays);
                // Array order matches the UPDATE placeholders: order period, target days, then
                // level id.
                paramList.add(
                    new Object[] {new BigDecimal(orderPeriod), tarInvDays, invLevel.getLong("id")});
            }
            invLevelMap.put(invLevel.getLong("id"), invLevel);
        }
        // Non-periodic runs leave the list empty and skip the database write.
        if (!paramList.isEmpty()) {
            // 批量更新库存水平信息
            String dbRouteKey =
                MetadataServiceHelper.getDataEntityType("invp_invlevel").getDBRouteKey();
            // The update uses the route of the invp_invlevel entity, so the stored values match
            // the in-memory objects placed in the context.
            DB.executeBatch(DBRoute.of(dbRouteKey),
                "UPDATE T_INVP_INVLEVEL SET FORDERPERIOD = ?, FTGTINVDAYS= ? WHERE FID = ?",
                paramList);
        }
        paramList.clear();
        // The map keyed by level id holds every queried level, periodic or not, and is what later
        // steps read from the context.
        ctx.setInvLevelMap(invLevelMap);
    }

    /**
     * 根据库存水平获取供应日
     *
     * @param idSet 库存水平id集合
     * @return 供应日
     */
    private static Map<Long, List<Integer>> getLevel2DayMap(Set<Long> idSet) {
        StringBuilder sql = new StringBuilder(128);
        // Joins each level's supply-day links to the supply-day records to get (level id, day
        // value) pairs; the ids are written into the IN list as plain numbers.
        sql.append(
            "SELECT A.FID FLEVELID,B.FVALUE FDAY FROM T_INVP_LEVELSUPPLYDAY  A ")
            .append("INNER JOIN T_INVP_SUPPLYDAY B ON A.FBASEDATAID  = B.FID WHERE A.FID IN (")
            .append(String.join(",", idSet.stream().map(id -> id.toString()).collect(Collectors.toList())))
            .append(")");
        // Runs on the fixed "scm" route; levels without any supply-day row are absent from the
        // returned map.
        return DB.query(DBRoute.of("scm"), sql.toString(), new ResultSetHandler<Map<Long, List<Integer>>>() {

                /**
                 * Convert {@link ResultSet} to a result object.
                 *
                 * @param rs {@link ResultSet} that handle.
                 * @return The result object.
                 * @throws Exception The exception occurred when return result object.
                 */
                @Override
                public Map<Long, List<Integer>> handle(ResultSet rs) throws Exception {
                    Map<Long, List<Integer>> resultMap = new HashMap<>();
                    while (rs.next()) {
                        long levelId = rs.getLong("FLEVELID");
                        int day = rs.getInt("FDAY");
                        // Days are appended per level in result-set order; no ORDER BY is given,
                        // and getOrderPeriod sorts them later.
                        resultMap.computeIfAbsent(levelId, (key) -> new ArrayList<>()).add(day);
                    }
                    return resultMap;
                }
            });
    }

    /**
     * 获取查询库存水平字段
     *
     * @param planType 计划类型
     * @return 查询库存水平字段
     */
    private static String getInvLevelSelector(String planType, InvLevelDimension dimension) {
        StringBuilder selectorBuilder = new StringBuilder();
        Set<String> fieldSet = new HashSet<>();
        // Starts from the plan-type filter and narrows to enabled, non-preset level factors whose
        // shown entries for this plan type point at invp_invlevel.
        QFilter qFilter = PlanTypeHelper.buildFilter(planType);
        qFilter.and("enable", "=", Boolean.TRUE);
        qFilter.and("entryentity.plantype", "=", planType);
        qFilter.and("entryentity.relentity", "=", "invp_invlevel");
        qFilter.and("entryentity.isshow", "=", true);
        qFilter.and("ispreset", "=", false);
        String selectFields = "entryentity.relfieldkey as relfieldkey";

        // Each non-empty relfieldkey becomes a selected column; the set removes duplicates, and
        // closing the try releases the data set.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvPlanHelper.class.getName(),
            "invp_levelfactor", selectFields, qFilter.toArray(), null)) {
            for (Row row : dataSet) {
                String relFieldKey = row.getString("relfieldkey");
                if (StringUtils.isNotEmpty(relFieldKey)) {
                    fieldSet.add(relFieldKey);
                }
            }
        }
        // The fields each plan type's calculation needs are added whether or not a factor
        // configured them.
        if (InvLevelConstants.PLAN_TYPE_REORDER.equals(planType)) {
            fieldSet.add("reorder");
            fieldSet.add("ecobatch");
        }
        if (InvLevelConstants.PLAN_TYPE_PERIODIC.equals(planType)) {
            fieldSet.add("tgtinvdays");
            fieldSet.add("safeinvdays");
            fieldSet.add("dailyconsume");
            fieldSet.add("urgentinvdays");
            fieldSet.add("supplytype");
            // For periodic plans the real supplyday field is dropped and a null column with the
            // same alias is selected, because initInvLevel loads the days with its own SQL.
            fieldSet.remove("supplyday");
            fieldSet.add("null as supplyday");
        }
        if (InvLevelConstants.PLAN_TYPE_MAX_MIN.equals(planType)) {
            fieldSet.add("max");
            fieldSet.add("min");
        }
        // Set order decides column order, which does not matter for a named selector; fixed timing
        // fields, id, each dimension field, then planner, number and plangroup follow, the last
        // without a trailing comma.
        selectorBuilder.append(String.join(",", fieldSet)).append(",");
        selectorBuilder.append("postprocessingtime,");
        selectorBuilder.append("deliverytime,");
        selectorBuilder.append("preprocessingtime,");
        selectorBuilder.append("leadtime,");
        selectorBuilder.append("id,");
        for (String dimensionField : dimension.getDimensions()) {
            selectorBuilder.append(dimensionField).append(",");
        }
        selectorBuilder.append("planner,");
        selectorBuilder.append("number,");
        selectorBuilder.append("plangroup");
        return selectorBuilder.toString();
    }

    /**
     * 获取订货周期
     *
     * @param supplyDayList 供应日(周内值/月内值)
     * @param supplyType    供应类型
     * @return 订货周期
     */
    public static int getOrderPeriod(List<Integer> supplyDayList, String supplyType) {
        int orderPeriod = 0;
        Calendar calendar = Calendar.getInstance();
        // Uses the current system date, not a plan date, so the result depends on the day it runs;
        // any supply type other than the weekly constant is treated as monthly.
        if (supplyType.equals(InvLevelConstants.SUPPLY_TYPE_WEEK)) {
            int currentDay = castWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
            // A week has seven days in both the current and the following period.
            orderPeriod = getOrderPeriod(currentDay, supplyDayList, 7, 7);
        } else {
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            int curDayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Moving one month forward gives the next month's length; in a 31-day month followed
            // by a 30-day month, curDayCount is 31 and nextDayCount 30.
            calendar.add(Calendar.MONTH, 1);
            int nextDayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            orderPeriod = getOrderPeriod(currentDay, supplyDayList,
                curDayCount, nextDayCount);
        }
        return orderPeriod;
    }

    /**
     * 获取方案动态对象
     *
     * @param schemeId 方案id
     * @return 方案动态对象
     */
    public static DynamicObject getInvPlanSchemeDynamicObj(Long schemeId) {
        // 重新加载方案信息
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId,
            "invp_scheme");
        // The object from loadSingleFromCache is changed in place and returned: each reference
        // below is replaced by a loaded object, so demand model, supply model, both match mappings
        // and the algorithm plan must be set, while dimension may be empty.
        DynamicObject demandModel = BusinessDataServiceHelper.loadSingle(
            scheme.getDynamicObject("demandmodel").getLong("id"),
            "invp_model_register");
        DynamicObject supplyModel = BusinessDataServiceHelper.loadSingle(
            scheme.getDynamicObject("supplymodel").getLong("id"),
            "invp_model_register");
        if (scheme.getDynamicObject("dimension") != null) {
            // 重新加载方案维度信息
            DynamicObject invDimensionInfo = BusinessDataServiceHelper.loadSingle(
                scheme.getDynamicObject("dimension").getLong("id"),
                "msplan_plan_dimension");
            scheme.set("dimension", invDimensionInfo);
        }

        // 加载模型字段映射
        Set<Long> fieldMapIdSet = new HashSet<>();
        // Field-mapping ids from every demand and supply entry plus each model's output mapping
        // are gathered so all mappings load in one query.
        DynamicObjectCollection demandEntries = demandModel.getDynamicObjectCollection("entryentityds");
        for (DynamicObject entry : demandEntries) {
            fieldMapIdSet.add(entry.getDynamicObject("billfieldmap").getLong("id"));
        }
        long outPutResultMapId =
            demandModel.getDynamicObject("outputresult").getLong("id");
        fieldMapIdSet.add(outPutResultMapId);
        DynamicObjectCollection supplyEntries = supplyModel.getDynamicObjectCollection("entryentityds");
        for (DynamicObject entry : supplyEntries) {
            fieldMapIdSet.add(entry.getDynamicObject("billfieldmap").getLong("id"));
        }
        long out2SupplyMapId =
            supplyModel.getDynamicObject("outputmappingsupply").getLong("id");
        fieldMapIdSet.add(out2SupplyMapId);
        QFilter filter = new QFilter("id", "in", fieldMapIdSet.toArray());
        String selectProperties = "id,isenable,sourcebill,targetobj,colsmap.selectvalue,"
            + "colsmap.targetobjcol,colsmap.sourcebillcol,colsmap.formula,colsmap.formula_tag";
        DynamicObject[] fields = BusinessDataServiceHelper.load("sbs_billfieldmapping",
            selectProperties, filter.toArray());
        // Indexed by id so each entry can swap its reference for the loaded mapping; an id missing
        // from the load leaves null in that slot.
        Map<Long, DynamicObject> fieldMap = Arrays.stream(fields)
            .collect(Collectors.toMap(field -> field.getLong("id"), field -> field));

        // 设置模型需求字段
        for (DynamicObject demandEntry : demandEntries) {
            long fieldMapId = demandEntry.getDynamicObject("billfieldmap").getLong("id");
            demandEntry.set("billfieldmap", fieldMap.get(fieldMapId));
        }
        demandModel.set("entryentityds", demandEntries);
        demandModel.set("outputresult", fieldMap.get(outPutResultMapId));
        scheme.set("demandmodel", demandModel);

        // 设置模型供应字段
        for (DynamicObject supplyEntry : supplyEntries) {
            long fieldMapId = supplyEntry.getDynamicObject("billfieldmap").getLong("id");
            supplyEntry.set("billfieldmap", fieldMap.get((fieldMapId)));
        }
        supplyModel.set("entryentityds", supplyEntries);
        supplyModel.set("outputmappingsupply", fieldMap.get(out2SupplyMapId));
        scheme.set("supplymodel", supplyModel);

        // 获取匹配映射信息
        Set<Long> matchMappingIds = new HashSet<>();
        long sup2DemandMappingId =
            scheme.getDynamicObject("suptodemmapping").getLong("id");
        long demand2LevelMappingId =
            scheme.getDynamicObject("demtolevelmapping").getLong("id");
        matchMappingIds.add(sup2DemandMappingId);
        matchMappingIds.add(demand2LevelMappingId);
        // Both match mappings come from one cached load and are looked up by their ids.
        Map<Object, DynamicObject> matchMappingMap =
            BusinessDataServiceHelper.loadFromCache(matchMappingIds.toArray(),
                "invp_matchmapping_config");
        scheme.set("suptodemmapping", matchMappingMap.get(sup2DemandMappingId));
        scheme.set("demtolevelmapping", matchMappingMap.get(demand2LevelMappingId));

        // 加载算法关联配置
        long algoId = scheme.getDynamicObject("algorithmplan").getLong("id");
        // Only the listed algorithm-config fields are loaded, including each entry's algorithm and
        // its type.
        DynamicObject algoPlan = BusinessDataServiceHelper.loadSingle(algoId, "invp_algoconfig",
            "number,entryentity,batchcal,enable,status,entryentity.algorithm,entryentity.algorithm.algotype");
        scheme.set("algorithmplan", algoPlan);
        return scheme;
    }

    /**
     * 根据批次执行计算
     *
     * @param params 参数
     */
    public static void doCalcByOneBatch(Map<String, Object> params) {
        // The context tolerates text values, but log entry ids and rate are cast directly, so rate
        // must already be an Integer.
        InvPlanContext batchCtx = InvPlanHelper.buildBatchContext(params);
        List<Long> logIds = (List<Long>) params.get("logentries");
        int rate = (int) params.get("rate");
        InvPlanStepExecutor executor = new InvPlanStepExecutor();
        executor.executeOneBatch(batchCtx, logIds, rate);
    }

    /**
     * 根据参数构建批计算上下文
     * @param params 参数
     * @return 批计算上下文
     */
    private static InvPlanContext buildBatchContext(Map<String, Object> params) {
        InvPlanContext batchCtx = new InvPlanContext();
        // Ids are parsed from toString, so they may arrive as any number type or as numeric text;
        // null or non-numeric values throw.
        batchCtx.setLogId(Long.parseLong(params.get("logId").toString()));
        batchCtx.setSchemeId(Long.parseLong(params.get("schemeId").toString()));
        batchCtx.setPlanOrg(Long.parseLong(params.get("planOrgId").toString()));
        // planDate must be text in "yyyy-MM-dd HH:mm:ss" form; a parse failure is logged and
        // rethrown as KDException.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date planDate = null;
        try {
            planDate = fmt.parse(params.get("planDate").toString());
        } catch (ParseException e) {
            logger.error(e);
            throw new KDException(e.getMessage());
        }
        batchCtx.setPlanDate(planDate);
        batchCtx.setCalcNum(((String) params.get("calNum")));
        // 参与计算的主体
        Map<String, Map<String, Object>> calRange =
            (Map<String, Map<String, Object>>) params.get("calRange");
        // id转long
        for (Map<String, Object> calRangeMap : calRange.values()) {
            // Every value of every range entry is replaced in place by a Long, which keeps
            // initInvLevel's (Long) cast on "id" valid; replacing values of existing keys does not
            // alter the map's structure during forEach.
            calRangeMap.forEach((key, value) -> calRangeMap.put(key, Long.parseLong(value.toString())));
        }
        batchCtx.setCalRange(calRange);
        // debugMode is cast without a default, unlike in doInvPlan.
        batchCtx.setDebugMode((Boolean) params.get("debugMode"));
        batchCtx.setMatchDetailId(Long.parseLong(params.get("matchDetailId").toString()));
        return batchCtx;
    }

    /**
     * 合并两个数据集
     * @param dataSet1 数据集1
     * @param dataSet2 数据集2
     * @return 合并结果
     */
    public static DataSet mergeDataSet(DataSet dataSet1, DataSet dataSet2) {
        // Both present gives their union, one present is returned as is, and two nulls give null.
        if (dataSet1 != null  && dataSet2 != null) {
            return dataSet1.union(dataSet2);
        } else if (dataSet1 != null) {
            return dataSet1;
        } else if (dataSet2 != null) {
            return dataSet2;
        }
        return null;
    }

    /**
     * 获取纯日期
     *
     * @param date 日期
     * @return 纯日期
     */
    public static Date getPureDate(Date date) {
        // Uses the default time zone and clears the time fields, so 15:42:10.500 becomes
        // 00:00:00.000 on the same day; the input Date is left unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 判断数值是否超过最大值
     *
     * @param values 值
     */
    public static void maxValueCheck(BigDecimal... values) {
        for (BigDecimal value : values) {
            // A value equal to the limit passes; the first larger value throws, with that value
            // placed into the message's %s.
            if (value.compareTo(MAX_VALUE) > 0) {
                throw new KDBizException(String.format(ResManager
                    .loadKDString(
                        "当前计算的结果值[%s]超过系统预制最大值[9999999999999]，请减少参与运算的数据！",
                        "InvpSafeStockCalHelper_0", "scmc-invp-form", new Object[] {}),
                    value));
            }
        }
    }

    /**
     * 获取规划组织信息
     * @param planOrg 规划组织
     * @return 规划组织
     */
    public static String getPlanOrgInfo(Long planOrg) {
        StringBuilder message = new StringBuilder();
        String selectFields = "id,name,number";
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", planOrg)};
        DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org", selectFields, filters);
        // Returns "name(number)", or an empty string when no organization has that id.
        if (orgInfo != null) {
            message
                .append(orgInfo.getString("name"))
                .append('(')
                .append(orgInfo.getString("number"))
                .append(')');
        }
        return message.toString();
    }
}
