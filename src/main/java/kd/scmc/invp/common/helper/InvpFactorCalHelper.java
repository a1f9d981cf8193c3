/*
 * Splits a scheme's inventory level ids into batches and publishes one queue message per batch,
 * optionally saving a log row per batch that is later updated through the static updateLogStatus.
 * dispatch puts the scheme key, the id list, the batch size and the log flag on the instance, and
 * doDispatch, publishMessage, buildJsonObject and buildLogEntity then read those fields, so they
 * only make sense after dispatch has filled them. Each batch is identified by a master task number
 * shared by the whole dispatch plus a numbered sub-task, and a log row is found again by that
 * pair.
 */
package kd.scmc.invp.common.helper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.invp.common.consts.CommonConst;

public class InvpFactorCalHelper {

	private Object schemePk;
	private String queueName;
	private String entityName;
	private String logEntityName;
	private String consumerSign;
	/**
	 * Taken from the configuration's enablelog and false when no configuration row exists, which
	 * turns off both the log rows and the flag sent in each message.
	 */
	private boolean enableLog;
	private int batchSize;
	private List<Object> invLevelIds;
	

	private static final Log log = LogFactory.getLog(InvpFactorCalHelper.class);
	//处理队列  消息队列consumer验证
	public InvpFactorCalHelper(String queueName, String entityName, String logEntityName, String consumerSign){
		this.queueName = queueName;
		this.entityName = entityName;
		this.logEntityName = logEntityName;
		this.consumerSign = consumerSign;
	}
	
	public void dispatch(DynamicObject schemeDym)
	{
		if(schemeDym == null){
			return;
		}
		// Kept on the instance because every message and log row of this dispatch carries it, as
		// schemaId or scheme.
		schemePk = schemeDym.getPkValue();
		//查询预测水位，返回id集合
		invLevelIds = ModelFilterHelper.getInvLevelIds(schemeDym);
		// An empty id list ends the dispatch before any configuration is read or publisher opened,
		// so no message or log row is created.
		if (invLevelIds.isEmpty()) {
			log.info("当前方案“{}”获取到的水位信息为空。", schemeDym.getString("number"));
			return;
		}
		// Loads the batch configuration whose calentity matches this helper's entity. Its
		// batchsize and enablelog then apply to every message of this dispatch; without one, the
		// default batch size applies and nothing is logged.
		QFilter batchSizeFilter = new QFilter("enable", "=", CommonConst.STATUS_ENABLE).and("calentity", "=", this.entityName);
		DynamicObject batchSizeConf = BusinessDataServiceHelper.loadSingle("invp_batchcal_conf",
				batchSizeFilter.toArray());
		// 未配置批次大小时默认1000
		this.batchSize = ((batchSizeConf == null) || (batchSizeConf.get("batchsize") == null)
				|| (batchSizeConf.getInt("batchsize") == 0))
				? 1000
				: batchSizeConf.getInt("batchsize");
		this.enableLog = batchSizeConf != null && batchSizeConf.getBoolean("enablelog");
		doDispatch();
	}
	//库存水位计算  单据:mq 消息
	private void doDispatch()
	{
		MessagePublisher pub = null;
	    // Sized for the expected number of batches: 2500 ids at a batch size of 1000 give
	    // 2500/1000+1 = 3.
	    List<DynamicObject> logEntities = new ArrayList<>(this.invLevelIds.size() / this.batchSize + 1);
		try {
			pub = MQFactory.get().createSimplePublisher("scmc", this.queueName);
			//子消息 （批量 ）
			List<Object> pubList = new ArrayList<>(this.batchSize);
			int curBatch = 0;
			//两级任务号 ，方便回传完成结果  （主任务+子任务）
			Date date = new Date();
			// The master task number is the dispatch start time down to the millisecond; log rows
			// are looked up by it together with the sub-task number, so it must stay the same for
			// every batch of one dispatch.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSS");
			String masterId = format.format(date);
			for (int i = 0; i < invLevelIds.size(); i++) {
				Object invLevelId = invLevelIds.get(i);
				pubList.add(invLevelId);
				// curBatch++ passes the count of batches already sent and publishMessage adds one,
				// so with 2500 ids and a batch size of 1000 the full batches become sub-tasks 0001
				// and 0002.
				if (pubList.size() >= this.batchSize) {
					publishMessage(curBatch++, masterId, pubList, date, pub, logEntities);
					//清空之前的，重新生成，放置场景被修改
					pubList.clear();
				}
			}
			// The leftover ids go out last; curBatch already equals the number of full batches, so
			// the 500 leftover ids in the example become sub-task 0003.
			if (!pubList.isEmpty()) {
				publishMessage(curBatch, masterId, pubList, date, pub, logEntities);
			}
		} finally {
			// Closed in finally so the publisher is released even when a save or publish throws
			// partway, with earlier batches already sent.
			if (pub != null) {
				pub.close();
			}
		}
	}

	
	  private void publishMessage(int curBatch, String masterId, List<Object> pubList, Date date, MessagePublisher pub, List<DynamicObject> logEntities)
	  {
	    // Only the local copy changes, turning the zero-based count from doDispatch into the
	    // one-based sub-task number.
	    curBatch++;
	    String subTaskNo = generateNum(curBatch);
	    // The batch is serialized to a string here, before doDispatch clears pubList, so clearing
	    // the list does not alter what is published.
	    String messageStr = buildJsonObject(masterId, subTaskNo, pubList);
	    if (this.enableLog)
	    {
	        DynamicObject logEntity = buildLogEntity(masterId, subTaskNo, date, pubList);
	        logEntities.add(logEntity);
	        // 先保存日志行再发消息：消费者按任务号找这一行更新状态
	        SaveServiceHelper.save(new DynamicObject[] { logEntity });
	    }
	    pub.publish(messageStr);
	  }

