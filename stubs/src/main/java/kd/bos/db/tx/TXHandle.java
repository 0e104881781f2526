// Stand-in for the kd.bos host platform: an open transaction scope; closing it commits unless rolled back.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.StandInDatabase;

public class TXHandle implements AutoCloseable {

    // The transactions open on this thread, innermost first.
    private static final ThreadLocal<Deque<Transaction>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private final Transaction transaction;
    // False for a scope that joined a transaction opened by an outer scope.
    private final boolean owner;
    private boolean closed;

    private TXHandle(Transaction transaction, boolean owner) {
        this.transaction = transaction;
        this.owner = owner;
    }

    static TXHandle begin(boolean requiresNew) {
        Deque<Transaction> open = OPEN.get();
        if (!requiresNew && !open.isEmpty()) {
            return new TXHandle(open.peek(), false);
        }
        Transaction transaction = new Transaction(StandInDatabase.newConnection());
        try {
            transaction.connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        open.push(transaction);
        return new TXHandle(transaction, true);
    }

    // The connection of the innermost transaction open on this thread, or null outside transactions.
    public static Connection currentConnection() {
        Transaction transaction = OPEN.get().peek();
        return transaction == null ? null : transaction.connection;
    }

    // The whole transaction (with the scopes that joined it) is rolled back when its opener closes.
    public void markRollback() {
        transaction.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (!owner) {
            return;
        }
        OPEN.get().remove(transaction);
        try (Connection connection = transaction.connection) {
            if (transaction.rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static final class Transaction {

        private final Connection connection;
        private boolean rollback;

        private Transaction(Connection connection) {
            this.connection = connection;
        }
    }
}
