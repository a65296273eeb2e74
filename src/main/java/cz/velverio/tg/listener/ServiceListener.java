/*
 * Callback through which an error message is reported.
 */
package cz.velverio.tg.listener;

public interface ServiceListener {

    void errorOccurred(String message);

}
