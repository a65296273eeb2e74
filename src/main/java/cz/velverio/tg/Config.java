/*
 * Constants: the reported version string, two thresholds, console and default per-logger log
 * levels, and the server base URL.
 */
package cz.velverio.tg;

public class Config {
    public static final String APP_VERSION = "TGME 3.0.2";
    public static final long ALARM_KEY_THRESHOLD = 3000L;
    public static final long NFC_REPEATED_READ_THRESHOLD = 5000L;
    public static final int CURRENT_OUTPUT_LOGLEVEL = Log.LEVEL_INFO;
    /**
     * This is above every message level, so Log never prints stack traces.
     */
    public static final int CURRENT_OUTPUT_EXCEPTION_LOGLEVEL = Log.LEVEL_SILENT;
    public static final Integer DEFAULT_LOGLEVEL = new Integer(Log.LEVEL_INFO);
    public static final Integer DEFAULT_EXCEPTION_LOGLEVEL = new Integer(Log.LEVEL_ERROR);

    public static final String SERVER_URL = "http://tracking.example/";
}
