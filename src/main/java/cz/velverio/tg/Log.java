/*
 * Filters messages against a global minimum from Config and a per-instance level, and prints the
 * ones that pass to standard output with a level letter, the thread and the tag. A stack trace
 * prints only when a second, exception threshold also passes. Each printed message is also sent as
 * a "log" Uploadable to the registered Touchguard. That forwarding is skipped until setTouchguard
 * is called, on the thread named UploadService, and for a thread already inside remoteLog, so a
 * log call made during addUploadable cannot loop.
 */
package cz.velverio.tg;

import cz.velverio.tg.storage.Uploadable;

import java.util.HashSet;
import java.util.Set;

public class Log {
    public static final int LEVEL_TRACE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_SILENT = 5;

    /**
     * Both arrays are indexed by level and have entries only for TRACE to ERROR (0 to 4);
     * LEVEL_SILENT is a threshold, never a message level.
     */
    private static final char[] LEVEL_INDICATORS = new char[]{'T', 'D', 'I', 'W', 'E'};
    private static final String[] NETWORK_LEVELS = new String[] {"VERBOSE", "DEBUG", "INFO", "WARN", "ERROR"};

    /**
     * Static and shared by every Log instance; while it is null, messages are only printed.
     */
    private static Touchguard touchguard;
    // keeps track of threads that log messages so we don't invoke remote logging recursively
    private static final Set loggingThreads = new HashSet();

    private final String tag;
    private final Integer level;
    private final Integer exceptionLevel;

    public Log(String tag) {
        this.tag = tag;
        this.level = Config.DEFAULT_LOGLEVEL;
        this.exceptionLevel = Config.DEFAULT_EXCEPTION_LOGLEVEL;
    }

    public Log(String tag, int level) {
        this.tag = tag;
        this.level = new Integer(level);
        this.exceptionLevel = Config.DEFAULT_EXCEPTION_LOGLEVEL;
    }

    public Log(String tag, int level, int exceptionLevel) {
        // The exception level is raised to at least the message level, e.g. level WARNING with
        // exception level DEBUG becomes WARNING for both.
        if (exceptionLevel < level) {
            exceptionLevel = level;
        }

        this.tag = tag;
        this.level = new Integer(level);
        this.exceptionLevel = new Integer(exceptionLevel);
    }

    public void t(String msg) {
        log(LEVEL_TRACE, msg, null);
    }

    public void d(String msg) {
        log(LEVEL_DEBUG, msg, null);
    }

    public void i(String msg) {
        log(LEVEL_INFO, msg, null);
    }

    public void w(String msg) {
        log(LEVEL_WARNING, msg, null);
    }

    public void e(String msg) {
        log(LEVEL_ERROR, msg, null);
    }

    public void t(String msg, Exception e) {
        log(LEVEL_TRACE, msg, e);
    }

    public void d(String msg, Exception e) {
        log(LEVEL_DEBUG, msg, e);
    }

    public void i(String msg, Exception e) {
        log(LEVEL_INFO, msg, e);
    }

    public void w(String msg, Exception e) {
        log(LEVEL_WARNING, msg, e);
    }

    public void e(String msg, Exception e) {
        log(LEVEL_ERROR, msg, e);
    }

    public boolean traceEnabled() {
        return levelEnabled(LEVEL_TRACE);
    }

    public boolean debugEnabled() {
        return levelEnabled(LEVEL_DEBUG);
    }

    public boolean infoEnabled() {
        return levelEnabled(LEVEL_INFO);
    }

    public boolean warningEnabled() {
        return levelEnabled(LEVEL_WARNING);
    }

    public boolean errorEnabled() {
        return levelEnabled(LEVEL_ERROR);
    }

    /**
     * Both limits must pass: with the global INFO minimum, a DEBUG message is dropped even from a
     * Log built with LEVEL_TRACE.
     */
    private boolean levelEnabled(int level) {
        return level >= Config.CURRENT_OUTPUT_LOGLEVEL && level >= this.level.intValue();
    }

    private boolean exceptionLevelEnabled(int level) {
        return level >= Config.CURRENT_OUTPUT_EXCEPTION_LOGLEVEL && level >= this.exceptionLevel.intValue();
    }

    private void log(int level, String msg, Exception e) {
        if (levelEnabled(level)) {
            System.out.println(LEVEL_INDICATORS[level] + ": " + Thread.currentThread() + " - " + tag + ": " + msg);
            if (e != null && exceptionLevelEnabled(level)) {
                e.printStackTrace();
            }
            // Reached only for printed messages, so remote logs obey the same filters.
            remoteLog(level, msg, e);
        }
    }

    private void remoteLog(int level, String msg, Exception e) {
        if (touchguard == null) {
            return;
        }
        final Thread currentThread = Thread.currentThread();
        // Messages logged on the upload thread itself are never turned into uploads.
        if ("UploadService".equals(currentThread.getName())) {
            return;
        }

        // Check and add happen under one lock; removal sits in finally so an exception from
        // addUploadable does not leave the thread blocked from remote logging.
        synchronized (loggingThreads) {
            if (loggingThreads.contains(currentThread)) {
                // break away when a thread wants to log but is already logging
                return;
            }
            loggingThreads.add(currentThread);
        }
        try {
            final Uploadable uploadable = new Uploadable();
            uploadable.type = "log";
            uploadable.logLevel = NETWORK_LEVELS[level];
            uploadable.logTag = tag;
            if (e != null) {
                // The upload carries only the exception's text, not its stack trace.
                msg = msg + ": " + e.toString() + ": " + e.getMessage();
            }
            uploadable.logMessage = currentThread + ": " + msg;
            touchguard.addUploadable(uploadable);
        } finally {
            synchronized (loggingThreads) {
                loggingThreads.remove(currentThread);
            }
        }
    }

    public static void setTouchguard(Touchguard touchguard) {
        Log.touchguard = touchguard;
    }
}
