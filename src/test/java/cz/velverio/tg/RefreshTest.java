/*
 * Checks that Obnovit on the login list loads patrolmen and settings from the tracking server and
 * starts sending GPS fixes. On the patrol screen it must keep the logged-in patrolman, and with
 * the server stopped it must show a download failure.
 */
package cz.velverio.tg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.velverio.tg.storage.SettingsStorage;

import javax.microedition.lcdui.Canvas;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RefreshTest {
    @Test
    void refreshStoresServerDataAndRestartsGps() throws Exception {
        System.setProperty("gps.position", "50.0875,14.4213,10,30");
        Phone.startServer(0);
        Phone.start();
        Phone.register();
        Phone.restart();

        Phone.command("Obnovit");
        Phone.awaitText("Přihlášení (");
        Phone.awaitText("Jan Novák\nPetr Svoboda\nEva Dvořáková");
        assertEquals(Boolean.TRUE, SettingsStorage.getGps());
        assertEquals(Integer.valueOf(1), SettingsStorage.getGpsInterval());
        assertEquals(Boolean.TRUE, SettingsStorage.getRequirePinOnLogout());
        assertEquals(Integer.valueOf(60), SettingsStorage.getSoundVolume());
        // The gps request reaching the server shows that fixes are sent once the refreshed
        // settings have GPS on.
        JSONObject fix = Phone.received("gps");
        assertEquals(14.4213, fix.getDouble("longitude"), 1e-9);

        Phone.touch("CARD-EVA");
        Phone.await(() -> Phone.current() instanceof Canvas && Phone.text().contains("Eva Dvořáková"), "patrol screen");
        Phone.command("Obnovit");
        Phone.pause(1000);
        Phone.await(() -> Phone.current() instanceof Canvas && Phone.text().contains("Eva Dvořáková"), "patrol screen again");

        Phone.server.stop();
        Phone.command("Obnovit");
        Phone.awaitText("Nepodařilo se stáhnout seznam pochůzkářů");
    }
}
