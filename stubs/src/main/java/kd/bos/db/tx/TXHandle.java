// Stand-in for the kd.bos host platform: an open transaction scope; closing it commits unless rolled back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
