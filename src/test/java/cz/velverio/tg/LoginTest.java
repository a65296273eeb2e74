/*
 * Checks logging in from the Přihlášení list: a patrolman is picked, then the right PIN or that
 * patrolman's own card logs in. A wrong PIN or another patrolman's card is refused and queues
 * nothing, while each successful login stores the patrolman's server id and queues a login item
 * carrying it.
 */
package cz.velverio.tg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cz.velverio.tg.storage.Patrolman;
import cz.velverio.tg.storage.PatrolmanStorage;
import cz.velverio.tg.storage.SettingsStorage;

import javax.microedition.lcdui.List;

import org.junit.jupiter.api.Test;

class LoginTest {
    /**
     * Builds a patrolman with the fields that login uses; card may be null, as the round trip
     * through toByteArray and fromByteArray in the test checks.
     */
    static Patrolman patrolman(long id, String name, String pin, String card) {
        Patrolman patrolman = new Patrolman();
        patrolman.serverId = id;
        patrolman.name = name;
        patrolman.pin = pin;
        patrolman.card = card;
        return patrolman;
    }

    private static void pick(int index) {
        ((List) Phone.current()).setSelectedIndex(index, true);
        Phone.command("Přihlásit");
        Phone.awaitText("Zadejte PIN nebo přiložte kartu");
    }

    /**
     * Waits for a screen that is not a List and shows the name, then checks the stored id and the
     * newest login item. Logout then asks for nothing more, because setRequirePinOnLogout(false)
     * was stored.
     */
    private static void loggedInAs(long id, String name) {
        Phone.await(() -> !(Phone.current() instanceof List) && Phone.text().contains(name), "patrol screen");
        assertEquals(Long.valueOf(id), SettingsStorage.getPatrolmanServerId());
        assertEquals(Long.valueOf(id), Phone.queued("login").get(Phone.queued("login").size() - 1).patrolmanServerId);
        Phone.command("Odhlásit");
        Phone.awaitText("Přihlášení");
    }

    @Test
    void patrolmanLogsInByPinOrLoginCard() throws Exception {
        Phone.start();
        Phone.register();
        SettingsStorage.setRequirePinOnLogout(false);
        Phone.restart();
        Phone.command("Přihlásit");
        Phone.awaitText("Přihlášení");
        Patrolman withoutCard = Patrolman.fromByteArray(patrolman(3, "Eva Dvořáková", "4321", null).toByteArray());
        assertEquals("4321", withoutCard.pin);
        assertNull(withoutCard.card);
        PatrolmanStorage.setPatrolmanArray(new Patrolman[] {
                patrolman(1, "Jan Novák", "1234", "CARD-JAN"), patrolman(2, "Petr Svoboda", "9999", "CARD-PETR")});
        Phone.restart();
        Phone.awaitText("Jan Novák\nPetr Svoboda");

        pick(0);
        Phone.type("1111");
        Phone.command("Přihlásit");
        Phone.awaitText("Špatný PIN");
        Phone.dismiss();
        Phone.touch("CARD-PETR");
        Phone.awaitText("Nesprávná přihlašovací karta.");
        Phone.dismiss();
        Phone.command("Zrušit");
        Phone.awaitText("Přihlášení");
        assertEquals(0, Phone.queued("login").size());

        pick(0);
        Phone.type("1234");
        Phone.command("Přihlásit");
        loggedInAs(1, "Jan Novák");

        pick(0);
        Phone.touch("CARD-JAN");
        loggedInAs(1, "Jan Novák");

        // A card touched straight on the login list logs in its owner without a pick; this third
        // login brings the login count to 3.
        Phone.touch("CARD-PETR");
        loggedInAs(2, "Petr Svoboda");
        assertEquals(3, Phone.queued("login").size());
    }
}
