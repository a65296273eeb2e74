/*
 * Checks keypad entry on Registrace: keys echo on screen. A value not in X*YYYYYYYY form, or with
 * an empty part, raises an alert and stores no device id, and Back ends the MIDlet.
 */
package cz.velverio.tg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cz.velverio.tg.storage.SettingsStorage;

import org.junit.jupiter.api.Test;

class RegistrationTest {
    @Test
    void keypadInputIsCheckedBeforeAnythingIsSent() throws Exception {
        Phone.start();
        // '<' deletes the previous key, so 12*3<4 shows 12*4.
        Phone.type("12*3<4");
        assertEquals("Registrace\n12*4", Phone.text());

        Phone.type("<<<<5");
        Phone.command("Ok");
        Phone.awaitText("Zadejte údaje ve formátu X*YYYYYYYY");
        Phone.dismiss();

        Phone.type("<1*");
        Phone.command("Ok");
        Phone.awaitText("Oba údaje jsou povinné");
        assertNull(SettingsStorage.getMobileDeviceId(), "no pairing request was made");
        Phone.dismiss();

        Phone.command("Back");
        Phone.await(Phone::ended, "MIDlet ended");
    }
}
