/*
 * Runs a scheduled inventory-planning job. It loads a schedule scheme by id, reads its scheme type
 * and passes the linked plan scheme's id to one of four invp business services through
 * DispatchServiceHelper.invokeBizService. The safe-stock, daily-consumption and inventory-level
 * branches share one parameter map holding that id under "schemaId". The plan branch builds its
 * own map with the plan organization, the current date and the id under "schemeId".
 */
package kd.scmc.invp.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class InvpScheduleTaskHelper {

    private static final Log logger = LogFactory.getLog(InvpScheduleTaskHelper.class);

    /**
     * Every scheme type needs a plan scheme; if it is missing, an error is logged and nothing
     * runs. An unknown type is only logged at info level.
     */
    public static void executeSchemeById(Object schemeId) {
        DynamicObject invScheme = BusinessDataServiceHelper.loadSingle(schemeId, "invp_schedule_scheme");
        String schemeType = invScheme.getString("schemetype");
        DynamicObject planScheme = invScheme.getDynamicObject("planscheme");
        if(planScheme == null){
            logger.error("库存计划-调度方案的计划方案为空，不能执行定时任务");
            return;
        }
        Object planSchemeId = planScheme.getPkValue();
        logger.info( String.format("库存计划算法运行参数:planScheme = %s", planSchemeId));
        Map<String, Object>  param = new HashMap<>(2);
        param.put("schemaId",planSchemeId);
        switch (schemeType) {
            case "invp_scheme":
                logger.info( "开始执行库存计划");
                executePlanScheme(invScheme);
                break;
            case "invp_safestock_scheme":
                logger.info( "开始计算安全库存");
                calSafeStockDays(param);
                break;
            case "invp_dailyavgcomsumption":
                logger.info( "开始计算日均消耗");
                calPreDailyUse(param);
                break;
            case "invp_invlevel":
                logger.info("开始计算库存水位信息");
                calInvLevel(param);
                break;
            default:
                logger.info(String.format("未知类型的方案类型：%s",schemeType));
        }
    }



    /**
     * Also requires the plan organization, which is checked together with the plan scheme. The
     * service receives the organization id, the current date and the plan scheme id.
     */
    private static void executePlanScheme(DynamicObject dynamicObject) {
        DynamicObject org = dynamicObject.getDynamicObject("org");
        DynamicObject planScheme = dynamicObject.getDynamicObject("planscheme");
        if (null == org || null == planScheme) {
            logger.error("库存计划-调度方案的计划组织或者计划方案为空，不能执行定时任务");
            return;
        }

        logger.info( String.format("库存计划算法运行参数:org = %s, planScheme = %s", org.getPkValue(), planScheme.getPkValue()));
        Map<String, Object> param = new HashMap<>(4);
        param.put("planOrg", org.getPkValue());
        param.put("planDate", new Date());
        param.put("schemeId", planScheme.getPkValue());
        DispatchServiceHelper.invokeBizService("scmc", "invp", "InvPlanService", "doInvPlan", new Object[]{param});
    }

    /**
     * Like the two methods below, it dispatches by app, service name and method name, and does not
     * read the call's result.
     */
    private static void calSafeStockDays(Map<String, Object> param) {
        DispatchServiceHelper.invokeBizService("scmc", "invp", "SafeStockService", "executeCal", new Object[]{param});
    }

    private static void calPreDailyUse(Map<String, Object> param) {
        DispatchServiceHelper.invokeBizService("scmc", "invp", "DailyAvgConsumptionService", "calc", new Object[]{param});
    }

    private static void calInvLevel(Map<String, Object> param) {
        DispatchServiceHelper.invokeBizService("scmc", "invp", "InvLevelService", "calc", new Object[]{param});

    }
}
