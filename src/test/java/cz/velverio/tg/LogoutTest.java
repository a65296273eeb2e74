/*
 * Checks logout against setRequirePinOnLogout: while it is true, logout asks for a PIN, refuses a
 * wrong one and accepts the right PIN or the patrolman's card; while it is false, logout happens
 * at once. Each logout must clear the stored patrolman and checkpoints and queue one logout item.
 */
package cz.velverio.tg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cz.velverio.tg.storage.Checkpoint;
import cz.velverio.tg.storage.CheckpointStorage;
import cz.velverio.tg.storage.Patrolman;
import cz.velverio.tg.storage.PatrolmanStorage;
import cz.velverio.tg.storage.SettingsStorage;

import javax.microedition.lcdui.List;

import org.junit.jupiter.api.Test;

class LogoutTest {
    private static void logIn() {
        ((List) Phone.current()).setSelectedIndex(0, true);
        Phone.command("Přihlásit");
        Phone.awaitText("Zadejte PIN");
        Phone.type("1234");
        Phone.command("Přihlásit");
        Phone.awaitText("Jan Novák");
        // A checkpoint is stored after login so that loggedOut can prove logout empties the
        // checkpoint store.
        CheckpointStorage.setCheckpointArray(new Checkpoint[] {new Checkpoint()});
    }

    /**
     * logouts is a running total, because the queue keeps every earlier logout item; the three
     * calls pass 1, 2 and 3.
     */
    private static void loggedOut(int logouts) {
        Phone.await(() -> Phone.current() instanceof List, "login list");
        assertNull(SettingsStorage.getPatrolmanServerId());
        assertNull(SettingsStorage.getPatrolmanName());
        assertEquals(0, CheckpointStorage.getCheckpointCount());
        assertEquals(logouts, Phone.queued("logout").size());
    }

    @Test
    void logoutAsksForPinOrCardOnlyWhenRequired() throws Exception {
        Phone.start();
        Phone.register();
        SettingsStorage.setRequirePinOnLogout(true);
        PatrolmanStorage.setPatrolmanArray(new Patrolman[] {LoginTest.patrolman(1, "Jan Novák", "1234", "CARD-JAN")});
        Phone.restart();

        logIn();
        Phone.command("Odhlásit");
        Phone.awaitText("Zadejte PIN");
        Phone.type("4321");
        Phone.command("Odhlásit");
        Phone.awaitText("Špatný PIN");
        Phone.dismiss();
        // A wrong PIN leaves patrolman 1 stored, so the session is kept.
        assertEquals(Long.valueOf(1), SettingsStorage.getPatrolmanServerId());
        Phone.type("1234");
        Phone.command("Odhlásit");
        loggedOut(1);

        logIn();
        Phone.command("Odhlásit");
        Phone.awaitText("Zadejte PIN");
        Phone.touch("CARD-JAN");
        loggedOut(2);

        SettingsStorage.setRequirePinOnLogout(false);
        logIn();
        Phone.command("Odhlásit");
        loggedOut(3);
        // With no patrolman stored, a restart must open on the login list again.
        Phone.restart();
        Phone.await(() -> Phone.current() instanceof List, "login list after a restart");
    }
}
