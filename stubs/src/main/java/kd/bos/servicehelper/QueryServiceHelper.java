// Stand-in for the kd.bos host platform: flat queries over the stand-in's entities (rows, one row, exists, data sets).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static boolean exists(String entityName, Object pk) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
