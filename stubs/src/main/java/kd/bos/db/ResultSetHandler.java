// Stand-in for the kd.bos host platform: reads the JDBC result of DB.query.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
