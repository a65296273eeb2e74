package cz.velverio.tg.storage;

import cz.velverio.tg.Log;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Generic utilities for implementations of storage to use.
 */
public abstract class AbstractStorage {

    /**
     * If storage is opened permanently, this is not <code>null</code>.
     */
    private RecordStore permanentRS;

    /**
     * Get name for the storage.
     * 
     * @return storage name
     */
    protected abstract String getStorageName();

    /**
     * @return instance of logger
     */
    protected abstract Log getLog();

    /**
     * Open record store for the implementation. Should not be visible outside
     * the class.
     * 
     * @return the opened record store
     * @throws RecordStoreException
     *             failed to open or create
     */
    private RecordStore openRecordStore() throws RecordStoreException {
        // The second argument creates the store when it does not exist yet, so callers never see a
        // not-found error here.
        return RecordStore.openRecordStore(getStorageName(), true);
    }

    /**
     * Opens the record store permanently. In essence, just opens the record
     * store and never closes it (until {@link #closePermanently()} is called).
     */
    public synchronized void openPermanently() {
        // Opening twice would leave the earlier handle open with no reference to it, so a second
        // call is ignored.
        if (permanentRS != null) {
            // already opened, ignore
            return;
        }

        // On failure permanentRS stays null, so a later call to this method tries again.
        try {
            permanentRS = openRecordStore();
        } catch (RecordStoreException e) {
            getLog().e("Failed to open permanently", e);
        }
    }

    /**
     * Closes the permanently-opened record store. Does nothing if it was not
     * previously permanently opened.
     */
    public synchronized void closePermanently() {
        if (permanentRS == null) {
            // not opened, ignore
            return;
        }

        try {
            // The field is cleared only after a successful close, so a failed close leaves it set
            // and the close can be retried.
            permanentRS.closeRecordStore();
            permanentRS = null;
        } catch (RecordStoreException e) {
            getLog().e("Failed to close permanently", e);
        }
    }

    /**
     * Action to perform on given record store
     */
    protected interface Action {
        /**
         * Perform given action on the record store
         * 
         * @param recordStore
         *            given open record store
         * @return action result
         * @throws RecordStoreException
         *             record store exception while doing the action
         */
        public Object perform(RecordStore recordStore)
                throws RecordStoreException;
    }

    /**
     * Action without return value to perform on given record store
     */
    protected abstract class VoidAction implements Action {
        public Object perform(RecordStore recordStore)
                throws RecordStoreException {
            performVoid(recordStore);
            return null;
        }

        /**
         * @param recordStore
         *            given open record store
         * @throws RecordStoreException
         *             record store exception while doing the action
         */
        public abstract void performVoid(RecordStore recordStore)
                throws RecordStoreException;
    }

    /**
     * Perform an action on the record store. If no record store exists, it is
     * created. Then the record store is loaded and given action is executed on
     * it.
     * 
     * @param action
     *            the action
     * @return value returned by the executed action
     */
    protected synchronized Object workWithRecordStore(final Action action) {
        // Open record store
        final RecordStore recordStore;
        // Each action opens its own handle. While the store is also open permanently, this open
        // and close pair keeps the store alive after the action ends.
        try {
            recordStore = openRecordStore();
        } catch (RecordStoreException e) {
            if (getLog().errorEnabled()) {
                getLog().e("can't open record store", e);
            }
            // A null result means either an open failure or an action that returned null, and
            // callers cannot tell the two apart.
            return null;
        }

        try {
            // Perform the action on the record store
            return action.perform(recordStore);
        } catch (RecordStoreException e) {
            if (getLog().errorEnabled()) {
                getLog().e("can't open record store", e);
            }
            return null;
        } finally {
            // Close record store
            try {
                // The action may already have closed the handle itself, as getContent does before
                // it deletes a broken store, so a not-open error here is expected.
                recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                // this case is ignored, as the record store is not open
            } catch (RecordStoreException e) {
                getLog().e("Failed to close record store", e);
            }
        }
    }

    /**
     * Delete the record store.
     */
    protected synchronized void deleteRecordStore() {
        try {
            // The store must be fully closed before deleteRecordStore can succeed, so the
            // permanent handle is closed first.
            if (permanentRS != null) {
                permanentRS.closeRecordStore();
            }
            RecordStore.deleteRecordStore(getStorageName());
            // The store is reopened, and so created again empty, only if it was open permanently
            // before. Otherwise it stays deleted until the next open.
            if (permanentRS != null) {
                permanentRS = openRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            // Delete didn't work, because there's no such storage, so fail
            // gracefully.
            getLog().t("Record store does not exist, not deleting");
        } catch (RecordStoreException e) {
            if (getLog().errorEnabled()) {
                getLog().e("Can't delete record store", e);
            }
        }
    }
}
