package kd.scmc.invp.business.service;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 库存水位计算服务（scmc/invp/InvLevelService），供调度方案调用：重新计算库存水位的派生数值。
 * It runs the inventory level's save operation, so InvpInvLevelSaveOp fills the figures as a
 * save does: lead time from the processing and delivery times, for plan type D the order period
 * as of today (from the supply days) with the urgent and target inventory days, for plan type A
 * the reorder point. Its validator applies as well.
 */
public class InvLevelService {

    private static final Log log = LogFactory.getLog(InvLevelService.class);

    /**
     * @param param schemaId：库存水位id
     */
    public void calc(Map<String, Object> param) {
        OperationResult result = OperationServiceHelper.executeOperate("save", "invp_invlevel",
                new Object[] {param.get("schemaId")}, OperateOption.create());
        if (!result.isSuccess()) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                log.error(String.format("库存水位计算失败：%s", info.getMessage()));
            }
        }
    }
}
