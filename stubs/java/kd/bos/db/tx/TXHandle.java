package kd.bos.db.tx;

import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the platform: a transaction. The store is copied when it opens; closing it after
 * markRollback puts the copy back, so every write made inside is undone.
 */
public class TXHandle implements AutoCloseable {

    private final Object snapshot = MemoryStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            MemoryStore.restore(snapshot);
        }
    }
}
