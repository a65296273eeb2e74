/*
 * Callbacks reporting upload-queue sizes and patrol check outcomes; Touchguard implements them,
 * mostly passing them to its patrol screen.
 */
package cz.velverio.tg;

import cz.velverio.tg.listener.ServiceListener;

public interface QueueListener extends ServiceListener {
    void setQueueSize(int activeSize, int size);
    void patrolStarted(String patrolName);
    void patrolChecked();
    void patrolEnded();
    void notStartingCheckpoint();
    void unknownCheckpoint();
    void multipleStartingTags();
    void notFound();
    void noPatrolman();
}
