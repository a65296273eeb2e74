/*
 * Checks pairing against the tracking server: 8*12345678 sends a pairing request whose reply is
 * parsed but whose signature is refused. As a result nothing is stored and the Registrace screen
 * returns.
 */
package cz.velverio.tg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.velverio.tg.storage.SettingsStorage;

import org.junit.jupiter.api.Test;

class ServerRegistrationTest {
    @Test
    void pairingReplyIsParsedAndItsSignatureRefused() throws Exception {
        Phone.startServer(0);
        Phone.start();
        Phone.type("8*12345678");
        Phone.command("Ok");
        Phone.awaitText("Registrace selhala");
        // The printed log shows the reply was read before the signature check failed.
        assertTrue(Phone.printed().contains("Pairing response signature not valid"), "reply parsed, signature refused");
        assertNull(SettingsStorage.getMobileDeviceId());
        assertNull(SettingsStorage.getServerKey());
        Phone.dismiss();
        assertEquals("Registrace", Phone.current().getTitle());
    }
}
