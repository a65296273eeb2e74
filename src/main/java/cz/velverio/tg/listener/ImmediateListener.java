/*
 * Callbacks for data arrival, registration and deregistration outcomes, plus errors.
 */
package cz.velverio.tg.listener;

public interface ImmediateListener extends ServiceListener {

    void allDataAvailable();

    void registrationSucceeded();

    void deregistrationSucceeded();

}
