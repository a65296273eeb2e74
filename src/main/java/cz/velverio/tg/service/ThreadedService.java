package cz.velverio.tg.service;

import cz.velverio.tg.Log;
import cz.velverio.tg.Utils;

/**
 * This service runs in own thread, repeatedly calling {@link #runIteration()}; an iteration may
 * sleep until {@link #wakeUp()} is called.
 */
public abstract class ThreadedService implements AbstractService, Runnable
{
    private volatile boolean running;

    /**
     * The lock is a private object used only for wait and notify between sleep() and wakeUp().
     */
    private final Object lock = new Object[0];

    /**
     * Set by wakeUp() under the lock and cleared by sleep(), so a wake-up that comes before the
     * worker starts to wait is not lost.
     */
    private boolean wakeUpPending;

    private volatile Thread thread;

    private int failureCount;

    /**
     * Reading the count resets it to zero, so each call returns the restarts counted since the
     * previous call.
     */
    public int getFailureCount()
    {
        int fc = this.failureCount;
        this.failureCount = 0;
        return fc;
    }

    /**
     * Detects a worker thread that died while running was still true and resets state so start()
     * can spawn a replacement.
     */
    private void checkIntegrity()
    {
        if (running && thread != null && !thread.isAlive()) {
            getLog().e("Thread " + getThreadName() + " was killed, starting");
            running = false;
            thread = null;
            failureCount++;
        }
    }

    public boolean start()
    {
        checkIntegrity();
        if (!running) {
            // Set before the thread starts, or its loop may see the service stopped and end at once.
            running = true;
            thread = new Thread(this, getThreadName());
            thread.start();
            return true;
        }
        else {
            return false;
        }
    }

    public boolean stop()
    {
        if (running) {
            running = false;
            // The wake-up lets a sleeping worker see that running is false and leave its loop.
            wakeUp();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * A worker thread calls this when there is some work waiting for them.
     * 
     * Only runs with the service running.
     */
    public void wakeUp()
    {
        if (thread == null) {
            return;
        }

        // start() restarts a dead worker; while the service is running it returns false and has no
        // effect. A stopped service is not started again from here.
        if (running) {
            start();
        }

        getLog().t("-- dataAvailable() --");

        synchronized (lock) {
            getLog().d("Obtained lock, notifying");
            wakeUpPending = true;
            lock.notify();
            getLog().d("Notified");
        }
    }

    protected void sleep()
    {
        synchronized (lock) {
            getLog().d("Successfully obtained lock for sleep");
            try {
                if (!wakeUpPending) {
                    lock.wait();
                }
            }
            catch (InterruptedException e) {
            }
            wakeUpPending = false;
        }
    }

    protected abstract void runIteration();

    protected abstract Log getLog();

    protected abstract String getThreadName();

    public void run()
    {
        // After an unexpected error the loop waits 5000 ms so a repeating failure does not spin.
        while (isRunning()) {
            try {
                getLog().d("Starting thread iteration");
                runIteration();
            }
            catch (Exception e) {
                getLog().e("Unexpected error in threaded service", e);
                Utils.sleep(5000);
            }
        }
        if (thread == Thread.currentThread()) {
            thread = null;
        }
    }

    /**
     * Asked by the worker itself. A worker that a stop and a new start have replaced sees the
     * service stopped, so it ends its work and leaves it to the new worker.
     */
    public boolean isRunning()
    {
        return running && thread == Thread.currentThread();
    }
}
