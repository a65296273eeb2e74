package cz.velverio.tg.service;

/**
 * Abstract interface to all services.
 */
public interface AbstractService
{
    /**
     * @return <code>true</code> if this service is running
     */
    boolean isRunning();
}
