// Stand-in for the host platform's data set (kd.bos.algo API); not the real platform.
// Read once: hasNext/next and iteration share one cursor; copy() gives a fresh set of the rows
// not read yet. Each transformation returns a new set of the rows not read yet.
// Expressions (filter, addField, select) use the stand-in's evaluator kd.bos.stub.expr.Expr.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    DataSet copy();

    /** Rows of this set, then those of the other (same number of columns; names of this one). */
    DataSet union(DataSet other);

    /** Keeps the rows for which the condition, e.g. "invlevelmatchkey<> '0' and qty>0", is true. */
    DataSet filter(String condition);

    /** Appends a column computed from the expression ("qty", "'0'", "-1", "a+b"). */
    DataSet addField(String expression, String alias);

    DataSet addFields(String[] expressions, String[] aliases);

    /** Projection; each item "field", "expression as alias" or "expression alias", or a comma list of them. */
    DataSet select(String... items);

    DataSet removeFields(String... fields);

    /** Sorts by "field", "field asc" or "field desc" items (nulls first). */
    DataSet orderBy(String[] items);

    GroupbyDataSet groupBy(String[] fields);

    DataSet map(MapFunction function);

    @Override
    void close();
}
