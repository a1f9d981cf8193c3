/*
 * Runs one inventory plan calculation in the background and records its progress in a plan log.
 * The public execute call creates a calculation number and a log whose entries are the scheme's
 * steps, then hands the work to a pool thread and returns the log id at once. The background run
 * executes the steps in order; a batch scheme first runs its leading steps and then splits the
 * calculation range into batches. Each batch's parameters are put in a distributed cache and
 * announced on a message queue, and a polling loop then waits for the running-batch count to reach
 * zero. Status, progress and the running-batch count are read and written through InvpLogHelper,
 * keyed by the calculation number.
 */
package kd.scmc.invp.business.step;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.pojo.InvPlanContext;
import kd.scmc.invp.business.pojo.InvPlanStepResult;
import kd.scmc.invp.business.step.impl.InvPlanBatchPrepare;
import kd.scmc.invp.common.consts.InvPlanLogConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;
import kd.scmc.invp.common.helper.InvpLogHelper;

/**
 * @description 计划计算过程统一管理和调度
 */
public class InvPlanStepExecutor {

  private Long schemeId;
  private Long planOrgId;
  private Date planDate;
  /**
   * Seconds the batch monitor waits for all batches before it marks the run as failed; it is
   * compared against milliseconds times 1000.
   */
  private int outTime = 3600;
  /**
   * Copied into the context and into every batch's parameters.
   */
  private boolean debugMode = false;
  private Log logger = LogFactory.getLog(this.getClass());

  public InvPlanStepExecutor() {
    super();
  }

  public InvPlanStepExecutor(Long schemeId, Long planOrgId, Date planDate, int outTime,
      boolean debugMode) {
    super();
    this.schemeId = schemeId;
    this.planOrgId = planOrgId;
    this.planDate = planDate;
    this.outTime = outTime;
    this.debugMode = debugMode;
  }

  /**
   * The caller gets the log id before any step has run, so it must poll the log to learn the
   * outcome.
   */
  public Long execute() {
    // 生成运算编码
    String calculateNum = genCalculateNum();

    // 创建计划日志
    Long invPlanLogId = createInvPlanLog(calculateNum);

    // 异步执行日志
    asyncExecute(invPlanLogId, calculateNum);

    return invPlanLogId;
  }

  /**
   * 执行单个批次的运算
   * 
   * @param ctx
   * @param logIds
   * @param rate
   */
  public void executeOneBatch(InvPlanContext ctx, List<Long> logIds, int rate) {
    // 查询步骤的实现类
    QFilter filter = new QFilter("entryentity.id", "in", logIds);
    // Maps each log entry id to the implementation class of its step, so the loop below can pass
    // the row to executeStep.
    DynamicObjectCollection calSteps =
        QueryServiceHelper.query(InvPlanLogConstants.INVP_INVPLAN_LOG,
            "entryentity.id id,entryentity.calstep.algoimpletcalss calstep.algoimpletcalss",
            filter.toArray());
    // Collectors.toMap throws on a duplicate key, so each entry id must appear only once.
    Map<Long, DynamicObject> calStepMap = calSteps.stream().collect(
        Collectors.toMap(calStep -> calStep.getLong("id"), calStep -> calStep));

    // buildBatchLog puts the batch's preparation entry first in each list, so index 0 is always
    // the preparation step here.
    Long prepareId = logIds.get(0);
    // 批量准备
    InvPlanStepResult stepResult = executeBatchPrepareStep(prepareId, ctx);
    // If preparation fails, no step of this batch runs and no progress is added.
    if (isStepFail(stepResult)) {
      return;
    }

    // 按批次执行运算
    logIds.remove(prepareId);
    // 批次明细平均执行完后还剩的进度
    int stepRate = rate / logIds.size();
    // The remainder left after even division is added once at the end, even when a step breaks the
    // loop. For example, a rate of 19 with 3 steps gives 6 per step and a final 1.
    rate = rate - stepRate * logIds.size();
    for (Long logId : logIds) {
      DynamicObject stepInfo = calStepMap.get(logId);
      stepResult = executeStep(stepInfo, ctx);
      if (isStepFail(stepResult)) {
        // 有状态不是成功就停掉后面计划运算
        break;
      } else {
        // 更新日志进度
        InvpLogHelper.updateLogRate(ctx.getCalcNum(), stepRate, ctx.getLogId());
      }
    }
    // 更新日志进度
    InvpLogHelper.updateLogRate(ctx.getCalcNum(), rate, ctx.getLogId());
  }

