package cz.velverio.tg.storage;

import cz.velverio.tg.Log;

/**
 * Container object that acts as storage for current array of checkpoints. This
 * object should be a singleton (via the private static INSTANCE field) which
 * permits easy synchronization etc. Several static methods are also provided to
 * provide easy access.
 */
public class CheckpointStorage extends CollectionStorage {

    /**
     * This is created during class initialization, before INSTANCE, because the instance's methods
     * log through it.
     */
    private static final Log log = new Log("CheckpointStorage");

    /**
     * Singleton instance of this class to operate on.
     */
    private static final CheckpointStorage INSTANCE = new CheckpointStorage();

    /**
     * Array of checkpoints stored.
     */
    private Checkpoint[] checkpoints;

    protected String getStorageName() {
        return "Checkpoint";
    }

    protected Log getLog() {
        return log;
    }

    //// Collection storage virtual methods ////

    protected Object[] createArray(int size) {
        return new Checkpoint[size];
    }

    protected Object deserializeElement(byte[] data) {
        return Checkpoint.fromByteArray(data);
    }

    /**
     * Get the array of {@link Checkpoint}s. This either returns the cached
     * array, or loads the data from the record store and returns them.
     * 
     * @return all {@link Checkpoint}s
     */
    public static Checkpoint[] getCheckpointArray() {
        // This locks the same monitor as the synchronized storage methods, so reading and filling
        // the cache cannot interleave with a rewrite.
        synchronized (INSTANCE) {
            if (INSTANCE.checkpoints == null) {
                // getContent returns null on a failed open or a broken store, so the cache stays
                // empty and the next call reloads.
                INSTANCE.checkpoints = (Checkpoint[]) INSTANCE
                        .getContent(null);
            }
            return INSTANCE.checkpoints;
        }
    }

    /**
     * Overwrite array of checkpoints. Rewrite the record store and save the
     * checkpoint list.
     * 
     * @param checkpoints
     *            array of checkpoints that should be saved
     */
    public static void setCheckpointArray(Checkpoint[] checkpoints) {
        synchronized (INSTANCE) {
            // The record store is rewritten before the cache is replaced. If the rewrite fails,
            // the cache still holds the new array while the store may be empty.
            INSTANCE.rewriteContent(checkpoints);
            INSTANCE.checkpoints = checkpoints;
        }
    }

    public static void deleteRecordStorage() {
        synchronized (INSTANCE) {
            INSTANCE.deleteRecordStore();
            // The cache is dropped so the next read goes to the now-empty store.
            INSTANCE.checkpoints = null;
        }
    }

    public static int getCheckpointCount() {
        // This uses the counter in CollectionStorage, not the cached array, so it can be read
        // without loading the checkpoints.
        return INSTANCE.getElementCount();
    }
}
