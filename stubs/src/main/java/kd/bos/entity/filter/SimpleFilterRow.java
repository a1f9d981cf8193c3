// Stand-in for the host platform's filter-grid row (kd.bos.entity.filter); not the real platform.
// One condition of a FilterCondition, e.g. {"fieldName":"material.number","compareType":"=","value":["M01"],
// "leftBracket":"(","rightBracket":"","logic":"or"}. compareType: = <> > >= < <= in, not in, like, not like,
// is null, is not null. logic ("and" by default, or "or") joins this row to the next one.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType = "=";
    private List<Object> value = new ArrayList<>();
    private String leftBracket = "";
    private String rightBracket = "";
    private String logic = "and";

    public SimpleFilterRow() {
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
