// Stand-in for the kd.bos host platform: raw SQL against the database.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;

public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
