/*
 * Application MIDlet that wires everything together. The constructor registers itself with Log and
 * CollectionStorage, builds the five screens and starts the upload, GPS and NFC services. It then
 * opens patrol, login or registration depending on what SettingsStorage holds. NFC reads, GPS
 * fixes, login, logout and log messages all become Uploadables through addUploadable, which stamps
 * a request id, stores them, refreshes the current screen's queue count and wakes the upload
 * service. The listener callbacks update the patrol screen, switch screens or raise alerts. Every
 * screen change goes through switchScreen, keeping currentScreen and currentDisplayable in step.
 */
package cz.velverio.tg;

import cz.velverio.tg.listener.ImmediateListener;
import cz.velverio.tg.listener.NfcListener;
import cz.velverio.tg.screen.ExitPinScreen;
import cz.velverio.tg.screen.LoginScreen;
import cz.velverio.tg.screen.PatrolScreen;
import cz.velverio.tg.screen.PinScreen;
import cz.velverio.tg.screen.RegistrationScreen;
import cz.velverio.tg.screen.Screen;
import cz.velverio.tg.service.GpsService;
import cz.velverio.tg.service.ImmediateService;
import cz.velverio.tg.service.NfcService;
import cz.velverio.tg.service.UploadService;
import cz.velverio.tg.storage.CheckpointStorage;
import cz.velverio.tg.storage.CollectionStorage;
import cz.velverio.tg.storage.Patrolman;
import cz.velverio.tg.storage.PatrolmanStorage;
import cz.velverio.tg.storage.SettingsStorage;
import cz.velverio.tg.storage.Uploadable;
import cz.velverio.tg.storage.UploadableStorage;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;
import javax.microedition.midlet.MIDlet;