	  private String buildJsonObject(String masterId, String subTaskNo, List<Object> pubList)
	  {
	    // The consumer gets both task numbers and the log entity name so it can find and update
	    // its log row, and the log flag as the string TRUE or FALSE.
	    Map<String,Object> msgParam = new HashMap<>();
	    msgParam.put("consumerSign", this.consumerSign);
	    msgParam.put("masterId", masterId);
	    msgParam.put("subtaskno", subTaskNo);
	    msgParam.put("schemaId", this.schemePk);
	    msgParam.put("levelList", pubList);
	    msgParam.put("enablelog", this.enableLog ? "TRUE" : "FALSE");
	    msgParam.put("logentityname", this.logEntityName);
	    return SerializationUtils.toJsonString(msgParam);
	  }

	  private DynamicObject buildLogEntity(String masterId, String subTaskNo, Date date, List<Object> pubList)
	  {
	    DynamicObject logEntity = BusinessDataServiceHelper.newDynamicObject(this.logEntityName);
	    logEntity.set("mastertaskno", masterId);
	    logEntity.set("subtaskno", subTaskNo);
	    logEntity.set("creator", RequestContext.get().getCurrUserId());
	    logEntity.set("createtime", date);
	    logEntity.set("scheme", this.schemePk);
	    // Every log row starts with status A; updateLogStatus later overwrites it with whatever
	    // status it is given.
	    logEntity.set("status", "A");
	    logEntity.set("subtaskcount", pubList.size());
	    String msg = SerializationUtils.toJsonString(pubList);
	    // The short field keeps the first 100 characters of the id list's JSON plus "...", while
	    // the _tag field keeps the full text; a 250-character list stores 103 characters here.
	    logEntity.set("invlevelidmsg", (msg.length() > 100) ? msg.substring(0, 100).concat("...") : msg);
	    logEntity.set("invlevelidmsg_tag", msg);
	    return logEntity;
	  }

	  /**
	   * Pads the sub-task number to four digits, so 7 becomes 0007, and uses five digits above
	   * 9999, so 12345 stays 12345.
	   */
	  private static String generateNum(Integer num)
	  {
	    DecimalFormat format = null;
	    if (num.intValue() <= 9999) {
	      format = new DecimalFormat("0000");
	    } else {
	      format = new DecimalFormat("00000");
	    }
	    return format.format(num);
	  }

	  public static void updateLogStatus(Object masterId, Object subTaskNo, String status, Date execTime, Exception e, String logEntityName)
	  {
	    Date endDate = new Date();
	    // Cost is wall-clock milliseconds from the given start time to now, so execTime must not
	    // be null.
	    long cost = endDate.getTime() - execTime.getTime();
	    // The sub-task and master task numbers together pick out the row saved by publishMessage;
	    // both are compared as strings.
	    QFilter filter = new QFilter("subtaskno", "=", subTaskNo.toString());
	    filter.and("mastertaskno", "=", masterId.toString());
	    DynamicObject task = BusinessDataServiceHelper.loadSingle(logEntityName, filter.toArray());
	    task.set("status", status);
	    task.set("subtaskstart", execTime);
	    task.set("subtaskend", endDate);
	    task.set("msgusertime", cost);
	    if (e != null) {
	      String errMsg = parseMsg(e);
	      // Error text is kept like the id list: 100 characters plus "..." in errormsg and the
	      // full message and stack in errormsg_tag; without an exception these fields keep what
	      // they held.
	      task.set("errormsg", (errMsg.length() > 100) ? errMsg.substring(0, 100).concat("...") : errMsg);
	      task.set("errormsg_tag", errMsg);
	    }
	    SaveServiceHelper.save(new DynamicObject[] { task });
	  }

	  private static String parseMsg(Exception e)
	  {
	    StringBuilder msgStr = new StringBuilder();
	    // A null exception message is appended as the text null; each stack frame follows on its
	    // own line after " at ".
	    msgStr.append(e.getMessage());
	    StackTraceElement[] stackTrace = e.getStackTrace();
	    for (StackTraceElement stackTraceElement : stackTrace) {
	      msgStr.append("\r\n at ").append(stackTraceElement);
	    }
	    return msgStr.toString();
	  }
}
