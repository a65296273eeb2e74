/*
 * Checks patrol screen input: a tag is queued once as a check-tag item and a repeated read only
 * logs a message. Holding key -95 moves the background through the alarm colours and queues one
 * alarm on release.
 */
package cz.velverio.tg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.velverio.tg.storage.SettingsStorage;

import org.junit.jupiter.api.Test;

class PatrolTest {
    @Test
    void tagIsQueuedOnceAndHeldSideKeyRaisesAlarm() throws Exception {
        Phone.start();
        Phone.register();
        SettingsStorage.setPatrolman(1, "Jan Novák", "1234", "CARD-JAN");
        Phone.restart();

        Phone.touch("TAG-A");
        Phone.await(() -> Phone.queued("check-tag").size() == 1, "tag queued");
        assertEquals("TAG-A", Phone.queued("check-tag").get(0).tagId);
        Phone.awaitText("TAG-A");
        Phone.touch("TAG-A");
        Phone.await(() -> Phone.queued("log").stream().anyMatch(
                u -> u.logMessage.contains("Ignoring repeated read")), "repeated read ignored");
        assertEquals(1, Phone.queued("check-tag").size());

        // After 1 s held the preparing colour shows, and after 3.3 s in all the finished colour;
        // the alarm is queued only when the key is released.
        Phone.press(-95);
        Phone.pause(1000);
        assertEquals(Theme.COLOR_BG_ALARM_PREPARING, Phone.paint().background);
        Phone.pause(2300);
        assertEquals(Theme.COLOR_BG_ALARM_FINISHED, Phone.paint().background);
        assertEquals(0, Phone.queued("alarm").size());
        Phone.release(-95);
        Phone.await(() -> Phone.queued("alarm").size() == 1, "alarm queued");
        assertEquals(Theme.COLOR_BG, Phone.paint().background);

        // Key -103 held for 1.5 s and released queues no further alarm.
        Phone.press(-103);
        Phone.pause(1500);
        Phone.release(-103);
        Phone.pause(500);
        assertEquals(1, Phone.queued("alarm").size());
    }
}
