// Stand-in for the platform's class: a handle on the open transaction; closing the outermost one after markRollback puts the store back.
package kd.bos.db.tx;

import kd.bos.dataentity.entity.DataStore;

public class TXHandle implements AutoCloseable {

    private static int depth;
    private static Object snapshot;
    private static boolean rollback;

    private boolean closed;

    static synchronized TXHandle open() {
        if (depth++ == 0) {
            snapshot = DataStore.snapshot();
            rollback = false;
        }
        return new TXHandle();
    }

    public void markRollback() {
        synchronized (TXHandle.class) {
            rollback = true;
        }
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            if (closed) {
                return;
            }
            closed = true;
            if (--depth == 0) {
                if (rollback) {
                    DataStore.restore(snapshot);
                }
                snapshot = null;
            }
        }
    }
}
