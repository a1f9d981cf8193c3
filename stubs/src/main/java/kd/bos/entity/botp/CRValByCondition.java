// Stand-in for the host platform's conditional value item (kd.bos.entity.botp); not the real platform.
// JSON: {"selectType":"ByCondition","condition":{CRCondition},"formula":{CRFormula}}.
package kd.bos.entity.botp;

public class CRValByCondition {
    private CRValByConditionType selectType;
    private CRCondition condition;
    private CRFormula formula;

    public CRValByConditionType getSelectType() {
        return selectType;
    }

    public void setSelectType(CRValByConditionType selectType) {
        this.selectType = selectType;
    }

    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }

    public CRFormula getFormula() {
        return formula;
    }

    public void setFormula(CRFormula formula) {
        this.formula = formula;
    }
}
