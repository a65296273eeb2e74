/*
 * Exposes one UploadableStorage through static methods that forward to CollectionStorage, turning
 * it into a store of Uploadable messages. createArray and deserializeElement let the base class
 * rebuild typed Uploadable arrays from stored bytes. Reading and dropping both work from the
 * oldest end, and start and shutdown open and close the store.
 */
package cz.velverio.tg.storage;

import cz.velverio.tg.Log;

public class UploadableStorage extends CollectionStorage {
    
    private static final Log log = new Log("CheckpointStorage");

    private static final UploadableStorage INSTANCE = new UploadableStorage();
    
    @Override
    protected String getStorageName() {
        return "Uploadable";
    }
    
    @Override
    protected Log getLog() {
        return log;
    }
    
    @Override
    protected Object[] createArray(int length) {
        return new Uploadable[length];
    }
    
    @Override
    protected Object deserializeElement(byte[] data) {
        return Uploadable.fromByteArray(data);
    }
    
    public static Uploadable[] getOldestUploadables(Integer limit) {
        return (Uploadable[]) INSTANCE.getContent(limit);
    }
    
    public static void dropOldestUploadables(Integer count) {
        INSTANCE.deleteFromStart(count);
    }
    
    public static void addUploadable(Uploadable uploadable) {
        INSTANCE.addItem(uploadable);
    }
    
    public static int getUploadablesCount() {
        return INSTANCE.getElementCount();
    }

    public static void start() {
        INSTANCE.openPermanently();
    }
    
    public static void shutdown() {
        INSTANCE.closePermanently();
    }
}
