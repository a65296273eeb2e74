/*
 * Stand-in for JSR-179 (the phone's GPS receiver, a device no registry serves).
 */
package javax.microedition.location;

public class LocationException extends Exception {
}
