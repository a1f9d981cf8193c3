package kd.scmc.invp.business.step;

import kd.scmc.invp.business.pojo.InvPlanContext;
import kd.scmc.invp.business.pojo.InvPlanStepResult;

/**
 * 计划运算步骤：算法注册中登记的实现类，由InvPlanStepExecutor按算法方案的顺序无参构造后执行
 */
public interface IInvPlanStep {

	/**
	 * 执行本步骤
	 *
	 * @param ctx 计划运算上下文，步骤之间通过它传递数据
	 * @return 步骤结果，写入计划日志分录
	 */
	InvPlanStepResult execute(InvPlanContext ctx);
}
