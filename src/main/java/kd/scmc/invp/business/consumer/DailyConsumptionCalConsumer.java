/*
 * Runs the daily-consumption calculation through DacModelHelper for each task message accepted by
 * the base consumer's onMessage.
 */
package kd.scmc.invp.business.consumer;

import java.util.List;

import kd.scmc.invp.common.helper.DacModelHelper;

public class DailyConsumptionCalConsumer extends InvpFactorCalBaseConsumer{

    @Override
    protected void calc(Object schemaId, List<Object>levelList) {
        super.calc(schemaId, levelList);
        DacModelHelper.calc(schemaId,levelList);
    }
}
