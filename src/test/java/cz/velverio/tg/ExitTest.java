/*
 * Checks that Ukončit on the login screen asks for a security code: a wrong code raises an alert
 * and Zrušit returns to Přihlášení, while 0123456789 ends the MIDlet.
 */
package cz.velverio.tg;

import org.junit.jupiter.api.Test;

class ExitTest {
    @Test
    void exitNeedsTheSecurityCode() throws Exception {
        Phone.start();
        Phone.register();
        Phone.restart();

        Phone.command("Ukončit");
        Phone.awaitText("Zadejte bezpečnostní kód");
        Phone.type("1234");
        Phone.command("Ukončit");
        Phone.awaitText("Špatný kód");
        Phone.dismiss();
        Phone.command("Zrušit");
        Phone.awaitText("Přihlášení");

        Phone.command("Ukončit");
        Phone.awaitText("Zadejte bezpečnostní kód");
        Phone.type("0123456789");
        Phone.command("Ukončit");
        Phone.await(Phone::ended, "MIDlet ended");
    }
}
