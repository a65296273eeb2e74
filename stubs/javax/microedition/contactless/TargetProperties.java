/*
 * Stand-in for JSR-257 (the phone's NFC reader, a device no registry serves).
 */
package javax.microedition.contactless;

public interface TargetProperties {
    String getUid();

    TargetType[] getTargetTypes();
}
