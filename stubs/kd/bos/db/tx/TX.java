/*
 * Stand-in for the platform's transactions: a plain handle, as the in-memory tables of the
 * HRBaseServiceHelper stand-in have no transactions.
 */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
