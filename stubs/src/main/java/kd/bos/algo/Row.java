// Stand-in for the host platform's data-set row (kd.bos.algo API); not the real platform.
// A row of a DataSet: values by column name, converted by the typed getters.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.stub.expr.Expr;

public interface Row {
    Object get(String name);

    default String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    default Long getLong(String name) {
        BigDecimal v = getBigDecimal(name);
        return v == null ? null : v.longValue();
    }

    default Integer getInteger(String name) {
        BigDecimal v = getBigDecimal(name);
        return v == null ? null : v.intValue();
    }

    default BigDecimal getBigDecimal(String name) {
        return Expr.toDecimal(get(name));
    }

    default Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : Expr.truth(v);
    }
}
