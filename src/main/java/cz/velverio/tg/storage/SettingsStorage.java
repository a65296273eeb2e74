/*
 * Persists the app's settings, keys and counters in one record store, where each setting lives in
 * the record whose ID equals its key constant. A static in-memory copy of each value is also kept.
 * Public static setters update the cached field first and then write through the private save
 * overloads, which encode the value with Utils. Getters read the store only while their cache is
 * empty. Accessors synchronize on the single INSTANCE, the same monitor the synchronized
 * request-id increment uses. The ECDH private key is held only in memory and is never written.
 */
package cz.velverio.tg.storage;

import cz.velverio.tg.Log;
import cz.velverio.tg.Utils;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsStorage extends AbstractStorage {
    
    private static final Log log = new Log("SettingsStorage");
    
    /**
     * Sole instance; the static methods lock on it, and every record store call goes through its
     * private helpers.
     */
    private static final SettingsStorage INSTANCE = new SettingsStorage();
    
    /**
     * Record IDs of the settings. save pads the store so each value sits in the record with
     * exactly this ID, so renumbering a constant would make existing stores return the wrong bytes
     * for it.
     */
    private static final int SUBMITTED_VERSION = 1;
    private static final int MOBILE_DEVICE_ID = 2;
    private static final int IV_COUNTER = 3;
    private static final int REQUEST_ID = 4;
    private static final int CLIENT_KEY = 5;
    private static final int SERVER_KEY = 6;
    private static final int URL_SUFFIX = 7;
    private static final int GPS = 8;
    private static final int GPS_INTERVAL = 9;
    private static final int REQUIRE_PIN_ON_LOGOUT = 10;
    private static final int SOUND_VOLUME = 11;
    private static final int PATROLMAN_SERVER_ID = 12;
    private static final int PATROLMAN_NAME = 13;
    private static final int PATROLMAN_PIN = 14;
    private static final int PATROLMAN_CARD = 15;
    
    /**
     * Cached values, where null means not yet read. A setting whose record is absent reads back as
     * null, so it is fetched from the store again on each get.
     */
    private static String submittedVersion;
    private static byte[] mobileDeviceId;
    private static byte[] ecdhPrivateKey;
    private static byte[] clientKey;
    private static byte[] serverKey;
    private static byte[] ivCounter;
    private static String urlSuffix;
    
    private static Integer requestId;
    private static Boolean gps;
    private static Integer gpsInterval;
    private static Boolean requirePinOnLogout;
    /**
     * These flags separate not loaded from loaded but absent. This lets a missing sound volume or
     * patrolman be cached as null and not re-read.
     */
    private static boolean soundVolumeLoaded;
    private static Integer soundVolume;
    private static boolean patrolmanLoaded;
    private static Long patrolmanServerId;
    private static String patrolmanName;
    private static String patrolmanPin;
    private static String patrolmanCard;
    
    /**
     * Private so INSTANCE is the only instance.
     */
    private SettingsStorage() { }

    @Override
    protected String getStorageName() {
        return "Settings";
    }
    
    @Override
    protected Log getLog() {
        return log;
    }

    public static void setSubmittedVersion(String version) {
        synchronized (INSTANCE) {
            SettingsStorage.submittedVersion = version;
            INSTANCE.save(SUBMITTED_VERSION, version);
        }
    }
    
    /**
     * Lazy read that returns the cached value or loads record SUBMITTED_VERSION; it yields null if
     * the version was never saved.
     */
    public static String getSubmittedVersion() {
        synchronized (INSTANCE) {
            if (SettingsStorage.submittedVersion == null) {
                SettingsStorage.submittedVersion = INSTANCE.getString(SUBMITTED_VERSION);
            }
        
            return SettingsStorage.submittedVersion;
        }
    }
    
    public static void setMobileDeviceId(byte[] id) {
        synchronized (INSTANCE) {
            SettingsStorage.mobileDeviceId = id;
            INSTANCE.save(MOBILE_DEVICE_ID, id);
        }
    }
    
    public static byte[] getMobileDeviceId() {
        synchronized (INSTANCE) {
            if (SettingsStorage.mobileDeviceId == null) {
                SettingsStorage.mobileDeviceId = INSTANCE.getByteArray(MOBILE_DEVICE_ID);
            }
        
            return SettingsStorage.mobileDeviceId;
        }
    }
    
    /**
     * Kept in memory only and no record is written, so the key is gone after a restart or
     * deleteAll.
     */
    public static void setECDHPrivateKey(byte[] key) {
        SettingsStorage.ecdhPrivateKey = key;
    }
    
    public static byte[] getECDHPrivateKey() {
        return SettingsStorage.ecdhPrivateKey;
    }
    
    public static void deleteECDHPrivateKey() {
        SettingsStorage.ecdhPrivateKey = null;
    }
    
    public static void setServerKey(byte[] key) {
        synchronized (INSTANCE) {
            SettingsStorage.serverKey = key;
            INSTANCE.save(SERVER_KEY, key);
        }
    }
    
    public static byte[] getServerKey() {
        synchronized (INSTANCE) {
            if (SettingsStorage.serverKey == null) {
                SettingsStorage.serverKey = INSTANCE.getByteArray(SERVER_KEY);
            }
        
            return SettingsStorage.serverKey;
        }
    }
    
    public static void setClientKey(byte[] key) {
        synchronized (INSTANCE) {
            SettingsStorage.clientKey = key;
            INSTANCE.save(CLIENT_KEY, key);
        }
    }
    
    public static byte[] getClientKey() {
        synchronized (INSTANCE) {
            if (SettingsStorage.clientKey == null) {
                SettingsStorage.clientKey = INSTANCE.getByteArray(CLIENT_KEY);
            }
        
            return SettingsStorage.clientKey;
        }
    }
    
    /**
     * Must have run once before getAndIncrementIVCounter, which throws while record IV_COUNTER has
     * never been added.
     */
    public static void setIVCounter(byte[] ctr) {
        synchronized (INSTANCE) {
            SettingsStorage.ivCounter = ctr;
            INSTANCE.save(IV_COUNTER, ctr);
        }
    }
    
    /**
     * Returns the counter after it has been raised by one, not the value it had before.
     */
    public static byte[] getAndIncrementIVCounter() {
        return INSTANCE.doGetAndIncrementIVCounter();
    }
    
    public static void setUrlSuffix(String urlSuffix) {
        synchronized (INSTANCE) {
            SettingsStorage.urlSuffix = urlSuffix;
            INSTANCE.save(URL_SUFFIX, urlSuffix);
        }
    }
    
    public static String getUrlSuffix() {
        synchronized (INSTANCE) {
            if (SettingsStorage.urlSuffix == null) {
                SettingsStorage.urlSuffix = INSTANCE.getString(URL_SUFFIX);
            }
        
            return SettingsStorage.urlSuffix;
        }
    }
    
    /**
     * Seeds record REQUEST_ID; getAndIncrementRequestId throws until this record exists.
     */
    public static void setRequestId(int id) {
        synchronized (INSTANCE) {
            SettingsStorage.requestId = new Integer(id);
            INSTANCE.saveInt(REQUEST_ID, id);
        }
    }

    /**
     * Returns the new value: for example, a stored 41 is written back as 42 and 42 is returned.
     */
    public static int getAndIncrementRequestId() {
        return INSTANCE.doGetAndIncrementRequestId();
    }

    public static void setGps(boolean gps) {
        synchronized (INSTANCE) {
            // Uses the shared Boolean constants so no new wrapper object is created.
            SettingsStorage.gps = gps ? Boolean.TRUE : Boolean.FALSE;
            INSTANCE.save(GPS, gps);
        }
    }
    
    /**
     * Returns null when GPS was never set, so callers must handle a missing value.
     */
    public static Boolean getGps() {
        synchronized (INSTANCE) {
            if (SettingsStorage.gps == null) {
                SettingsStorage.gps = INSTANCE.getBoolean(GPS);
            }

            return SettingsStorage.gps;
        }
    }
    
    public static void setGpsInterval(int gpsInterval) {
        synchronized (INSTANCE) {
            SettingsStorage.gpsInterval = new Integer(gpsInterval);
            INSTANCE.saveInt(GPS_INTERVAL, gpsInterval);
        }
    }
    
    public static Integer getGpsInterval() {
        synchronized (INSTANCE) {
            if (SettingsStorage.gpsInterval == null) {
                SettingsStorage.gpsInterval = INSTANCE.getInt(GPS_INTERVAL);
            }

            return SettingsStorage.gpsInterval;
        }
    }
    
    public static void setRequirePinOnLogout(boolean requirePinOnLogout) {
        synchronized (INSTANCE) {
            SettingsStorage.requirePinOnLogout = requirePinOnLogout ? Boolean.TRUE : Boolean.FALSE;
            INSTANCE.save(REQUIRE_PIN_ON_LOGOUT, requirePinOnLogout);
        }
    }
    
    public static Boolean getRequirePinOnLogout() {
        synchronized (INSTANCE) {
            if (SettingsStorage.requirePinOnLogout == null) {
                SettingsStorage.requirePinOnLogout = INSTANCE.getBoolean(REQUIRE_PIN_ON_LOGOUT);
            }

            return SettingsStorage.requirePinOnLogout;
        }
    }
    
    /**
     * Sets the loaded flag so the next get returns null at once instead of reading the cleared
     * record.
     */
    public static void deleteSoundVolume() {
        synchronized (INSTANCE) {
            SettingsStorage.soundVolumeLoaded = true;
            SettingsStorage.soundVolume = null;
            INSTANCE.delete(SOUND_VOLUME);
        }
    }
    
    public static void setSoundVolume(int soundVolume) {
        synchronized (INSTANCE) {
            SettingsStorage.soundVolumeLoaded = true;
            SettingsStorage.soundVolume = new Integer(soundVolume);
            INSTANCE.saveInt(SOUND_VOLUME, soundVolume);
        }
    }

    /**
     * Reads the store once. The flag is set after the read, so an absent volume stays cached as
     * null without repeated reads.
     */
    public static Integer getSoundVolume() {
        synchronized (INSTANCE) {
            if (!soundVolumeLoaded) {
                SettingsStorage.soundVolume = INSTANCE.getInt(SOUND_VOLUME);
                soundVolumeLoaded = true;
            }
            
            return SettingsStorage.soundVolume;
        }
    }
    
    /**
     * Writes four records in separate store actions. The cache is filled first, so readers in this
     * process see the new patrolman while the records are still being saved.
     */
    public static void setPatrolman(long serverId, String name, String pin, String card) {
        synchronized (INSTANCE) {
            SettingsStorage.patrolmanLoaded = true;
            SettingsStorage.patrolmanServerId = new Long(serverId);
            SettingsStorage.patrolmanName = name;
            SettingsStorage.patrolmanPin = pin;
            SettingsStorage.patrolmanCard = card;
            INSTANCE.saveLong(PATROLMAN_SERVER_ID, serverId);
            INSTANCE.save(PATROLMAN_NAME, name);
            INSTANCE.save(PATROLMAN_PIN, pin);
            INSTANCE.save(PATROLMAN_CARD, card);
        }
    }
    
    /**
     * Clears by writing empty records (see delete) instead of removing IDs. It also marks the
     * cache as loaded, so the getters return null without reading.
     */
    public static void deletePatrolman() {
        synchronized (INSTANCE) {
            SettingsStorage.patrolmanLoaded = true;
            SettingsStorage.patrolmanServerId = null;
            SettingsStorage.patrolmanName = null;
            SettingsStorage.patrolmanPin = null;
            SettingsStorage.patrolmanCard = null;
            INSTANCE.delete(PATROLMAN_NAME);
            INSTANCE.delete(PATROLMAN_SERVER_ID);
            INSTANCE.delete(PATROLMAN_PIN);
            INSTANCE.delete(PATROLMAN_CARD);
        }
    }
    
    /**
     * Loads all four patrolman records together the first time any patrolman getter runs, then
     * sets the flag so later calls skip the store.
     */
    private static void loadPatrolman() {
        synchronized (INSTANCE) {
            if (!SettingsStorage.patrolmanLoaded) {
                SettingsStorage.patrolmanServerId = INSTANCE.getLong(PATROLMAN_SERVER_ID);
                SettingsStorage.patrolmanName = INSTANCE.getString(PATROLMAN_NAME);
                SettingsStorage.patrolmanPin = INSTANCE.getString(PATROLMAN_PIN);
                SettingsStorage.patrolmanCard = INSTANCE.getString(PATROLMAN_CARD);
                SettingsStorage.patrolmanLoaded = true;
            }
        }
    }
    
    public static Long getPatrolmanServerId() {
        loadPatrolman();
        return SettingsStorage.patrolmanServerId;
    }
    
    public static String getPatrolmanName() {
        loadPatrolman();
        return SettingsStorage.patrolmanName;
    }
    
    public static String getPatrolmanPin() {
        loadPatrolman();
        return SettingsStorage.patrolmanPin;
    }
    
    public static String getPatrolmanCard() {
        loadPatrolman();
        return SettingsStorage.patrolmanCard;
    }    
    
    /**
     * Resets the caches and marks the patrolman as loaded, so its getters return null. The record
     * store itself is removed by deleteRecordStore.
     */
    public static void deleteAll() {
        SettingsStorage.submittedVersion = null;
        SettingsStorage.mobileDeviceId = null;
        SettingsStorage.ecdhPrivateKey = null;
        SettingsStorage.clientKey = null;
        SettingsStorage.serverKey = null;
        SettingsStorage.ivCounter = null;
        SettingsStorage.urlSuffix = null;
        SettingsStorage.requestId = null;
        SettingsStorage.gps = null;
        SettingsStorage.gpsInterval = null;
        SettingsStorage.requirePinOnLogout = null;
        SettingsStorage.patrolmanLoaded = true;
        SettingsStorage.patrolmanServerId = null;
        SettingsStorage.patrolmanName = null;
        SettingsStorage.patrolmanPin = null;
        SettingsStorage.patrolmanCard = null;
        INSTANCE.deleteRecordStore();
    }
    
    /**
     * Increments the IV counter, stored as an encoded int in record IV_COUNTER, inside one record
     * store action.
     */
    private byte[] doGetAndIncrementIVCounter() {
        return (byte[]) workWithRecordStore(new AbstractStorage.Action() {
            public Object perform(RecordStore recordStore) throws RecordStoreException {
                // A next ID of 3 or less means record 3 was never added (an empty store has next
                // ID 1), so there is nothing to increment.
                if (recordStore.getNextRecordID() <= IV_COUNTER) {
                    throw new IllegalStateException("cannot increment IV, none stored");
                }
                
                if (ivCounter == null) {
                    // The store is read only when the cache is empty; after that the cached array
                    // is the source and is replaced on each call.
                    ivCounter = recordStore.getRecord(IV_COUNTER);                
                }
                
                // Decodes the bytes as an int, adds one and re-encodes, so bytes for 7 become
                // bytes for 8. The result is persisted before it is returned.
                ivCounter = Utils.intToByteArray(1 + Utils.byteArrayToPrimitiveInt(ivCounter));
                recordStore.setRecord(IV_COUNTER, ivCounter, 0, ivCounter.length);
                return ivCounter;
            }
        });
    }

    /**
     * Synchronized on this, which is INSTANCE, so increments cannot interleave with the static
     * accessors that lock the same object.
     */
    private synchronized int doGetAndIncrementRequestId() {
        workWithRecordStore(new AbstractStorage.VoidAction() {
            public void performVoid(RecordStore recordStore) throws RecordStoreException {
                if (recordStore.getNextRecordID() <= REQUEST_ID) {
                    throw new IllegalStateException("cannot increment request id, none stored");
                }
                
                if (requestId == null) {
                    requestId = Utils.byteArrayToInt(recordStore.getRecord(REQUEST_ID));                
                }
                
                requestId = new Integer(requestId.intValue() + 1);
                byte[] idData = Utils.intToByteArray(requestId);
                recordStore.setRecord(REQUEST_ID, idData, 0, idData.length);
            }
        });
        
        // requestId was replaced inside the action, so it holds the incremented value here.
        return requestId.intValue();
    }
    
    /**
     * The String, int, long and boolean overloads only encode the value with Utils and share the
     * byte[] save below.
     */
    private void save(final int key, final String value) {
        save(key, Utils.stringToByteArray(value));
    }

    private void saveInt(final int key, final int value) {
        save(key, Utils.intToByteArray(value));
    }
    
    private void saveLong(final int key, final long value) {
        save(key, Utils.longToByteArray(value));
    }
    
    private void save(final int key, final boolean value) {
        save(key, Utils.booleanToByteArray(value));
    }

    /**
     * Writes value into the record whose ID equals key, adding the record if it does not exist
     * yet.
     */
    private void save(final int key, final byte[] value) {
        workWithRecordStore(new AbstractStorage.VoidAction() {
            public void performVoid(RecordStore recordStore) throws RecordStoreException {
                // pad with empty records so that the record id equals the key
                while (recordStore.getNextRecordID() < key) {
                    // For example, on an empty store (next ID 1), saving GPS (key 8) first adds
                    // empty records 1 to 7.
                    recordStore.addRecord(new byte[0], 0, 0);
                }
                
                // A next ID equal to key means the record does not exist yet, so addRecord creates
                // it with ID key. Otherwise the record exists and is overwritten in place.
                if (recordStore.getNextRecordID() == key) {
                    recordStore.addRecord(value, 0, value.length);
                } else {
                    recordStore.setRecord(key, value, 0, value.length);
                }
            }
        });
    }
    
    /**
     * Typed getters decode the raw bytes with Utils, and the null from a missing record is passed
     * straight to the decoder.
     */
    private String getString(int key) {
        return Utils.byteArrayToString(getByteArray(key));
    }
    
    private Boolean getBoolean(int key) {
        return Utils.byteArrayToBoolean(getByteArray(key));
    }
    
    private Integer getInt(int key) {
        return Utils.byteArrayToInt(getByteArray(key));
    }

    private Long getLong(int key) {
        return Utils.byteArrayToLong(getByteArray(key));
    }
    
    /**
     * InvalidRecordIDException for a record that was never added becomes null, which the lazy
     * getters treat as unset.
     */
    private byte[] getByteArray(final int key) {
        return (byte[]) workWithRecordStore(new AbstractStorage.Action() {
            public Object perform(RecordStore recordStore) throws RecordStoreException {
                try {
                    return recordStore.getRecord(key);
                } catch (InvalidRecordIDException e) {
                    return null;
                }
            }
        });
    }
    
    /**
     * Writes empty data instead of deleting the ID, because a deleted ID would make a later
     * setRecord in save throw InvalidRecordIDException and would break the ID-to-key alignment.
     * Nothing is done if the record was never created.
     */
    private void delete(final int key) {
        workWithRecordStore(new AbstractStorage.VoidAction() {
            public void performVoid(RecordStore recordStore) throws RecordStoreException {
                if (recordStore.getNextRecordID() > key) {
                    recordStore.setRecord(key, new byte[0], 0, 0);
                }
            }
        });
    }
}
