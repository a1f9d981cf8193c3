/*
 * Routes each message to a concrete consumer: the JSON body's "consumerSign" value selects one
 * through InvpConsumerServiceFactory, which then receives the original message, id, resend flag
 * and acker unchanged.
 */
package kd.scmc.invp.business.mq.consumer;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * MQ消息的消费-动态根据变量选择消费者
 */
public class InvpCalConsumer implements MessageConsumer{
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        Map msgParam = SerializationUtils.fromJsonString((String)message, Map.class);
        Object consumerService = msgParam.get("consumerSign");
        // A missing or unknown sign returns without acknowledging the message.
        if(consumerService == null){
            return;
        }
        MessageConsumer consumer = InvpConsumerServiceFactory.getConsumerService(consumerService.toString());
        if(consumer == null){
            return;
        }
        consumer.onMessage(message, messageId, resend, acker);
    }
}
