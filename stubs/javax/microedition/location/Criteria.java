/*
 * Stand-in for JSR-179 (the phone's GPS receiver, a device no registry serves): the type that
 * LocationProvider.getInstance takes. The stand-in has one provider, so it holds no criteria.
 */
package javax.microedition.location;

public class Criteria {
}