  /**
   * 执行分批的准备步骤
   * 
   * @param prepareId
   * @param ctx
   * @return
   */
  private InvPlanStepResult executeBatchPrepareStep(Long prepareId, InvPlanContext ctx) {
    // The preparation step uses a fixed class instead of one taken from the log entry, which has
    // no step id.
    IInvPlanStep prepareStep = new InvPlanBatchPrepare();
    InvPlanStepResult stepResult = new InvPlanStepResult();
    try {
      // 计算
      stepResult = prepareStep.execute(ctx);
    } catch (Throwable e) {
      // Any failure becomes an error result and the whole plan is marked failed, so the batch
      // caller stops and the monitor ends.
      stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_ERROR);
      stepResult.setDetailMsg(InvPlanHelper.getExceptionMessage(e));
      // 异常后中止后续流程
      InvpLogHelper.setPlanLogStatus(ctx.getCalcNum(), InvPlanLogConstants.STATUS_FAIL);
    }
    // 更新计划日志
    InvpLogHelper.updateInvPlanEntryLog(prepareId, stepResult);
    return stepResult;
  }


  /**
   * 异步执行日志
   * 
   * @param invPlanLogId
   * @param calNum
   */
  private void asyncExecute(Long invPlanLogId, String calNum) {
    // The task name includes the calculation number, which keeps it distinct from other runs.
    ThreadPools.executeOnce("InvPlanStepExecutor" + calNum, () -> {
      logger.info("库存计划异步执行开始....");
      InvPlanContext ctx = buildContext();
      // 获取库存计划日志
      DynamicObject invPlanLog = getPlanLogInfo(invPlanLogId);
      // 获取运算方案
      DynamicObject algoScheme = getAlgoSchemeInfo();

      ctx.setLogId(invPlanLogId);
      ctx.setCalcNum(calNum);
      logger.error("本次计划运算编码为：" + calNum);

      // 是否分批
      boolean batchCal = algoScheme.getBoolean("batchcal");
      ctx.setBatchCal(batchCal);
      ctx.setDebugMode(debugMode);

      // The lock key holds the tenant and plan organisation, so runs for the same organisation
      // share one lock.
      DLock lock = getDLock();
      ctx.setLock(lock);

      // 设置日志状态为执行中
      InvpLogHelper.setPlanLogStatus(calNum, InvPlanLogConstants.STATUS_RUNNING);

      // 初始化进度并清除错误日志
      InvpLogHelper.initLogRate(calNum);

      // The finally block releases the lock, processes the log, clears the helper's data for this
      // calculation number and deletes empty match results, even when a step throws.
      try {
        if (batchCal) {
          doInvPlanByBatch(invPlanLog, algoScheme, ctx);
        } else {
          doInvPlanCal(invPlanLog, ctx);
        }
      } finally {
        lock.unlock();
        // 处理日志数据
        InvpLogHelper.processLogInfo(invPlanLog, calNum);
        InvpLogHelper.clear(calNum);
        ctx.getMatchResultHelper().deleteEmptyMatchResult(ctx.getMatchDetailId());
      }
    });
  }

  /**
   * 按批次执行计划运算
   * 
   * @param invPlanLog
   * @param algoScheme
   * @param ctx
   */
  private void doInvPlanByBatch(DynamicObject invPlanLog, DynamicObject algoScheme,
      InvPlanContext ctx) {
    DynamicObjectCollection logEntries =
        invPlanLog.getDynamicObjectCollection(InvPlanLogConstants.ENTRY_ENTITY);
    String calcNum = ctx.getCalcNum();
    // 前置步骤共占20的进度
    int rate = 20 / logEntries.size();
    for (int i = 0; i < logEntries.size(); i++) {
      DynamicObject logEntry = logEntries.get(i);
      InvPlanStepResult stepResult = executeStep(logEntry, ctx);
      if (isStepFail(stepResult)) {
        // 如果不是成功,则不运行后续步骤
        break;
      } else {
        // 更新日志进度
        InvpLogHelper.updateLogRate(calcNum, rate, ctx.getLogId());
      }
    }
    // Steps that fail set the status to failed, so anything other than running here means no batch
    // is started.
    String calStatus = InvpLogHelper.getPlanLogStatus(calcNum);
    // 前置步骤没有异常才继续批量执行
    if (InvPlanLogConstants.STATUS_RUNNING.equals(calStatus)) {
      // 创建各个分批计算的日志明细
      Map<Integer, List<Long>> log2BatchMap = buildBatchLog(invPlanLog, algoScheme, ctx);
      // 分批范围集
      Map<Integer, Map<String, Map<String, Object>>> batchRangeMap = getSplitRangeMap(algoScheme.getInt("batchsize"), ctx.getCalRange());

      // Set before any message is sent, so the monitor never sees a count that is still missing
      // batches.
      InvpLogHelper.initRunningBatchNum(calcNum, log2BatchMap.size());
      // The batches share 78 percent of the progress. For example, 4 batches get 19 each, and this
      // value is passed to each batch as "rate". With no batches nothing is sent, and the monitor
      // below ends the run as a success at its first check.
      rate = log2BatchMap.isEmpty() ? 0 : 78 / log2BatchMap.size();
      for (Map.Entry<Integer, List<Long>> batchEntry : log2BatchMap.entrySet()) {
        Integer batch = batchEntry.getKey();
        List<Long> logIds = batchEntry.getValue();
        Map<String, Object> params = buildBatchParam(ctx);
        // 日志明细
        params.put("logentries", logIds);
        // 计算数据范围集
        params.put("calRange", batchRangeMap.get(batch));
        // 平均分配进度
        params.put("rate", rate);
        // 缓存键
        String batchKey = calcNum + "-batch" + batch;
        // 把参数放到缓存中
        cacheBatchParam(params, batchKey);
        // 构建消息参数
        Map<String, Object> msgParam = new HashMap<String, Object>();
        msgParam.put("batchKey", batchKey);
        msgParam.put("calNum", calcNum);
        msgParam.put("consumerSign", "InvpCalConsumer");
        // 发送消息
        sendInvpCalMsg(msgParam);
      }
      // 清空计算数据
      ctx.getCalRange().clear();

      // 监控执行结果
      final long startTime = System.currentTimeMillis();
      try {
        while (true) {
          // 每2秒监控一次
          Thread.sleep(2000);

          // 更新后的在执行中的批次数
          int runningBatchNum = InvpLogHelper.getRunningBatchNum(calcNum);
          // Failure, user stop or success set by another process all end the loop on the next
          // check.
          String planLogStatus = InvpLogHelper.getPlanLogStatus(calcNum);
          // 如果状态不是执行中,则监控结束
          if (!InvPlanLogConstants.STATUS_RUNNING.equals(planLogStatus)) {
            break;
          }

          if (runningBatchNum <= 0) {
            // 如果执行中的批次数小于等于0,则执行正常结束
            InvpLogHelper.setPlanLogStatus(calcNum, InvPlanLogConstants.STATUS_SUCCESS);
            break;
          } else {
            final long endTime = System.currentTimeMillis();
            // outTime is widened to long before multiplying, so large values do not overflow.
            if (endTime - startTime > outTime * 1000L) {
                InvpLogHelper.setPlanLogStatus(calcNum, InvPlanLogConstants.STATUS_FAIL);
                break;
            }
          }
        }
      } catch (InterruptedException e) {
        // An interrupt only logs the error; the status is left as it was and the finally block in
        // asyncExecute still runs.
        logger.error(e);
      }
    } else {
      // 处理日志数据
      InvpLogHelper.processLogInfo(invPlanLog, calcNum);
    }

  }

  /**
   * 把批量的参数放到缓存中
   * 
   * @param params
   * @param batchKey
   */
  private void cacheBatchParam(Map<String, Object> params, String batchKey) {
    DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache("invPlanCalc");
    // Stored as a JSON string, so every value in params must serialise; the date is therefore
    // passed in text form.
    sessionLessCache.put(batchKey, SerializationUtils.toJsonString(params));
  }


  /**
   * 发送分批的计算消息，让后台服務异步执行
   * 
   * @param params
   */
  private void sendInvpCalMsg(Map<String, Object> params) {
    MessagePublisher publisher =
        MQFactory.get().createSimplePublisher("scmc", "kd.scmc.invp.invpcal_queue");
    // The publisher is closed even if publishing throws.
    try {
      publisher.publish(SerializationUtils.toJsonString(params));
    } finally {
      publisher.close();
    }
  }


  private Map<String, Object> buildBatchParam(InvPlanContext ctx) {
    Map<String, Object> params = new HashMap<>();
    // 方案
    params.put("schemeId", schemeId);
    // 计划组织
    params.put("planOrgId", planOrgId);
    // A new formatter is made on each call. The consumer has to parse this same pattern to get the
    // plan date back.
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // 计划日期
    params.put("planDate", fmt.format(planDate));
    // 运算编号
    params.put("calNum", ctx.getCalcNum());
    // 匹配结果集
    params.put("matchDetailId", ctx.getMatchDetailId());
    // 日志号
    params.put("logId", ctx.getLogId());
    // debug模式
    params.put("debugMode", ctx.isDebugMode());
    return params;
  }

  /**
   * 把计算范围集进行分批
   * 
   * @param batchSize
   * @param calRange
   * @return
   */
  private Map<Integer, Map<String, Map<String, Object>>> getSplitRangeMap(int batchSize,
      Map<String, Map<String, Object>> calRange) {
    // Ranges are taken in the iteration order of calRange, with batchSize entries per batch. For
    // example, 25 ranges with size 10 give batches 1, 2 and 3 holding 10, 10 and 5.
    Map<Integer, Map<String, Map<String, Object>>> batchRangeMap = new HashMap<>();
    int count = 0;
    int batch = 1;
    for (Map.Entry<String, Map<String, Object>> calEntry : calRange.entrySet()) {
      count += 1;
      // A batch map is created only when an entry is put into it, so an exact multiple such as 20
      // ranges of size 10 leaves no empty third batch.
      batchRangeMap.putIfAbsent(batch, new HashMap<>());
      batchRangeMap.get(batch).put(calEntry.getKey(), calEntry.getValue());
      if (count == batchSize) {
        count = 0;
        batch += 1;
      }
    }
    return batchRangeMap;
  }

  /**
   * 创建各个分批计算的日志明细
   * 
   * @param invPlanLog
   * @param algoScheme
   * @param ctx
   * @return
   */
  private Map<Integer, List<Long>> buildBatchLog(DynamicObject invPlanLog, DynamicObject algoScheme,
      InvPlanContext ctx) {
    List<DynamicObject> calSteps = new ArrayList<>();
    DynamicObjectCollection algoEntries = algoScheme.getDynamicObjectCollection("entryentity");
    for (DynamicObject algoEntry : algoEntries) {
      DynamicObject algorithm = algoEntry.getDynamicObject("algorithm");
      String algoType = algorithm.getString("algotype");
      // 算法类型为匹配则不放入
      if ("1".equals(algoType)) {
        continue;
      }
      calSteps.add(algorithm);
    }
    int batch = getBatch(algoScheme.getInt("batchsize"), ctx.getCalRange().size());
    // 日志明细
    DynamicObjectCollection logEntries =
        invPlanLog.getDynamicObjectCollection(InvPlanLogConstants.ENTRY_ENTITY);
    // A LinkedHashMap keeps batches in order 1..n, so messages go out in batch order.
    Map<Integer, List<Long>> log2BatchMap = new LinkedHashMap<>();
    for (int i = 1; i <= batch; i++) {
      // Each batch gets a preparation entry with step id 0, followed by one entry per remaining
      // algorithm, named with the batch number.
      String batchName = InvPlanHelper.loadKDString("第{0}批运算准备", "InvPlanStepExecutor_4", i);
      long logEntryId = addLogEntry(logEntries, batchName, 0);
      log2BatchMap.putIfAbsent(i, new ArrayList<>());
      log2BatchMap.get(i).add(logEntryId);

      batchName = InvPlanHelper.loadKDString("第{0}批运算-", "InvPlanStepExecutor_3", i);
      for (DynamicObject stepInfo : calSteps) {
        logEntryId = addLogEntry(logEntries, batchName + stepInfo.getString("name"),
            stepInfo.getLong("id"));
        log2BatchMap.get(i).add(logEntryId);
      }
    }
    // The new entries must be saved before messages are sent, because batch consumers update these
    // entries by id.
    SaveServiceHelper.save(new DynamicObject[] {invPlanLog});
    return log2BatchMap;
  }

  private long addLogEntry(DynamicObjectCollection logEntries, String stepName, long stepId) {
    DynamicObject logEntry = logEntries.addNew();
    // The id is set before the save so that it can be returned and used as a reference at once.
    long id = DB.genGlobalLongId();
    logEntry.set("id", id);
    logEntry.set(InvPlanLogConstants.CAL_STEP, stepId);
    // Both sequence fields take the entry's 1-based position, since addNew has already grown the
    // collection.
    logEntry.set("stepseq", logEntries.size());
    logEntry.set("seq", logEntries.size());
    logEntry.set("stepname", stepName);
    return id;
  }

  /**
   * 获取需要几批次
   * 
   * @param batchSize
   * @param totalSize
   * @return
   */
  private int getBatch(int batchSize, int totalSize) {
    // Ceiling division, for example 25 over 10 gives 3. batchSize must be positive, and an empty
    // range gives 0 batches.
    int batch = totalSize / batchSize;
    if (totalSize % batchSize > 0) {
      batch += 1;
    }
    return batch;
  }

  private boolean isStepFail(InvPlanStepResult stepResult) {
    String stepStatus = stepResult.getStepResult();
    // Only error and user stop count as failure; any other result lets the next step run.
    return InvPlanLogConstants.STEP_RESULT_ERROR.equals(stepStatus)
        || InvPlanLogConstants.STEP_RESULT_USER_STOP.equals(stepStatus);
  }

  /**
   * 计划运算处理
   * 
   * @param invPlanLog
   * @param ctx
   */
  private void doInvPlanCal(DynamicObject invPlanLog, InvPlanContext ctx) {
    String calNum = invPlanLog.getString(InvPlanLogConstants.CAL_NUM);
    DynamicObjectCollection logEntries =
        invPlanLog.getDynamicObjectCollection(InvPlanLogConstants.ENTRY_ENTITY);
    // Each step adds 100 divided by the number of entries, so 3 steps add 33 each and the bar ends
    // at 99.
    int rate = 100 / logEntries.size();
    for (int i = 0; i < logEntries.size(); i++) {
      DynamicObject logEntry = logEntries.get(i);
      InvPlanStepResult stepResult = executeStep(logEntry, ctx);
      if (isStepFail(stepResult)) {
        // 有状态不是成功就停掉后面计划运算
        break;
      } else {
        // 更新日志进度
        InvpLogHelper.updateLogRate(calNum, rate, ctx.getLogId());
      }
    }
    String planLogStatus = InvpLogHelper.getPlanLogStatus(calNum);
    // Success is written only if no step or external action has already changed the status from
    // running.
    if (planLogStatus.equals(InvPlanLogConstants.STATUS_RUNNING)) {
      InvpLogHelper.setPlanLogStatus(calNum, InvPlanLogConstants.STATUS_SUCCESS);
    }
  }

  private DLock getDLock() {
    String tenantId = RequestContext.get().getTenantId();
    StringBuilder lockDescription = new StringBuilder();
    lockDescription.append(InvPlanHelper.loadKDString("库存计划", "InvPlanStepExecutor_0"));
    lockDescription.append("-").append(planOrgId);
    return DLock.create(tenantId + "-invplan-" + planOrgId, lockDescription.toString());
  }

  private InvPlanContext buildContext() {
    InvPlanContext ctx = new InvPlanContext();
    ctx.setSchemeId(schemeId);
    ctx.setPlanOrg(planOrgId);
    ctx.setPlanDate(planDate);
    return ctx;
  }

  private DynamicObject getPlanLogInfo(Long invPlanLogId) {
    return BusinessDataServiceHelper.loadSingle(invPlanLogId, InvPlanLogConstants.INVP_INVPLAN_LOG);
  }

  private DynamicObject getAlgoSchemeInfo() {
    QFilter filter = new QFilter("id", "=", schemeId);
    DynamicObject scheme = QueryServiceHelper.queryOne("invp_scheme", "algorithmplan.id", filter.toArray());
    // The scheme stores a reference to its algorithm plan. That plan is loaded from cache with
    // only the batch flags and the algorithm fields the steps need.
    long algoSchemeId = scheme.getLong("algorithmplan.id");
    String selector = "batchcal,batchsize,entryentity.algorithm,entryentity.algorithm.implclass,entryentity.algorithm.algotype,entryentity.isbatchcal";
    return BusinessDataServiceHelper.loadSingleFromCache(algoSchemeId, "invp_algoconfig", selector);
  }

  /**
   * 执行算法
   * 
   * @param calStepInfo
   * @param ctx
   * @return
   */
  private InvPlanStepResult executeStep(DynamicObject calStepInfo, InvPlanContext ctx) {
    InvPlanStepResult stepResult = new InvPlanStepResult();
    long logEntryId = calStepInfo.getLong("id");
    try {
      // Both log entries and the rows from executeOneBatch's query expose the implementation class
      // under this alias.
      String implClass = calStepInfo.getString("calstep.algoimpletcalss");
      if (StringUtils.isEmpty(implClass)) {
        throw new KDBizException(InvPlanHelper.loadKDString("算法节点为空，请检查算法方案配置。", "InvPlanStepExecutor_1"));
      }

      Class<IInvPlanStep> implClazz;
      try {
        implClazz = TypesContainer.getOrRegister(implClass);
      } catch (Exception e) {
        throw new KDBizException(InvPlanHelper.loadKDString("算法实现类：{0}未找到，请检查算法注册配置。", "InvPlanStepExecutor_2", implClass));
      }
      // If the lookup returns null, no step runs and the default result is logged.
      if (implClazz != null) {
        IInvPlanStep step = implClazz.newInstance();
        // 计算
        stepResult = step.execute(ctx);
      }
    } catch (Throwable e) {
      logger.error(e);
      stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_ERROR);
      stepResult.setDetailMsg(InvPlanHelper.loadKDString("出现未知异常，请与管理员联系。", "InvpCommonMsg"));
      InvpLogHelper.setPlanLogStatus(ctx.getCalcNum(), InvPlanLogConstants.STATUS_FAIL);
    }
    // 更新计划日志
    InvpLogHelper.updateInvPlanEntryLog(logEntryId, stepResult);
    return stepResult;
  }

  /**
   * 创建计划日志
   * 
   * @return
   */
  public Long createInvPlanLog(String calculateNum) {
    // 创建一个实体
    DynamicObject calcLogInfo =
        BusinessDataServiceHelper.newDynamicObject(InvPlanLogConstants.INVP_INVPLAN_LOG);
    calcLogInfo.set(InvPlanLogConstants.PLAN_ORG, planOrgId);
    calcLogInfo.set(InvPlanLogConstants.SCHEME, schemeId);
    // 计划类型：
    String planType = getPlanType();
    calcLogInfo.set("plantype", planType);
    calcLogInfo.set(InvPlanLogConstants.CAL_NUM, calculateNum);
    // The log starts with the finish step result; asyncExecute switches it to running before any
    // step executes.
    calcLogInfo.set(InvPlanLogConstants.STATUS, InvPlanLogConstants.STEP_RESULT_FINISH);
    calcLogInfo.set(InvPlanLogConstants.START_TIME, TimeServiceHelper.now());

    RequestContext requestContext = RequestContext.get();

    // 执行用户
    calcLogInfo.set(InvPlanLogConstants.EXECUTOR, requestContext.getCurrUserId());
    // 查询步骤列表
    QFilter filter =
        new QFilter("id", "=", schemeId);
    // Rows come ordered by the algorithm plan's entry sequence, which fixes the order in which
    // steps run.
    DynamicObjectCollection stepCol = QueryServiceHelper.query(this.getClass().getName(),
        "invp_scheme", "algorithmplan.batchcal batchcal,algorithmplan.entryentity.algorithm.id id,algorithmplan.entryentity.algorithm.name name,algorithmplan.entryentity.algorithm.algotype algotype ",
        filter.toArray(), "algorithmplan.entryentity.seq");
    DynamicObjectCollection logEntries =
        calcLogInfo.getDynamicObjectCollection(InvPlanLogConstants.ENTRY_ENTITY);
    for (DynamicObject stepInfo : stepCol) {
      // 分批运算
      if (stepInfo.getBoolean("batchcal")) {
        // 不是匹配，则不放进日至实体中
        if ("1".equals(stepInfo.getString("algotype"))) {
          addLogEntry(logEntries, stepInfo.getString("name"), stepInfo.getLong("id"));
        }
      } else {
        addLogEntry(logEntries, stepInfo.getString("name"), stepInfo.getLong("id"));
      }
    }
    Object[] logArr = SaveServiceHelper.save(new DynamicObject[] {calcLogInfo});
    // The id comes from the saved object that save returns.
    return ((DynamicObject) logArr[0]).getLong("id");
  }

  /**
   * 获取计划类型
   * 
   * @return
   */
  private String getPlanType() {
    QFilter filter =
        new QFilter("id", "=", schemeId);
    DynamicObject scheme =
        QueryServiceHelper.queryOne("invp_scheme", "mainplantype", filter.toArray());
    return scheme.getString("mainplantype");
  }

  /**
   * 生成运算编码
   * 
   * @return
   */
  private String genCalculateNum() {
    ORM orm = ORM.create();
    // The calculation number is a fresh long id drawn for the plan log entity and turned into a
    // string.
    return orm.genLongId(InvPlanLogConstants.INVP_INVPLAN_LOG) + "";
  }
}
