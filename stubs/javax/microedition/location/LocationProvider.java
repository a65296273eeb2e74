/*
 * Stand-in for JSR-179 (the phone's GPS receiver, a device no registry serves). The receiver's
 * position is given at start in the system property gps.position as
 * "latitude,longitude,horizontalAccuracy,verticalAccuracy" (e.g. 50.0875,14.4213,10,30). A
 * registered listener gets that fix at once and then every interval seconds; with no property it
 * gets nothing.
 */
package javax.microedition.location;

import java.util.Timer;
import java.util.TimerTask;

public class LocationProvider {
    private static final LocationProvider INSTANCE = new LocationProvider();

    private Timer timer;

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return INSTANCE;
    }

    /**
     * Replaces the registered listener; a null listener stops the reports.
     */
    public synchronized void setLocationListener(final LocationListener listener, int interval,
            int timeout, int maxAge) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        final Location location = readPosition();
        if (listener == null || location == null) {
            return;
        }
        timer = new Timer("LocationProvider");
        // Interval -1 or 0 means reports every second here; in JSR-179, -1 is the provider's
        // default and 0 sends no locations.
        timer.schedule(new TimerTask() {
            public void run() {
                listener.locationUpdated(LocationProvider.this, location);
            }
        }, 0, 1000L * Math.max(interval, 1));
    }

    private static Location readPosition() {
        String position = System.getProperty("gps.position");
        if (position == null) {
            return null;
        }
        String[] parts = position.split(",");
        return new Location(new QualifiedCoordinates(Double.parseDouble(parts[0].trim()),
                Double.parseDouble(parts[1].trim()), Float.parseFloat(parts[2].trim()),
                Float.parseFloat(parts[3].trim())));
    }
}
