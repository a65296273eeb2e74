/*
 * Stand-in for JSR-257 (the phone's NFC reader, a device no registry serves).
 */
package javax.microedition.contactless;

public final class TargetType {
    public static final TargetType RFID_TAG = new TargetType();

    private TargetType() {
    }
}
