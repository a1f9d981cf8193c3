/*
 * Runs one calculation batch: the message carries batchKey and calNum, and the batch parameters
 * are read as JSON from the "invPlanCalc" distributed cache under batchKey, then passed to
 * InvPlanHelper.doCalcByOneBatch.
 */
package kd.scmc.invp.business.mq.consumer;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.scmc.invp.common.helper.InvPlanHelper;
import kd.scmc.invp.common.helper.InvpLogHelper;

/**
 * MQ消息的消费者-消费批次进行计算
 */
public class InvpCalConsumerImpl implements MessageConsumer {
    /**
     * MQ处理消息队列
     * @param message 总参数
     * @param messageId 消息ID
     * @param resend 是否重发
     * @param acker 消息确认
     */
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        Map msgParam = SerializationUtils.fromJsonString((String)message, Map.class);
        String batchKey = (String)msgParam.get("batchKey");
        String calNum = (String)msgParam.get("calNum");
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
        try {
            Map param = SerializationUtils.fromJsonString(sessionLessCache.get(batchKey), Map.class);
            sessionLessCache.remove(batchKey);
            InvPlanHelper.doCalcByOneBatch(param);
        }
        finally{
            // Runs even when the calculation throws, so each message removes its cache entry,
            // lowers the running batch count for calNum once and is acknowledged.
            sessionLessCache.remove(batchKey);
            InvpLogHelper.decreaseRunningBatchNum(calNum);
            acker.ack(messageId);
        }
    }
}
