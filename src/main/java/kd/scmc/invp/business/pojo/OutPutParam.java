/*
 * Holds one automatic push-down setting from a plan scheme output entry: the target bill number,
 * the filter JSON, the conversion rule id and the initial status of the target bill.
 * InvPlanScheme.init creates one for each output row whose autoput is true and passes the values
 * in through the five-argument constructor. The setters allow later changes.
 */
package kd.scmc.invp.business.pojo;

public class OutPutParam {

    //自动下推
    private Boolean autoOutput;

    //目标单据
    private String targetEntityNum;

    //Filter
    private String filterJson;

    //转换规则
    private String botpRuleId;

    //目标单据初始状态
    private String targetStatus;

    public Boolean getAutoOutput() {
        return autoOutput;
    }

    public void setAutoOutput(Boolean autoOutput) {
        this.autoOutput = autoOutput;
    }

    public String getTargetEntityNum() {
        return targetEntityNum;
    }

    public void setTargetEntityNum(String targetEntityNum) {
        this.targetEntityNum = targetEntityNum;
    }

    public String getFilterJson() {
        return filterJson;
    }

    public void setFilterJson(String filterJson) {
        this.filterJson = filterJson;
    }

    public String getBotpRuleId() {
        return botpRuleId;
    }

    public void setBotpRuleId(String botpRuleId) {
        this.botpRuleId = botpRuleId;
    }

    public String getTargetStatus() {
        return targetStatus;
    }

    public void setTargetStatus(String targetStatus) {
        this.targetStatus = targetStatus;
    }

    /**
     * Declaring this constructor removes the default one, so every instance needs all five values;
     * four of them are Strings, so passing them in the wrong order still compiles.
     */
    public OutPutParam(Boolean autoOutput, String targetEntityNum, String filterJson,String botpRuleId,String targetStatus) {
        this.autoOutput = autoOutput;
        this.targetEntityNum = targetEntityNum;
        this.filterJson = filterJson;
        this.botpRuleId = botpRuleId;
        this.targetStatus = targetStatus;
    }

    /**
     * botpRuleId is printed without quotes, while the other String fields are quoted.
     */
    @Override
    public String toString() {
        return "OutPutParam{" +
                "autoOutput=" + autoOutput +
                ", targetEntityNum='" + targetEntityNum + '\'' +
                ", filterJson='" + filterJson + '\'' +
                ", botpRuleId=" + botpRuleId +
                ", targetStatus='" + targetStatus + '\'' +
                '}';
    }
}
