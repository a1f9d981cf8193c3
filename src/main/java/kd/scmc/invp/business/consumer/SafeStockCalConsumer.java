/*
 * Handles safe-stock calculation messages: the inherited onMessage parses and acknowledges them,
 * and calc passes the schema id and level list to InvpSafeStockCalHelper.doCal.
 */
package kd.scmc.invp.business.consumer;

import java.util.List;

import kd.scmc.invp.common.helper.InvpSafeStockCalHelper;

/**
 * @Description 安全库存计算消费类
 **/
public class SafeStockCalConsumer extends InvpFactorCalBaseConsumer {

	@Override
    protected void calc(Object schemaId, List<Object>levelList) {
        super.calc(schemaId, levelList);
        InvpSafeStockCalHelper.doCal(schemaId, levelList);
    }
}
