/*
 * Checks the uploader against the tracking server. After a restart it sends a device update with
 * the app version, a startup log and GPS fixes, and it keeps an alarm queued while the server is
 * stopped until the server returns on the same port. It also checks that pausing and resuming
 * leaves one uploader thread and that a logout empties the queue.
 */
package cz.velverio.tg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.velverio.tg.storage.SettingsStorage;
import cz.velverio.tg.storage.UploadableStorage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UploadTest {
    @Test
    void itemsReachTheServerAndWaitWhileItIsDown() throws Exception {
        System.setProperty("gps.position", "50.0875,14.4213,10,30");
        int port = Phone.startServer(0).port();
        Phone.start();
        Phone.register();
        SettingsStorage.setGps(true);
        SettingsStorage.setGpsInterval(1);
        SettingsStorage.setRequirePinOnLogout(false);
        SettingsStorage.setPatrolman(1, "Jan Novák", "1234", "CARD-JAN");
        // The older stored version must be replaced by Config.APP_VERSION once the update request
        // has been sent.
        SettingsStorage.setSubmittedVersion("TGME 2.9.0");
        Touchguard midlet = Phone.restart();

        JSONObject update = Phone.received("update-mobile-device");
        assertEquals(Config.APP_VERSION, update.getString("appVersion"));
        assertFalse(update.has("imei"));
        assertEquals(Config.APP_VERSION, SettingsStorage.getSubmittedVersion());
        JSONObject log = Phone.received("log");
        assertEquals("INFO", log.getString("level"));
        assertEquals("Touchguard", log.getString("tag"));
        assertTrue(log.getString("message").endsWith("starting app"));
        JSONObject fix = Phone.received("gps");
        assertEquals(50.0875, fix.getDouble("latitude"), 1e-9);
        // Accuracy 20 lies midway between the 10 and 30 set in gps.position.
        assertEquals(20.0, fix.getDouble("accuracy"), 1e-9);

        Phone.server.stop();
        Phone.press(-95);
        Phone.pause(3200);
        Phone.release(-95);
        Phone.await(() -> Phone.queued("alarm").size() == 1, "alarm queued");
        Phone.pause(3000);
        assertEquals(1, Phone.queued("alarm").size(), "kept while the server is down");
        midlet.pauseApp();
        midlet.startApp();

        Phone.startServer(port);
        JSONObject alarm = Phone.received("alarm");
        assertTrue(alarm.getString("requestId").endsWith("_" + alarm.getLong("time")));
        // Exactly one thread named UploadService must remain after pauseApp and startApp, and the
        // alarm must reach the server only once.
        Phone.await(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("UploadService")).count() == 1, "one uploader after a pause");
        assertEquals(1, Phone.server.received.stream().filter(r -> r.getString("type").equals("alarm")).count());
        Phone.command("Odhlásit");
        Phone.received("logout");
        Phone.await(() -> UploadableStorage.getUploadablesCount() == 0, "queue sent");
    }
}
