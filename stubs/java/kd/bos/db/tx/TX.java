package kd.bos.db.tx;

/**
 * Stand-in of the platform: opens a transaction on the store.
 */
public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
