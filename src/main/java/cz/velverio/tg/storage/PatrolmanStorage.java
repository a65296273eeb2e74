package cz.velverio.tg.storage;

import cz.velverio.tg.Log;

/**
 * Container object that acts as storage for current array of patrolmen. This
 * object should be a singleton (via the private static INSTANCE field) which
 * permits easy synchronization etc. Several static methods are also provided to
 * provide easy access.
 */
public class PatrolmanStorage extends CollectionStorage {

    private static final Log log = new Log("PatrolmanStorage");

    /**
     * Singleton instance of this class to operate on.
     */
    private static final PatrolmanStorage INSTANCE = new PatrolmanStorage();

    /**
     * Array of patrolmen stored.
     */
    private Patrolman[] patrolmen;

    //// CollectionStorage virtual methods ////
    
    protected String getStorageName() {
        // This is the record store name. Changing it would leave existing data behind under the
        // old name.
        return "Patrolmen";
    }

    protected Log getLog() {
        return log;
    }
    
    protected Object[] createArray(int size) {
    	return new Patrolman[size];
    }
    
    protected Object deserializeElement(byte[] data) {
    	return Patrolman.fromByteArray(data);
    }

    /**
     * Get the array of {@link Patrolman}. This either returns the cached
     * array, or loads the data from the record store and returns them.
     * 
     * @return all {@link Patrolman}
     */
    public static Patrolman[] getPatrolmanArray() {
        synchronized (INSTANCE) {
            if (INSTANCE.patrolmen == null) {
                // The result can be null after a broken-store reset, so callers must handle a null
                // array.
                INSTANCE.patrolmen = (Patrolman[]) INSTANCE.getContent(null);
            }
            return INSTANCE.patrolmen;
        }
    }

    /**
     * Overwrite array of patrolmen. Rewrite the record store and save them.
     * 
     * @param array
     *            array of {@link Patrolman}s that should be saved
     */
    public static void setPatrolmanArray(final Patrolman[] array) {
        synchronized (INSTANCE) {
            // The store is written before the cache is updated, and both happen under the same
            // lock that readers use.
            INSTANCE.rewriteContent(array);
            INSTANCE.patrolmen = array;
        }
    }

    /**
     * Remove all patrolmen from the storage.
     */
    public static void deleteAll() {
        synchronized (INSTANCE) {
            INSTANCE.deleteRecordStore();
            // The cache is cleared so the next read reloads from the empty store.
            INSTANCE.patrolmen = null;
        }
    }
    
    /**
     * Find patrolman by their card tag ID.
     * 
     * @param nfcTagId tag ID
     * @return patrolman matching tag ID, null if not found
     */
    public static Patrolman findByTagId(String nfcTagId) {
    	// If loading failed this is null and patrolmen.length throws. An empty store gives an
    	// empty array.
    	Patrolman[] patrolmen = getPatrolmanArray();
    	for (int i = 0; i < patrolmen.length; i++) {
    		Patrolman p = patrolmen[i];
    		// Tag IDs are compared ignoring case. Entries that failed to decode are null and would
    		// throw here, as would a null nfcTagId.
    		if (nfcTagId.equalsIgnoreCase(p.card)) {
    			return p;
    		}
    	}
    	return null;
    }
}
