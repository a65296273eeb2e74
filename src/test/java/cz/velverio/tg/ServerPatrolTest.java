/*
 * Runs a patrol against the tracking server: each tag read goes out through the upload queue, and
 * the server's answer is shown after the tag id. It checks refusals for a non-login tag and a
 * patrolman deleted on the server, the replies for unknown or ambiguous points, and a patrol
 * started at TAG-GATE with 3 checkpoints and ended at TAG-YARD.
 */
package cz.velverio.tg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.velverio.tg.storage.CheckpointStorage;
import cz.velverio.tg.storage.Patrolman;
import cz.velverio.tg.storage.PatrolmanStorage;
import cz.velverio.tg.storage.SettingsStorage;
import cz.velverio.tg.storage.UploadableStorage;

import org.junit.jupiter.api.Test;

class ServerPatrolTest {
    /**
     * Touches the tag and waits for the screen to show its id followed by the expected server
     * answer.
     */
    private static void tag(String tagId, String answer) throws Exception {
        Phone.touch(tagId);
        Phone.awaitText(tagId + " " + answer);
    }

    @Test
    void patrolRunsThroughTheUploadQueue() throws Exception {
        Phone.startServer(0);
        Phone.start();
        Phone.register();
        SettingsStorage.setRequirePinOnLogout(false);
        PatrolmanStorage.setPatrolmanArray(new Patrolman[] {LoginTest.patrolman(1, "Jan Novák", "1234", "CARD-JAN"),
                LoginTest.patrolman(4, "Karel Bývalý", "1111", "CARD-GONE")});
        Phone.restart();

        Phone.touch("TAG-GATE");
        Phone.awaitText("Tento tag není přihlašovací");
        Phone.dismiss();
        // The card first logs in from the locally stored list; the deletion notice arrives later
        // from the server.
        Phone.touch("CARD-GONE");
        Phone.awaitText("Karel Bývalý");
        Phone.awaitText("Položka byla smazána na serveru");
        Phone.command("Odhlásit");
        Phone.awaitText("Přihlášení");

        Phone.touch("CARD-JAN");
        Phone.awaitText("Jan Novák");
        tag("TAG-STORE", "Tímto kontrolním bodem nezačíná žádná pochůzka.");
        tag("TAG-HALL", "Tento bod spouští více různých pochůzek.");
        tag("TAG-NOPE", "Neznámý kontrolní bod.");
        tag("TAG-GATE", "Pochůzka \"Areál sever\" byla zahájena.");
        assertEquals(3, CheckpointStorage.getCheckpointCount());
        tag("TAG-STORE", "Kontrolní bod byl navštíven.");
        tag("TAG-YARD", "Pochůzka byla ukončena.");
        assertEquals(0, CheckpointStorage.getCheckpointCount());
        Phone.await(() -> UploadableStorage.getUploadablesCount() == 0 && Phone.text().contains("(0)"), "queue sent");
    }
}
