/*
 * Stops running inventory plan calculations by hand. Every selected log entity is checked first,
 * so one entity that is not running aborts the whole operation. Each entity is then marked
 * user-stopped on the entity itself and in the distributed calculation cache when its calculation
 * number is already there. Its row in T_INVP_PLANLOG is also updated, its log is cleared through
 * InvpLogHelper, and the distributed lock keyed by tenant and plan org is force-cleared.
 */
package kd.scmc.invp.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.scmc.invp.common.consts.InvPlanLogConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;
import kd.scmc.invp.common.helper.InvpLogHelper;

public class InvPlanStopOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Status, calculation number and plan org are loaded here because
		// beginOperationTransaction reads all three from each entity.
		e.getFieldKeys().add(InvPlanLogConstants.STATUS);
		e.getFieldKeys().add(InvPlanLogConstants.CAL_NUM);
		e.getFieldKeys().add(InvPlanLogConstants.PLAN_ORG);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		DynamicObject[] dataEntities = e.getDataEntities();

		String msg = InvPlanHelper.loadKDString("状态不为运行中，不能手工终止。", "InvPlanStopOp_0");
		for (DynamicObject invPlanLogInfo : dataEntities) {
			String status = invPlanLogInfo.getString(InvPlanLogConstants.STATUS);
			// The first entity that is not running throws and ends the whole operation, before
			// any entity is stopped.
			if (!InvPlanLogConstants.STATUS_RUNNING.equals(status)) {
				throw new KDBizException(msg);
			}
		}
		for (DynamicObject invPlanLogInfo : dataEntities) {
			String calNum = invPlanLogInfo.getString(InvPlanLogConstants.CAL_NUM);
			invPlanLogInfo.set(InvPlanLogConstants.STATUS, InvPlanLogConstants.STATUS_USER_STOP);
			// 终止缓存状态
			setStatus(calNum);
			// 变更日志记录状态
			updateInvPlanLog(invPlanLogInfo.getLong("id"));
			// 终止
			InvpLogHelper.clear(calNum);

			// The lock name is built as tenantId-invplan-planOrgId; for example, tenant t1 and
			// plan org 100 give t1-invplan-100.
			String tenantId = RequestContext.get().getTenantId();
			Object planOrgId = invPlanLogInfo.getDynamicObject(InvPlanLogConstants.PLAN_ORG).getPkValue();
			DLock.forceClear(new String[] { tenantId + "-invplan-" + planOrgId });
		}

	}

	private static void setStatus(String calNum) {
		DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
		// Only an entry already present in the invPlanCalc cache is overwritten, so stopping never
		// adds a key for a calculation that is not tracked there.
		if (sessionLessCache.contains(calNum)) {
			sessionLessCache.put(calNum, InvPlanLogConstants.STATUS_USER_STOP);
		}
	}
	
	private  void updateInvPlanLog(long logId){
		List<Object> paramList = new ArrayList<>();
		paramList.add(logId);
		StringBuilder sqlBuilder = new StringBuilder();
		// The status is written straight to the table by FID on the scm route, separately from the
		// entity field set above.
		sqlBuilder.append(" UPDATE T_INVP_PLANLOG SET FSTATUS = 'D' WHERE FID = ?");
		DB.execute(DBRoute.of("scm"), sqlBuilder.toString(), paramList.toArray());
	}

}
