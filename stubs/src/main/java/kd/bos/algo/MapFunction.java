// Stand-in for the host platform's row mapping function (kd.bos.algo API); not the real platform.
// map(row) returns the new row's values in the order of getResultRowMeta().
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
