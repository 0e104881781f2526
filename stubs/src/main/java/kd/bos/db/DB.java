// Stand-in for the kd.bos host platform: raw SQL against the database, run as written.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.orm.StandInOrm;

public class DB {

    /**
     * This stub ignores the route, so every statement runs on its one in-memory database, whereas
     * the platform runs each statement on the database that the route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = StandInDatabase.connection().prepareStatement(sql)) {
            StandInDatabase.bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                return handler.handle(resultSet);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    // The rows read at once; columns by their labels.
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(route, sql, null, resultSet -> {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                names.add(meta.getColumnLabel(i).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (resultSet.next()) {
                Object[] row = new Object[names.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = resultSet.getObject(i + 1);
                }
                rows.add(row);
            }
            return new ListDataSet(names, rows);
        });
    }

    // One statement run once per parameter row, in the thread's transaction (or one of its own).
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[][] counts = new int[1][];
        StandInOrm.inTransaction(() -> {
            try (PreparedStatement statement = StandInDatabase.connection().prepareStatement(sql)) {
                for (Object[] row : params) {
                    StandInDatabase.bind(statement, row);
                    statement.addBatch();
                }
                counts[0] = statement.executeBatch();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        });
        return counts[0];
    }
}
