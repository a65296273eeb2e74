/*
 * Checks GPS fixes read from the gps.position system property: none are queued before
 * registration, and once registered each fix is queued with its coordinates and an accuracy taken
 * from the last two values.
 */
package cz.velverio.tg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.velverio.tg.storage.SettingsStorage;
import cz.velverio.tg.storage.Uploadable;

import org.junit.jupiter.api.Test;

class GpsTest {
    @Test
    void fixesAreQueuedOnlyWhileRegistered() throws Exception {
        System.setProperty("gps.position", "50.0875,14.4213,10,30");
        Phone.start();
        SettingsStorage.setGps(true);
        SettingsStorage.setGpsInterval(1);
        Phone.restart();
        Phone.pause(1500);
        assertEquals(0, Phone.queue().size());

        Phone.register();
        Phone.restart();
        Phone.await(() -> !Phone.queued("gps").isEmpty(), "fix queued");
        Uploadable fix = Phone.queued("gps").get(0);
        assertEquals(50.0875, fix.latitude.doubleValue(), 1e-9);
        assertEquals(14.4213, fix.longitude.doubleValue(), 1e-9);
        // With 10 and 30 the expected accuracy is 20, midway between them; when the second value
        // is NaN the test expects 10, the first value alone.
        assertEquals(20f, fix.accuracy.floatValue());

        System.setProperty("gps.position", "50.0875,14.4213,10,NaN");
        Phone.restart();
        Phone.await(() -> Phone.queued("gps").get(Phone.queued("gps").size() - 1).accuracy.floatValue() == 10f,
                "fix without vertical accuracy queued with the horizontal one");
    }
}
