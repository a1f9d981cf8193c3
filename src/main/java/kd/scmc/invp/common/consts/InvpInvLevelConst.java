package kd.scmc.invp.common.consts;

/**
 * 库存水位 - 常量
 */
public class InvpInvLevelConst {

    /**
     * 计划类型（mainplantype），编码同 InvLevelConstants.PLAN_TYPE_*
     */
    public enum PlanType {
        /** 固定量（再订货点） */
        REORDER(InvLevelConstants.PLAN_TYPE_REORDER),
        /** 维持最大量（最大最小） */
        MAXMIN(InvLevelConstants.PLAN_TYPE_MAX_MIN),
        /** 固定时间（定期） */
        FIXEDPEROID(InvLevelConstants.PLAN_TYPE_PERIODIC);

        private final String code;

        PlanType(String code) {
            this.code = code;
        }

        /**
         * Returns the plan type of the code, or null for an unknown or empty code.
         */
        public static PlanType get(String code) {
            for (PlanType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }
}
