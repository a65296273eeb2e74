/*
 * Registers device 9 with its own keys, stores a patrolman and a checkpoint, and queues a tag
 * read. It then presses Obnovit and expects the MIDlet to clear its pairing and stored lists,
 * return to the Registrace screen and drop the upload queue.
 */
package cz.velverio.tg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cz.velverio.tg.storage.Checkpoint;
import cz.velverio.tg.storage.CheckpointStorage;
import cz.velverio.tg.storage.Patrolman;
import cz.velverio.tg.storage.PatrolmanStorage;
import cz.velverio.tg.storage.SettingsStorage;

import org.junit.jupiter.api.Test;

class DeregistrationTest {
    @Test
    void deviceNoLongerPairedIsWipedAndItsQueueDropped() throws Exception {
        Phone.startServer(0);
        Phone.start();
        // Phone.bytes(0x11) is the 16-byte array 0x11, 0x12 … 0x20, so both keys differ from the
        // defaults built from 1 and 2.
        Phone.register(9, Phone.bytes(0x11), Phone.bytes(0x21));
        PatrolmanStorage.setPatrolmanArray(new Patrolman[] {LoginTest.patrolman(1, "Jan Novák", "1234", "CARD-JAN")});
        CheckpointStorage.setCheckpointArray(new Checkpoint[] {new Checkpoint()});
        Phone.restart();
        Phone.received("log");

        // queued while the uploader rests after that upload
        Phone.touch("TAG-GATE");
        Phone.await(() -> Phone.queued("check-tag").size() == 1, "tag queued");
        Phone.command("Obnovit");

        Phone.awaitText("Registrace");
        assertNull(SettingsStorage.getServerKey());
        assertNull(SettingsStorage.getMobileDeviceId());
        assertEquals(0, PatrolmanStorage.getPatrolmanArray().length);
        assertEquals(0, CheckpointStorage.getCheckpointCount());
        Phone.awaitText("zpráv z fronty požadavků - telefon není registrován");
        assertEquals(0, Phone.queue().size());
    }
}
