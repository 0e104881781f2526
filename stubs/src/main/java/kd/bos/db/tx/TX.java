// Stand-in for the kd.bos host platform: opens transaction scopes.
package kd.bos.db.tx;

public class TX {

    // Joins the open transaction, or opens one.
    public static TXHandle required() {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    // Always opens a transaction of its own.
    public static TXHandle requiresNew() {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
