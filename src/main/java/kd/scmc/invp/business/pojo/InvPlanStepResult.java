/*
 * Carries the outcome of one calculation step as strings (process data, result code, elapsed time
 * and log message), with defaults so that only detailMsg starts null.
 */
package kd.scmc.invp.business.pojo;

/**
 * 每一步计算的结果
 */
public class InvPlanStepResult {

    private String processData = "";

    //计算步骤结果
    private String stepResult = "A";

    /**
     * Elapsed time is kept as text with a default of "0", so callers convert it themselves.
     */
    private String stepTimeSpan = "0";

    //日志信息
    private String detailMsg;

    public String getProcessData() {
        return processData;
    }

    public void setProcessData(String processData) {
        this.processData = processData;
    }

    public String getStepResult() {
        return stepResult;
    }

    public void setStepResult(String stepResult) {
        this.stepResult = stepResult;
    }

    public String getDetailMsg() {
        return detailMsg;
    }

    public void setDetailMsg(String detailMsg) {
        this.detailMsg = detailMsg;
    }

    public String getStepTimeSpan() {
        return stepTimeSpan;
    }

    public void setStepTimeSpan(String stepTimeSpan) {
        this.stepTimeSpan = stepTimeSpan;
    }

    @Override
    public String toString() {
        // The output lists processData, stepResult and detailMsg but not stepTimeSpan.
        return "StepResult{" +
                ", processData='" + processData + '\'' +
                ", stepResult='" + stepResult + '\'' +
                ", detailMsg='" + detailMsg + '\'' +
                '}';
    }
}
