/*
 * Turns platform NFC tag detections into tag-id callbacks, using a worker thread from
 * ThreadedService. The platform calls targetDetected, which unregisters this listener, stores the
 * detected targets in a field and wakes the worker. Each worker iteration takes the stored
 * targets, pulls an RFID UID out of them, drops a repeat of the previous tag inside
 * Config.NFC_REPEATED_READ_THRESHOLD and passes the rest to the NfcListener. It then registers the
 * listener again. The overridden start and stop add and remove the platform listener only when the
 * inherited lifecycle call actually changed state.
 */
package cz.velverio.tg.service;

import cz.velverio.tg.Config;
import cz.velverio.tg.Log;
import cz.velverio.tg.listener.NfcListener;

import java.util.Date;

import javax.microedition.contactless.DiscoveryManager;
import javax.microedition.contactless.TargetListener;
import javax.microedition.contactless.TargetProperties;
import javax.microedition.contactless.TargetType;

/**
 * The NFC Discovery Manager. After starting, it registers an {@link TargetListener} to listen for
 * any NFC system tags, and when there's a new NFC tag to read, it calls
 * {@link NfcListener#nfcTagListener(java.lang.String)} from the NFC handling thread.
 * 
 * It must be called {@link #start} before this service does anything.
 */
public class NfcService extends ThreadedService implements TargetListener
{
    private final static Log log = new Log("NfcService");
    protected final NfcListener listener;
    private final DiscoveryManager dm;
    private TargetProperties[] targetProperties;
    private String lastTagId;
    private Date lastTagIdTimestamp = new Date();

    public NfcService(NfcListener listener)
    {
        super();
        this.listener = listener;
        dm = DiscoveryManager.getInstance();
    }

    public void targetDetected(TargetProperties[] tps)
    {
        log.t("-- targetDetected(...) --");

        if (tps == null) {
            return;
        }

        // Detections stop here until the worker has handled this batch and registers again in
        // runIteration's finally block, so each detection is handled one at a time.
        dm.removeTargetListener(this, TargetType.RFID_TAG);

        targetProperties = tps;
        wakeUp();
    }

    private void registerListener()
    {
        try {
            // A failure is only logged, so the service stays running but receives no detections
            // until a later registration succeeds.
            dm.addTargetListener(this, TargetType.RFID_TAG);
        }
        catch (Exception ex) {
            log.e("Error registering nfc listener", ex);
        }
    }

    public boolean start()
    {
        if (super.start()) {
            registerListener();
            return true;
        }
        return false;
    }

    public boolean stop()
    {
        if (super.stop()) {
            try {
                dm.removeTargetListener(this, TargetType.RFID_TAG);
            }
            catch (Exception ex) {
                log.e("Error unregistering nfc listener in stop", ex);
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Deal with one NFC read.
     * 
     * @param tps
     */
    private void processNfcRead(TargetProperties[] tps)
    {
        String nfcUid = null;

        // If more than one target reports the RFID type, the UID of the last one is used.
        for (int i = 0; i < tps.length; i++) {
            try {
                TargetType[] targetTypes = tps[i].getTargetTypes();
                for (int y = 0; y < targetTypes.length; y++) {
                    if (targetTypes[y].equals(TargetType.RFID_TAG)) {
                        nfcUid = tps[i].getUid();
                    }
                }
            }
            catch (Exception iex) {
                log.e("cannot read NFC", iex);
            }
        }

        if (nfcUid == null) {
            log.t("Null UID");
            return;
        }

        final Date now = new Date();
        // The previous id and time are saved before being overwritten, so even an ignored repeat
        // moves the timestamp forward. With a 5000 ms threshold, reads at 0, 3 and 6 seconds are
        // all ignored after the first, because each is compared with the read just before it.
        final String savedLastTagId = lastTagId;
        final long savedLastRead = lastTagIdTimestamp.getTime();
        lastTagId = nfcUid;
        lastTagIdTimestamp = now;

        // don't register a new read of the same tag id in 5s
        if (nfcUid.equalsIgnoreCase(savedLastTagId) && now.getTime() - savedLastRead < Config.NFC_REPEATED_READ_THRESHOLD) {
            log.i("Ignoring repeated read of the same tag id");
            return;
        }

        if (log.infoEnabled()) {
            log.i("Read tag id " + nfcUid);
        }

        listener.nfcTagListener(nfcUid);
    }

    protected void runIteration()
    {
        // The field is read once into a local, so a detection arriving meanwhile cannot swap the
        // array partway through processing.
        TargetProperties[] tps = this.targetProperties;
        if (tps == null) {
            sleep();
            return;
        }

        this.targetProperties = null; // not synchronized, but whatever

        try {
            processNfcRead(tps);
        }
        finally {
            // Runs even if processing threw, so later detections are still delivered.
            registerListener(); // start getting notifications again
        }
    }

    protected Log getLog()
    {
        return log;
    }

    protected String getThreadName()
    {
        return "NfcService";
    }
}
