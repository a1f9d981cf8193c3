// Stand-in part (not a platform API): the row of the in-memory DataSet (kd.bos.algo.Row).
package kd.bos.stub.algo;

import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public final class ArrayRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta meta() {
        return meta;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
