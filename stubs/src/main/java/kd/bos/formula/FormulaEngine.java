// Stand-in for the host platform's Excel-like formula engine (kd.bos.formula); not the real platform.
// Evaluated by the stand-in's one evaluator, kd.bos.stub.expr.Expr: variables from the map (dotted paths
// allowed, unknown ones are null), numbers, "text", arithmetic, comparisons, AND/OR/NOT/IF and the given
// functions (called by BOSUDFunction.getName()).
package kd.bos.formula;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.stub.expr.Expr;

public class FormulaEngine {
    /** The variables the formula reads, in order of first use. */
    public static String[] extractVariables(String formula) {
        return Expr.parse(formula).variables().toArray(new String[0]);
    }

    public static Object execExcelFormula(String formula, Map<String, Object> vars, BOSUDFunction[] functions) {
        Map<String, Function<Object[], Object>> funcs = new HashMap<>();
        if (functions != null) {
            for (BOSUDFunction f : functions) {
                funcs.put(f.getName().toUpperCase(), f::call);
            }
        }
        return Expr.eval(formula, name -> vars == null ? null : vars.get(name), funcs);
    }
}
