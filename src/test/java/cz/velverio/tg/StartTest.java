/*
 * Checks that the first screen follows stored state: Registrace with nothing stored, a Přihlášení
 * title with a count after registering, and the patrolman's name once a patrolman is stored.
 */
package cz.velverio.tg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.velverio.tg.storage.SettingsStorage;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startScreenFollowsStoredState() throws Exception {
        Phone.start();
        assertEquals("Registrace", Phone.current().getTitle());

        Phone.register();
        Phone.restart();
        assertTrue(Phone.current().getTitle().startsWith("Přihlášení ("), Phone.text());

        SettingsStorage.setPatrolman(5, "Jan Novák", "1234", "CARD-JAN");
        Phone.restart();
        assertTrue(Phone.text().contains("Jan Novák"), Phone.text());
    }
}
