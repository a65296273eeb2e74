/*
 * Reads the phone.imei system property, returning EMULATOR_IMEI when the property is absent.
 */
package cz.velverio.tg;

public class Support {
    private static final String EMULATOR_IMEI = "00000000000000";

    public static String getImei() {
        String imei = System.getProperty("phone.imei");
        if (imei == null) {
            return EMULATOR_IMEI;
        }
        return imei;
    }
}
