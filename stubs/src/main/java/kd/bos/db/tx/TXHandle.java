// Stand-in for the platform class kd.bos.db.tx.TXHandle: closing a handle marked for rollback restores the store
// as it was when the transaction began.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Long, DynamicObject>> before = Store.get().snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.get().restore(before);
        }
    }
}
