// Stand-in for the host platform's row helpers (kd.bos.algo API); not the real platform.
package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.stub.algo.ArrayRow;

public class RowUtil {
    /** A copy of the row's values in column order. */
    public static Object[] toArray(Row row) {
        return ((ArrayRow) row).values().clone();
    }

    /** Column name -> value, in column order. */
    public static Map<String, Object> toMap(Row row) {
        ArrayRow r = (ArrayRow) row;
        Map<String, Object> map = new LinkedHashMap<>();
        String[] names = r.meta().getFieldNames();
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], r.values()[i]);
        }
        return map;
    }
}
