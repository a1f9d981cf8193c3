// Stand-in for the host platform's result set callback (kd.bos API); not the real platform.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
