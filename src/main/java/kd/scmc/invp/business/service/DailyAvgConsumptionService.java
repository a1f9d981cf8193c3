/*
 * Loads the daily average consumption setting named by schemaId. It then hands the setting to
 * InvpFactorCalHelper, configured with the queue, the setting's entity, the calculation log entity
 * and the consumer name, and that helper batches and dispatches the work.
 */
package kd.scmc.invp.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.invp.common.helper.InvpFactorCalHelper;

/**
 * 日均消耗量计算服务（scmc/invp/DailyAvgConsumptionService），供调度方案调用：按日均消耗模型设置
 * 分批下发计算，由 DailyConsumptionCalConsumer 消费。
 */
public class DailyAvgConsumptionService {

    /**
     * @param param schemaId：日均消耗模型设置id
     */
    public void calc(Map<String, Object> param) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(param.get("schemaId"), "invp_dailyavgcomsumption");
        InvpFactorCalHelper calHelper = new InvpFactorCalHelper("kd.scmc.invp.invpcal_queue",
                "invp_dailyavgcomsumption",
                "invp_dac_callog",
                "DailyConsumptionCalConsumer");
        calHelper.dispatch(scheme);
    }
}