public class Touchguard extends MIDlet implements
        QueueListener, NfcListener, LocationListener, ImmediateListener {

    private static final Log log = new Log("Touchguard");

    private final UploadService uploadService;
    private final GpsService gpsService;
    private final NfcService nfcService;
    private final ImmediateService immediateService;

    /**
     * The displayable restored by startApp, errorOccurred and allDataAvailable; alerts shown
     * directly never replace it.
     */
    private Displayable currentDisplayable;
    private Screen currentScreen;

    /**
     * Cards accepted on the pin screen; showPinForLogin and showPinForLogout each set one and null
     * the other.
     */
    private String currentLoginCardId, currentLogoutCardId;

    private final RegistrationScreen registration;
    private final LoginScreen login;
    private final PinScreen pin;
    private final PatrolScreen patrol;
    private final ExitPinScreen exitPin;

    private final Alert loadingAlert;
    private final Alert registrationSuccessAlert;
    private final Alert errorAlert;

    /**
     * activeQueueSize changes only through setQueueSize; queueSize is also re-read from storage on
     * every addUploadable.
     */
    private int activeQueueSize;
    private int queueSize;

    public Touchguard() {
        log.t("-- Touchguard() --");

        // From here on, log messages that pass their levels are also queued as uploads through
        // this instance.
        Log.setTouchguard(this);
        CollectionStorage.setTouchguard(this);

        login = new LoginScreen(this);
        registration = new RegistrationScreen(this);
        patrol = new PatrolScreen(this);
        pin = new PinScreen(this);
        exitPin = new ExitPinScreen(this);

        uploadService = new UploadService(this);
        uploadService.start();
        gpsService = new GpsService(this);
        gpsService.start();

        loadingAlert = new Alert("Pracuji", "Pracuji ...", null, AlertType.INFO);
        loadingAlert.setTimeout(Alert.FOREVER);
        // The alert has no way out of its own; it stays until something else calls setCurrent.
        loadingAlert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                log.d("Dropping command");
            }
        });
        // Each branch at the end of the constructor calls switchScreen, which overwrites this.
        currentDisplayable = loadingAlert;

        registrationSuccessAlert = new Alert("Info");
        registrationSuccessAlert.setString("Registrace proběhla úspěšně");
        registrationSuccessAlert.setType(AlertType.INFO);
        registrationSuccessAlert.setTimeout(Alert.FOREVER);

        errorAlert = new Alert("Nastala chyba");
        errorAlert.setType(AlertType.ERROR);
        errorAlert.setTimeout(Alert.FOREVER);
        errorAlert.addCommand(Alert.DISMISS_COMMAND);

        nfcService = new NfcService(this);
        nfcService.start();

        immediateService = new ImmediateService(this);

        initVersion();

        // Counted before the first screen is entered, so onEnter gets the stored queue size.
        queueSize = UploadableStorage.getUploadablesCount();

        // A saved patrolman goes straight to patrol, a server key alone goes to login, and neither
        // leads to registration.
        if (SettingsStorage.getPatrolmanServerId() != null) {
            showPatrol();
        } else if (SettingsStorage.getServerKey() != null) {
            showLogin();
        } else {
            showRegistration();
        }
    }

    public void startApp() {
        log.i("starting app");
        // Restarts storage and services, then shows currentDisplayable, so an alert that was up is
        // not restored.
        UploadableStorage.start();
        uploadService.start();
        gpsService.start();
        nfcService.start();

        Display.getDisplay(this).setCurrent(currentDisplayable);
    }

    public void pauseApp() {
        log.i("pausing app");
        // Only uploads and their storage stop here; the GPS and NFC services keep running.
        uploadService.stop();
        UploadableStorage.shutdown();
    }

    public void destroyApp(boolean unconditional) {
        if (log.traceEnabled()) {
            log.t("-- destroyApp(" + unconditional + ") --");
        }

        UploadableStorage.shutdown();
        gpsService.stop();
        uploadService.stop();
        nfcService.stop();

        notifyDestroyed();
    }

    public void setQueueSize(int activeSize, int size) {
        if (log.traceEnabled()) {
            log.t("-- setQueueSize(" + activeSize + "/" + size + ") --");
        }
        activeQueueSize = activeSize;
        queueSize = size;
        if (currentScreen != null) {
            currentScreen.onQueueSizeChange(activeSize, size);
        }
    }

    public void addUploadable(Uploadable uploadable) {
        // Without registration the uploadable is dropped; if Log forwards the warning below back
        // here, the nested call ends at Log's thread guard instead of looping.
        if (SettingsStorage.getServerKey() == null) {
            log.w("Dropping new uploadable as there's no registration");
            return;
        }

        // The request id is the next stored counter plus the timestamp, e.g. counter 17 and
        // timestamp 1000 give "17_1000".
        uploadable.requestId = SettingsStorage.getAndIncrementRequestId() + "_" + uploadable.timestamp;
        UploadableStorage.addUploadable(uploadable);

        // Only the total is refreshed; the active count keeps its last reported value.
        queueSize = UploadableStorage.getUploadablesCount();
        if (currentScreen != null) {
            currentScreen.onQueueSizeChange(activeQueueSize, queueSize);
        }

        uploadService.wakeUp();
    }

    public void addUpdateMobileDevice(boolean sendImei) {
        final Uploadable uploadable = new Uploadable();
        uploadable.type = "update-mobile-device";
        uploadable.appVersion = Config.APP_VERSION;
        if (sendImei) {
            uploadable.imei = Support.getImei();
        }
        addUploadable(uploadable);

        // Recording the version right away means initVersion queues nothing on the next start with
        // the same version.
        SettingsStorage.setSubmittedVersion(Config.APP_VERSION);
    }

    public void doLogin(Patrolman patrolman) {
        SoundPlayer.LOGIN.play();

        SettingsStorage.setPatrolman(patrolman.serverId, patrolman.name, patrolman.pin, patrolman.card);

        Uploadable uploadable = new Uploadable();
        uploadable.type = "login";
        uploadable.patrolmanServerId = new Long(patrolman.serverId);
        addUploadable(uploadable);

        showPatrol();
    }

    /**
     * The logout upload is queued before the stored patrolman and checkpoints are deleted.
     */
    public void logout() {
        SoundPlayer.LOGOUT.play();

        final Uploadable uploadable = new Uploadable();
        uploadable.type = "logout";
        addUploadable(uploadable);

        SettingsStorage.deletePatrolman();
        CheckpointStorage.deleteRecordStorage();
        showLogin();
    }

    public void queueReset(long count) {
        final Uploadable uploadable = new Uploadable();
        uploadable.type = "queue-reset";
        uploadable.uploadableCount = new Long(count);
        addUploadable(uploadable);
    }

    private void initVersion() {
        final String submitted = SettingsStorage.getSubmittedVersion();
        // Only a previously submitted, different version triggers an update here; while none has
        // been submitted, registrationSucceeded sends the first one, including the IMEI.
        if (submitted != null && !submitted.equals(Config.APP_VERSION)) {
            addUpdateMobileDevice(false);
        }
    }

    // QueueListener stuff

    public void patrolStarted(String patrolName) {
        // Patrol outcomes go to the patrol screen whatever screen is current; notFound and
        // noPatrolman become errorOccurred calls.
        patrol.patrolStarted(patrolName);
    }

    public void patrolChecked() {
        patrol.patrolChecked();
    }

    public void patrolEnded() {
        patrol.patrolEnded();
    }

    public void notStartingCheckpoint() {
        patrol.notStartingCheckpoint();
    }

    public void unknownCheckpoint() {
        patrol.unknownCheckpoint();
    }

    public void multipleStartingTags() {
        patrol.multipleStartingTags();
    }

    public void notFound() {
        errorOccurred("Položka byla smazána na serveru");
    }

    public void noPatrolman() {
        errorOccurred("Tento tag není přihlašovací");
    }

    // NfcListener stuff

    public void nfcTagListener(String nfcTagId) {
        // Logged at error level on every tag read while the failure count is above zero.
        if (uploadService.getFailureCount() > 0) {
            log.e("Upload service was killed and restarted");
        }

        // Recorded before any branch, so reads on the login and pin screens update it too.
        patrol.setLastTagId(nfcTagId);

        // On the login screen a tag matching a patrolman logs in; an unknown tag falls through to
        // the normal check-tag upload.
        if (currentScreen == login) {
            final Patrolman patrolman = PatrolmanStorage.findByTagId(nfcTagId);
            if (patrolman != null) {
                doLogin(patrolman);
                return;
            }
        } else if (currentScreen == pin) {
            // login/logout from the pin screen using login/logout card
            if (nfcTagId.equalsIgnoreCase(currentLoginCardId)) {
                // Reached only when the tag equals the login card ignoring case; a null card field
                // never matches, since equalsIgnoreCase(null) is false.
                doLogin(pin.getCurrentPatrolman());
            } else if (nfcTagId.equalsIgnoreCase(currentLogoutCardId)) {
                logout();
            } else {
                errorOccurred("Nesprávná přihlašovací karta.");
            }
            // Pin screen reads, matched or not, never produce a check-tag upload.
            return;
        }

        SoundPlayer.NFC_READ.play();

        final Uploadable uploadable = new Uploadable();
        uploadable.type = "check-tag";
        uploadable.tagId = nfcTagId;
        addUploadable(uploadable);
    }

    // LocationListener stuff

    public void locationUpdated(LocationProvider provider, Location location) {
        if (log.traceEnabled()) {
            log.t("-- locationUpdated(" + provider + "," + location + ") --");
        }

        // Fixes that are null, invalid or lack coordinates are logged as errors and dropped;
        // before registration they are dropped at debug level.
        if (location == null) {
            log.e("location is null");
            return;
        }

        if (!location.isValid()) {
            log.e("location is not valid");
            return;
        }

        QualifiedCoordinates qc = location.getQualifiedCoordinates();
        if (qc == null) {
            log.e("coordinates are null");
            return;
        }

        if (SettingsStorage.getServerKey() == null) {
            log.d("Ignoring gps, no registration");
            return;
        }

        Uploadable uploadable = new Uploadable();
        uploadable.type = "gps";
        uploadable.latitude = new Double(qc.getLatitude());
        uploadable.longitude = new Double(qc.getLongitude());
        // Mean of horizontal and vertical accuracy, e.g. 10 and 30 give 20; an unknown (NaN)
        // vertical accuracy leaves the horizontal one alone.
        final float verticalAccuracy = qc.getVerticalAccuracy();
        uploadable.accuracy = new Float(Float.isNaN(verticalAccuracy) ? qc.getHorizontalAccuracy()
                : (qc.getHorizontalAccuracy() + verticalAccuracy) / 2);
        addUploadable(uploadable);
        if (log.debugEnabled()) {
            log.d("gps = " + uploadable.latitude + ", " + uploadable.longitude + " (" + uploadable.accuracy + ")");
        }
    }

    /**
     * State changes are only traced.
     */
    public void providerStateChanged(LocationProvider provider, int newState) {
        if (log.traceEnabled()) {
            log.t("-- providerStateChanged(" + provider + "," + newState + ") --");
        }
    }

    public void allDataAvailable() {
        // From registration or login this lands on login; otherwise it re-shows the current
        // screen, replacing a loading alert from showLoading.
        if (currentScreen == registration || currentScreen == login) {
            showLogin();
        } else {
            currentDisplayable = currentScreen.getDisplayable();
            Display.getDisplay(this).setCurrent(currentDisplayable);
        }

        gpsService.updateInterval();
    }

    public void registrationSucceeded() {
        // The first device update carries the IMEI and sets the submitted version that initVersion
        // later compares against.
        addUpdateMobileDevice(true);

        registration.registrationSucceeded();
        // Shown without a next displayable, so dismissing it returns to the screen that was
        // current before.
        Display.getDisplay(this).setCurrent(registrationSuccessAlert);
    }

    public void deregistrationSucceeded() {
        showRegistration();
    }

    public void errorOccurred(String description) {
        SoundPlayer.ERROR.play();

        if (currentScreen == patrol) {
            patrol.errorOccurred(description);
            // Replaces the loading alert of a failed refresh, which cannot be dismissed.
            Display.getDisplay(this).setCurrent(currentDisplayable);
        } else {
            errorAlert.setString(description);

            // Dismissing the alert returns to currentDisplayable, which may replace a loading
            // alert.
            Display.getDisplay(this).setCurrent(errorAlert, currentDisplayable);
        }
    }

    public ImmediateService getImmediateService() {
        return immediateService;
    }

    public final void showRegistration() {
        switchScreen(registration);
    }

    public final void showLogin() {
        switchScreen(login);
    }

    public final void showExitPin() {
        switchScreen(exitPin);
    }

    public void showPinForLogin(Patrolman patrolman) {
        pin.initializeForLogin(patrolman);
        currentLoginCardId = patrolman.card;
        currentLogoutCardId = null;
        switchScreen(pin);
    }

    public void showPinForLogout(String patrolmanPin) {
        pin.initializeForLogout(patrolmanPin);
        currentLoginCardId = null;
        currentLogoutCardId = SettingsStorage.getPatrolmanCard();
        switchScreen(pin);
    }

    public final void showPatrol() {
        switchScreen(patrol);
    }

    private void switchScreen(Screen newScreen) {
        if (currentScreen != null) {
            // The old screen leaves before the new one enters, and the display changes only after
            // onEnter has the current queue counts.
            currentScreen.onLeave();
        }
        currentScreen = newScreen;
        currentDisplayable = newScreen.getDisplayable();
        newScreen.onEnter(activeQueueSize, queueSize);
        Display.getDisplay(this).setCurrent(currentDisplayable);
    }

    public void showLoading() {
        // currentDisplayable is left alone, so the next restore goes back to the screen, not this
        // alert.
        Display.getDisplay(this).setCurrent(loadingAlert);
    }
}
