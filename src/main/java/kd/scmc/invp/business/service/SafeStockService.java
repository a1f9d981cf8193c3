/*
 * Loads the safe stock scheme named by schemaId and passes it to InvpFactorCalHelper for batched
 * dispatch. The helper is configured with the same queue as the daily consumption service, plus
 * the scheme entity, the safe stock calculation log and the consumer name.
 */
package kd.scmc.invp.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.invp.common.helper.InvpFactorCalHelper;

/**
 * 安全库存计算服务（scmc/invp/SafeStockService），供调度方案调用：按安全库存方案分批下发计算，
 * 同安全库存方案的手工计算操作（InvpSafeStockCalOp）。
 */
public class SafeStockService {

    /**
     * @param param schemaId：安全库存方案id
     */
    public void executeCal(Map<String, Object> param) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(param.get("schemaId"), "invp_safestock_scheme");
        InvpFactorCalHelper calHelper = new InvpFactorCalHelper("kd.scmc.invp.invpcal_queue",
                "invp_safestock_scheme",
                "invp_safestock_callog",
                "SafeStockCalConsumer");
        calHelper.dispatch(scheme);
    }
}
