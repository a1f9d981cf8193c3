// Stand-in for the host platform's grouped data set (kd.bos.algo API); not the real platform.
// groupBy(keys).sum(field)...finish(): one row per distinct key, columns = keys then the sums.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    DataSet finish();
}
