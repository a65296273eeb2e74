/*
 * Stand-in for JSR-179 (the phone's GPS receiver, a device no registry serves).
 */
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
