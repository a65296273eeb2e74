package cz.velverio.tg.service;

import cz.velverio.tg.Log;
import cz.velverio.tg.storage.SettingsStorage;

import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

/**
 * Class which runs after startup and starts GPS.
 * <p>
 * Owns the platform location provider and registers the given listener at the configured
 * interval; a null interval means GPS is disabled.
 */
public class GpsService
{
    private final static Log log = new Log("GpsService");
    private LocationProvider locationProvider;
    private Integer currentInterval;
    private final LocationListener listener;

    public GpsService(LocationListener listener)
    {
        this.listener = listener;

        // A missing setting counts as disabled, so no interval is read and start() does nothing.
        Boolean gpsEnabled = SettingsStorage.getGps();
        if (gpsEnabled == null) {
            gpsEnabled = Boolean.FALSE;
        }

        currentInterval = gpsEnabled.booleanValue() ? SettingsStorage.getGpsInterval() : null;

        try {
            // Try to instantiate a Location Provider, which will be used to
            // fetch the information needed. There are more advanced
            // mechanisms involved when selecting a Location Provider based on
            // different criteria, but for this example, keeping it simple.
            locationProvider = LocationProvider.getInstance(null);
        }
        catch (LocationException le) {
            // Not able to instantiate a Location Provider.
            log.e("Failed to obtain LocationProvider", le);
        }
    }

    /**
     * Does nothing while GPS is disabled; the setting interval is multiplied by 60, so 5 becomes
     * 300 seconds between updates.
     */
    public void start()
    {
        if (currentInterval == null) {
            return;
        }
        if (locationProvider == null) {
            log.e("can't unset location listener, location provider is null");
            return;
        }
        try {
            // TODO compute interval from system status
            locationProvider.setLocationListener(listener, 60 * currentInterval.intValue(), -1, -1);
        }
        catch (SecurityException ex) {
            log.e("GPS not allowed by user");
        }
    }

    public void stop()
    {
        log.t("-- stop() --");
        if (locationProvider == null) {
            log.e("can't unset location listener, location provider is null");
            return;
        }
        try {
            // Passing a null listener is how the location provider removes the current
            // registration.
            locationProvider.setLocationListener(null, -1, -1, -1);
        }
        catch (SecurityException ex) {
            log.e("GPS not allowed by user");
        }
    }

    /**
     * Re-reads the settings and only re-registers when the interval actually changed, so equal
     * values keep the existing registration.
     */
    public void updateInterval()
    {
        Boolean gps = SettingsStorage.getGps();
        if (gps == null || !gps.booleanValue()) {
            currentInterval = null;
            stop();
            return;
        }
        
        Integer newInterval = SettingsStorage.getGpsInterval();

        // newInterval is dereferenced here, so GPS enabled with no stored interval would throw.
        if (!newInterval.equals(currentInterval)) {
            currentInterval = newInterval;
            start();
        }
    }
}
