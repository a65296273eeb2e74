/*
 * Stand-in for JSR-179 (the phone's GPS receiver, a device no registry serves).
 */
package javax.microedition.location;

public class QualifiedCoordinates {
    private final double latitude;
    private final double longitude;
    private final float horizontalAccuracy;
    private final float verticalAccuracy;

    /**
     * Unlike JSR-179, takes no altitude and never throws for out-of-range latitude or longitude.
     */
    public QualifiedCoordinates(double latitude, double longitude, float horizontalAccuracy,
            float verticalAccuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }
}
