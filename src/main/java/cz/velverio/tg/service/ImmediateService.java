package cz.velverio.tg.service;

import cz.velverio.tg.Log;
import cz.velverio.tg.Utils;
import cz.velverio.tg.listener.ImmediateListener;
import cz.velverio.tg.network.GetAllDataResponseDto;
import cz.velverio.tg.network.Network;
import cz.velverio.tg.network.NetworkException;
import cz.velverio.tg.storage.CheckpointStorage;
import cz.velverio.tg.storage.PatrolmanStorage;
import cz.velverio.tg.storage.SettingsStorage;

/**
 * Service for performing immediate network requests - either refreshing of patrolman data or for
 * the registration session.
 * 
 * This service runs in an own thread, which is stopped when the service has no work to do.
 * <p>
 * If any request is submitted while the thread is running, it's ignored.
 * 
 * The service is considered to be running if it has a non-null thread (which does not
 * instantaneously signal whether it is really running, but that's ok).
 */
public class ImmediateService implements Runnable
{
    private static final String THREAD_NAME = "ImmediateService";
    private final static Log log = new Log("ImmediateService");

    private final ImmediateListener listener;

    private Thread thread;
    /**
     * A registration is carried across to the worker thread through registerDeviceId and
     * registerPassword; a non-null registerDeviceId selects registration before the data refresh.
     */
    private String registerDeviceId;
    private String registerPassword;

    public ImmediateService(ImmediateListener listener)
    {
        this.listener = listener;
    }

    /**
     * Schedule a refresh of all data. Do nothing if this service is already running.
     * <p>
     * This schedules a refresh of all data, including patrolman data, for which there is no other
     * way of updating (patrolman updates are nowhere to be found in the general queue).
     */
    public synchronized void refreshAllData()
    {
        log.t("-- refreshList() --");
        if (thread == null) {
            startThread();
        }
    }

    /**
     * Request registration.
     * 
     * Do nothing if this service is already running - this method is marked as synchronized to
     * avoid possible race conditions - normally this shouldn't happen as no two registration
     * requests can be submitted from the user interface.
     * 
     * @param deviceIdString
     * @param password
     */
    public synchronized void requestRegistration(String deviceIdString, String password)
    {
        log.t("-- requestRegistration(...) --");

        if (thread != null) {
            log.e("Registration requested when immediate service is still running");
            return;
        }

        // Both inputs must be non-empty; otherwise the listener gets an error and no thread is
        // started.
        if (deviceIdString.length() == 0 || password.length() == 0) {
            listener.errorOccurred("Oba údaje jsou povinné");
            return;
        }

        this.registerDeviceId = deviceIdString;
        this.registerPassword = password;
        startThread();
    }

    private void startThread()
    {
        // The thread field is set before start, so every synchronized entry point sees the service
        // as busy from now on.
        thread = new Thread(this, THREAD_NAME);
        thread.start();
    }

    /**
     * Delete all data, the phone is not anymore paired to the server.
     */
    private void requestDeregistration()
    {
        log.d("Performing deregistration");
        // All local state is wiped: settings including the server key, checkpoints and the
        // patrolman list.
        SettingsStorage.deleteAll();
        CheckpointStorage.deleteRecordStorage();
        PatrolmanStorage.deleteAll();
        listener.deregistrationSucceeded();
        log.d("Deregistration succeeded");
    }

    /**
     * This requests all relevant data from the server.
     * <p>
     * On success, this fires {@link ImmediateListener#allDataAvailable()}, on failure,
     * {@link ImmediateListener#errorOccurred(String)}. On unregistration,
     * {@link ImmediateListener#deregistrationSucceeded()} is fired.
     */
    private void doRefreshAllData()
    {
        try {
            log.d("Downloading all data");
            GetAllDataResponseDto response = Network.getAllData();
            log.d("Download finished");

            // An unpaired reply from the server is taken as a deregistration and skips storing any
            // of the downloaded data.
            if (!response.paired) {
                log.d("Got unregister request");
                requestDeregistration();
                return;
            }

            PatrolmanStorage.setPatrolmanArray(response.patrolmanArray);

            SettingsStorage.setGps(response.gps);
            SettingsStorage.setGpsInterval(response.gpsInterval);
            SettingsStorage.setRequirePinOnLogout(response.requirePinOnLogout);
            // Without a remotely managed volume the stored value is removed, so the local setting
            // applies instead.
            if (response.soundVolumeRemote) {
                SettingsStorage.setSoundVolume(response.soundVolume);
            }
            else {
                SettingsStorage.deleteSoundVolume();
            }

            listener.allDataAvailable();
        }
        catch (NetworkException e) {
            log.w("Failed to fetch patrolman list");
            listener.errorOccurred("Nepodařilo se stáhnout seznam pochůzkářů");
        }
    }

    /**
     * Perform registration and fire the listener.
     * 
     * If successful, url suffix is persisted.
     * 
     * @param deviceIdString the user typed device id
     * @param password the user typed password
     */
    private void doRegistration(String deviceIdString, String password)
    {
        log.d("Registering");
        int deviceId = Utils.stringToInt(deviceIdString);
        boolean result = Network.submitRegisterRequest(deviceId, password);
        log.d("Registering is done");
        if (result) {
            // The suffix is built from the typed string, not the parsed int, so leading zeros are
            // kept as typed.
            SettingsStorage.setUrlSuffix("api/tgme/" + deviceIdString);
            listener.registrationSucceeded();
        }
        else {
            listener.errorOccurred("Registrace selhala");
            // A failed registration leaves no partial settings behind.
            SettingsStorage.deleteAll();
        }
    }

    public void run()
    {
        try {
            if (registerDeviceId != null) {
                doRegistration(this.registerDeviceId, this.registerPassword);
                // The credentials are cleared so a later refreshAllData run does not register
                // again.
                registerDeviceId = null;
                registerPassword = null;
                // With no server key after registration there is nothing to refresh, so the data
                // download is skipped.
                if (SettingsStorage.getServerKey() == null) {
                    return;
                }
            }
            doRefreshAllData();
        }
        catch (Exception e) {
            log.e("Unexpected exception", e);
            listener.errorOccurred("Nastala neočekávaná chyba při síťové komunikaci");
        }
        finally {
            // Clearing the thread under the same lock as the public methods lets the next request
            // start a new thread; the finally block runs even after an error.
            synchronized (this) {
                thread = null;
            }
        }
    }
}
