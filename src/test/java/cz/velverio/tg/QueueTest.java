/*
 * Checks the upload queue: nothing is kept before registration, and items stay oldest first.
 * Request ids carry a rising counter and the item's timestamp, the queue size shows in brackets on
 * screen, and dropOldestUploadables removes items from the front.
 */
package cz.velverio.tg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.velverio.tg.storage.SettingsStorage;
import cz.velverio.tg.storage.Uploadable;
import cz.velverio.tg.storage.UploadableStorage;

import java.util.List;

import org.junit.jupiter.api.Test;

class QueueTest {
    @Test
    void itemsAreKeptInOrderWithTheirCountShown() throws Exception {
        Phone.start();
        Phone.touch("TAG-0");
        Phone.pause(1500);
        assertEquals(0, Phone.queue().size(), "nothing is kept before registration");

        Phone.register();
        SettingsStorage.setPatrolman(1, "Jan Novák", "1234", "CARD-JAN");
        SettingsStorage.setRequirePinOnLogout(false);
        Phone.restart();
        Phone.touch("TAG-A");
        Phone.touch("TAG-B");
        Phone.await(() -> Phone.queued("check-tag").size() == 2, "tags queued");
        Phone.pause(500);

        List<Uploadable> queue = Phone.queue();
        assertEquals("TAG-A", Phone.queued("check-tag").get(0).tagId);
        int counter = 0;
        for (Uploadable item : queue) {
            // A request id splits at '_' into a counter and the item's timestamp; each counter
            // must exceed the one before it, and the first must exceed 0.
            String[] id = item.requestId.split("_");
            assertEquals(String.valueOf(item.timestamp), id[1]);
            assertTrue(Integer.parseInt(id[0]) > counter, "request ids count up along the queue");
            counter = Integer.parseInt(id[0]);
        }
        Phone.awaitText("(" + queue.size() + ")");

        Phone.command("Odhlásit");
        Phone.await(() -> Phone.text().equals("Přihlášení (" + UploadableStorage.getUploadablesCount() + ")"), "count in title");

        int count = UploadableStorage.getUploadablesCount();
        // Dropping 2 must leave the third item oldest and lower the count by exactly 2.
        UploadableStorage.dropOldestUploadables(Integer.valueOf(2));
        assertEquals(queue.get(2).requestId, Phone.queue().get(0).requestId);
        assertEquals(count - 2, UploadableStorage.getUploadablesCount());
    }
}
