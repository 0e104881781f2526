// Stand-in for the kd.bos host platform: entity queries and new ids.
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class ORM {

    // Ids grow from the start time, so they never meet the small preset ids.
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() << 20);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return NEXT_ID.incrementAndGet();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.incrementAndGet();
        }
        return ids;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return StandInOrm.queryDataSet(entityName, selectFields, filters, null, 0);
    }
}
