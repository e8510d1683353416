/*
 * Stand-in for the platform's transaction handle: marking and closing do nothing, as the in-memory
 * tables of the HRBaseServiceHelper stand-in have no transactions.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
