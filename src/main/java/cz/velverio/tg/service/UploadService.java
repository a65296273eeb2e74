/*
 * Drains the persistent upload queue to the server on a ThreadedService worker. Each iteration
 * takes up to BURST of the oldest items and serialises them into one JSON array. It resends that
 * array until a response arrives or the service stops. Each response element is dispatched by its
 * "type" to checkpoint storage changes and QueueListener callbacks. The sent items are then
 * dropped from the queue and the worker pauses. An empty queue makes the worker sleep until
 * wakeUp. A queue found on a device without a server key is discarded.
 */
package cz.velverio.tg.service;

import cz.velverio.tg.Log;
import cz.velverio.tg.QueueListener;
import cz.velverio.tg.Utils;
import cz.velverio.tg.network.Network;
import cz.velverio.tg.network.NetworkException;
import cz.velverio.tg.storage.Checkpoint;
import cz.velverio.tg.storage.CheckpointStorage;
import cz.velverio.tg.storage.SettingsStorage;
import cz.velverio.tg.storage.Uploadable;
import cz.velverio.tg.storage.UploadableStorage;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Class which runs in independent thread and takes care of sending
 * {@link cz.velverio.tg.storage.Uploadable}s from {@link UploadableStorage} to the server.
 * 
 * @see ThreadedService
 */
public class UploadService extends ThreadedService
{
    private final static Log log = new Log("UploadService");
    // how many request items to upload with one request
    private final static Integer BURST = new Integer(20);
    // how long to wait before retrying again on failure
    private final static Long RETRY_INTERVAL = new Long(10 * 1000);
    /**
     * Pause in milliseconds after each delivered batch.
     */
    private static final long YIELD_INTERVAL = 5000;
    private final QueueListener listener;
    public static final String THREAD_NAME = "UploadService";

    public UploadService(QueueListener listener)
    {
        this.listener = listener;
    }

    protected void runIteration()
    {
        Uploadable[] uploadableArray = UploadableStorage.getOldestUploadables(BURST);

        // Returns without sleeping, so the run loop calls runIteration again straight away.
        if (uploadableArray == null) {
            return;
        }

        if (uploadableArray.length < 1) {
            // nothing to do
            log.d("queue is empty, waiting...");
            sleep();
            return;
        }

        // A missing server key is treated as an unregistered device. The reported size is the
        // total queue count, taken before anything is dropped.
        if (uploadableArray.length > 0 && SettingsStorage.getServerKey() == null) {
            // request queue is not empty but this device is not registered => destroy the queue
            // this could happen if an user deregisters the device
            int size = UploadableStorage.getUploadablesCount();
            UploadableStorage.dropOldestUploadables(null);
            listener.errorOccurred("Zahazuji " + size + " zpráv z fronty požadavků - telefon není registrován");
            return;
        }

        // The first value is the batch now being sent; the second is everything still queued.
        listener.setQueueSize(uploadableArray.length, UploadableStorage.getUploadablesCount());

        final JSONArray requests = new JSONArray();
        for (int i = 0; i < uploadableArray.length; i++) {
            Uploadable uploadable = uploadableArray[i];
            JSONObject json = uploadable.toJson();
            requests.put(json);
        }

        // Serialised once, so every retry below sends the same body.
        final String requestsStr = requests.toString();
        JSONArray responses = null;
        // Stopping the service makes isRunning false, which ends the retries while responses is
        // still null.
        while (isRunning() && responses == null) {
            try {
                responses = Network.sendRequests(requestsStr, RETRY_INTERVAL, this);
            }
            catch (NetworkException nex) {
                // Nothing is dropped here, so the same batch is read again on the next iteration.
                log.w("Failed to send queue", nex);
                // doesn't make sense to retry - there's a bug in a code or something
                return;
            }
        }

        // Reached only after a stop, with the batch left in the queue.
        if (responses == null) {
            if (isRunning()) {
                // wait a little bit in case something prevents us from sending
                Utils.sleep(1000);
            }
            return;
        }

        try {
            // Responses are handled by type, not matched to requests by index.
            for (int i = 0; i < responses.length(); i++) {
                JSONObject response = responses.getJSONObject(i);
                if (response == null) {
                    // throw out this broken response array element
                    getLog().e("Broken queue element, discarding");
                    continue;
                }
                final String type = response.getString("type");
                if ("patrol-started".equals(type)) {
                    // Replaces the stored checkpoint list with the name and tagId pairs sent by
                    // the server, before the listener is told the patrol started.
                    JSONArray checkpoints = response.getJSONArray("checkpoints");
                    final int length = checkpoints.length();
                    Checkpoint[] checkpointArray = new Checkpoint[length];
                    for (int k = 0; k < length; k++) {
                        JSONObject checkpoint = checkpoints.getJSONObject(k);
                        checkpointArray[k] = new Checkpoint();
                        checkpointArray[k].name = checkpoint.getString("name");
                        checkpointArray[k].nfcTagId = checkpoint.getString("tagId");
                    }

                    CheckpointStorage.setCheckpointArray(checkpointArray);

                    listener.patrolStarted(response.getString("patrolName"));
                }
                else if ("checkpoint".equals(type)) {
                    listener.patrolChecked();
                }
                else if ("patrol-ended".equals(type)) {
                    // Like tag-not-starting and multiple-starting-tags, this clears the stored
                    // checkpoints. Unrecognised types are skipped.
                    CheckpointStorage.deleteRecordStorage();
                    listener.patrolEnded();
                }
                else if ("tag-not-starting".equals(type)) {
                    CheckpointStorage.deleteRecordStorage();
                    listener.notStartingCheckpoint();
                }
                else if ("tag-unknown".equals(type)) {
                    listener.unknownCheckpoint();
                }
                else if ("multiple-starting-tags".equals(type)) {
                    CheckpointStorage.deleteRecordStorage();
                    listener.multipleStartingTags();
                }
                else if ("no-patrolman".equals(type)) {
                    listener.noPatrolman();
                }
                else if ("not-found".equals(type)) {
                    listener.notFound();
                }
            }
        }
        catch (JSONException ex) {
            // A parse error stops handling of the remaining responses, but the batch is still
            // dropped below.
            if (log.errorEnabled()) {
                log.e("Can't parse queue response json", ex);
            }
        }

        // Drops as many items as were sent; for example, 20 are sent and the 20 oldest are
        // removed, even after a parse error.
        UploadableStorage.dropOldestUploadables(new Integer(requests.length()));
        // Zero means no batch is in flight.
        listener.setQueueSize(0, UploadableStorage.getUploadablesCount());

        // let other threads do some work
        Utils.sleep(YIELD_INTERVAL);
    }

    protected Log getLog()
    {
        return log;
    }

    protected String getThreadName()
    {
        return THREAD_NAME;
    }

}
