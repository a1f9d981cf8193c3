// Stand-in for the host platform's conversion-rule formula (kd.bos.entity.botp); not the real platform.
// JSON: {"expression":"qty * price"} (Excel-like, see kd.bos.formula.FormulaEngine).
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
