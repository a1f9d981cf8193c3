/*
 * Entity and field keys of the inventory plan log, and the one-letter codes of its run status and
 * step result.
 */
package kd.scmc.invp.common.consts;

/**
 * 库存计划日志常量
 */
public class InvPlanLogConstants {

	// 库存计划日志（表T_INVP_PLANLOG，分录表T_INVP_PLANLOGENTRY）
	public static final String INVP_INVPLAN_LOG = "invp_planlog";

	// 计划组织
	public static final String PLAN_ORG = "planorg";

	// 计划方案
	public static final String SCHEME = "scheme";

	// 运算编码
	public static final String CAL_NUM = "calnum";

	// 运行状态
	public static final String STATUS = "status";

	// 开始时间
	public static final String START_TIME = "starttime";

	// 执行人
	public static final String EXECUTOR = "executor";

	// 运算步骤分录
	public static final String ENTRY_ENTITY = "entryentity";

	// 运算步骤（算法注册）
	public static final String CAL_STEP = "calstep";

	/**
	 * 运行状态。新建的日志以STEP_RESULT_FINISH保存，与运行中同码，
	 * 所以运行中的日志在库中就是"A"，手工终止只接受这一状态；终止时直接写'D'。
	 */
	public static final String STATUS_RUNNING = "A";
	/**
	 * The two code groups reuse the same letters with different meanings. B means success as a run
	 * status but partial error as a step result, and C means fail as a status but error as a step
	 * result.
	 */
	public static final String STATUS_SUCCESS = "B";
	public static final String STATUS_FAIL = "C";
	public static final String STATUS_USER_STOP = "D";

	/**
	 * 步骤结果。InvPlanStepResult默认"A"，即完成。
	 */
	public static final String STEP_RESULT_FINISH = "A";
	public static final String STEP_RESULT_PART_ERROR = "B";
	public static final String STEP_RESULT_ERROR = "C";
	public static final String STEP_RESULT_USER_STOP = "D";
}
