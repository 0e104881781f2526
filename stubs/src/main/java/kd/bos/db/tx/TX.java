// Stand-in for the kd.bos host platform: opens transaction scopes.
package kd.bos.db.tx;

public class TX {

    // Joins the thread's open transaction, or opens one.
    public static TXHandle required() {
        return TXHandle.begin(false);
    }

    // Always opens a transaction of its own (on its own connection) until it is closed.
    public static TXHandle requiresNew() {
        return TXHandle.begin(true);
    }
}
