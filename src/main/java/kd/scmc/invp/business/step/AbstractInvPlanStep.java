/*
 * Runs one inventory plan calculation step as a template: execute checks a shared stop flag, calls
 * innerExecute, turns exceptions into an error result, records count and duration, and marks the
 * plan log failed on error. The two hooks run outside the exception handling.
 */
package kd.scmc.invp.business.step;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.invp.business.pojo.InvPlanContext;
import kd.scmc.invp.business.pojo.InvPlanStepResult;
import kd.scmc.invp.common.consts.InvPlanLogConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;
import kd.scmc.invp.common.helper.InvpLogHelper;

public abstract class AbstractInvPlanStep implements IInvPlanStep {
	private static final Log logger = LogFactory.getLog(AbstractInvPlanStep.class);
	protected StringBuilder infoMsgBuilder = new StringBuilder();
	protected StringBuilder errorMsgBuilder = new StringBuilder();
	protected InvPlanStepResult stepResult = new InvPlanStepResult();
	protected InvPlanContext ctx;
	protected Integer processDataCount = 0;
	
	@Override
	public InvPlanStepResult execute(InvPlanContext ctx) {
		beforeExecute();
		long startTime = System.currentTimeMillis();
		// Assigned after beforeExecute, so that hook cannot use this run's context, but before
		// isUserStop, which reads the calculation number.
		this.ctx = ctx;
		try {
			if (isUserStop()) {
				this.stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_USER_STOP);
			} else {
				innerExecute();
			}
			stepResult.setDetailMsg(infoMsgBuilder.toString() + errorMsgBuilder.toString());
		} catch (KDBizException e) {
			logger.error(e);
			stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_ERROR);
			stepResult.setDetailMsg(e.getMessage());
		} catch (Throwable e) {
			logger.error(e);
			stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_ERROR);
			stepResult.setDetailMsg(InvPlanHelper.loadKDString("出现未知异常，请与管理员联系。","InvpCommonMsg"));
		} finally {
			processStepResult(startTime);
		}

		if (InvPlanLogConstants.STEP_RESULT_ERROR.equals(stepResult.getStepResult())) {
			InvpLogHelper.setPlanLogStatus(ctx.getCalcNum(), InvPlanLogConstants.STATUS_FAIL);
		}

		afterExecute();

		return stepResult;
	}

	/**
	 * A negative count leaves processData unset. Minutes are kept to four decimals rounded up:
	 * 90000 ms gives 1.5000, 1 ms gives 0.0001.
	 */
	private void processStepResult(long startTime) {
		if (processDataCount >= 0) {
			stepResult.setProcessData(processDataCount + "");
		}
		long endTime = System.currentTimeMillis();
		String stepTimeSpan = (new BigDecimal(String.valueOf(endTime - startTime))).divide(new BigDecimal("60000"),
				4, RoundingMode.UP).toPlainString(); //分钟
		stepResult.setStepTimeSpan(stepTimeSpan);
	}

	private Boolean isUserStop() {
		String calNum = ctx.getCalcNum();
		DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("invPlanCalc");
		return InvPlanLogConstants.STATUS_USER_STOP.equals(sessionLessCache.get(calNum));
	}

	public abstract void innerExecute();
	
	public void beforeExecute() {}
	
	public void afterExecute() {}
}
