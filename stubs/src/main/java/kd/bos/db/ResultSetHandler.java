/* Stand-in of the platform's kd.bos.db.ResultSetHandler: reads a JDBC result set. */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
