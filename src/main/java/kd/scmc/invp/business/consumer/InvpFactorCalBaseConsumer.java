package kd.scmc.invp.business.consumer;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.scmc.invp.common.helper.InvpFactorCalHelper;

/**
 * @Description 计划系数基础MQ消费类
 **/
public class InvpFactorCalBaseConsumer implements MessageConsumer {

	/**
	 * Reads the JSON task parameters and runs calc. The message is acked only after calc and the
	 * optional log update succeed, or at once when it carries no levelList. Any exception marks the
	 * log "C" with that exception and discards the message.
	 */
	private static final Log log = LogFactory.getLog(InvpFactorCalBaseConsumer.class);

	@Override
	public void onMessage(Object body, String messageId, boolean resend, MessageAcker messageAcker) {
		Date execTime = new Date();
		boolean enableLog = false;
		Object masterId = null;
		Object subTaskNo = null;
		String logEntityName = null;
		try {
			Map paramMap = SerializationUtils.fromJsonString((String)body, Map.class);
			Object schemaId = paramMap.get("schemaId");
			masterId = paramMap.get("masterId");
			subTaskNo = paramMap.get("subtaskno");
			Object levelInfo = paramMap.get("levelList");
			// A batch with no levelList ends here, acked, with no calculation and no log update.
			if (levelInfo == null) {
				log.info("当前批次获取到的水位信息为空，不进行计算，主任务号={}， 子任务号={}", masterId, subTaskNo);
				messageAcker.ack(messageId);
				return;
			}
			List<Object> levelList = (List<Object>) levelInfo;
			// Logging runs only when enablelog is exactly the string "TRUE". If parsing fails
			// before this line, no log status is written.
			enableLog = "TRUE".equals(paramMap.get("enablelog"));
			logEntityName = paramMap.get("logentityname") == null ? "" : paramMap.get("logentityname").toString();
			calc(schemaId, levelList);
			if (enableLog) {
				InvpFactorCalHelper.updateLogStatus(masterId, subTaskNo, "B", execTime, null, logEntityName);
			}
			messageAcker.ack(messageId);
		} catch (Exception e) {
			if (enableLog) {
				InvpFactorCalHelper.updateLogStatus(masterId, subTaskNo, "C", execTime, e, logEntityName);
			}
			log.error(e);
			messageAcker.discard(messageId);
		}
	}

	/**
	 * Empty hook; subclasses call it first and then run their own calculation.
	 */
	protected void calc(Object schemaId, List<Object>levelList){

	}
}
