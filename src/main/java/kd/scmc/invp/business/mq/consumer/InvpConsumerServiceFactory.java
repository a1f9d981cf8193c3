/*
 * Maps a consumer sign to a fresh consumer instance on every call; the sign must match a case
 * label exactly, and a null, empty or unknown sign yields null.
 */
package kd.scmc.invp.business.mq.consumer;

import kd.bos.mq.MessageConsumer;
import kd.scmc.invp.business.consumer.DailyConsumptionCalConsumer;
import kd.scmc.invp.business.consumer.SafeStockCalConsumer;

public class InvpConsumerServiceFactory {
    public static MessageConsumer getConsumerService(String consumer){
        if(consumer == null || consumer.isEmpty()){
            return null;
        }
        MessageConsumer consumerService = null;
        switch (consumer){
            case "InvpCalConsumer":
                consumerService = new InvpCalConsumerImpl();
                break;
            case "SafeStockCalConsumer":
                consumerService = new SafeStockCalConsumer();
                break;
            case "DailyConsumptionCalConsumer":
                consumerService = new DailyConsumptionCalConsumer();
                break;
            default:break;
        }
        return consumerService;
    }
}
