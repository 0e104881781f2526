// Stand-in for the kd.bos host platform: a forward-only result of a query, read row by row, closed after use.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    // The same rows sorted by the given fields, each optionally followed by " desc".
    DataSet orderBy(String[] fields);

    @Override
    void close();
}
