package cz.velverio.tg;

import cz.velverio.tg.storage.SettingsStorage;
import cz.velverio.tg.storage.Uploadable;
import cz.velverio.tg.storage.UploadableStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import org.json.JSONObject;

import trackingserver.TrackingServer;

/**
 * Runs the MIDlet on MicroEmulator's Headless host and uses it as a user does: soft key commands,
 * key presses, NFC tags on the reader's standard input, and the texts the screen shows.
 */
final class Phone {
    static final long DEVICE_ID = 7;
    static final byte[] CLIENT_KEY = bytes(1);
    static final byte[] SERVER_KEY = bytes(2);

    private static PipedOutputStream reader;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    static TrackingServer server;

    private Phone() {
    }

    /**
     * Sixteen consecutive values from start: bytes(1) is 1 to 16, and bytes(0x11) is 0x11 to 0x20.
     */
    static byte[] bytes(int start) {
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (start + i);
        }
        return key;
    }

    /** Starts the MIDlet as MicroEmulator does, the first time on a new Headless host. */
    static Touchguard start() throws IOException {
        // The first call swaps stdin for a pipe that touch() writes and copies stdout into
        // printed. Later calls reuse the host and its record stores and only start the MIDlet
        // again.
        if (reader == null) {
            reader = new PipedOutputStream();
            System.setIn(new PipedInputStream(reader));
            final PrintStream console = System.out;
            // printed is locked because MIDlet threads write to it while the test thread reads it
            // through printed().
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    console.write(b);
                    synchronized (printed) {
                        printed.write(b);
                    }
                }
            }, true, StandardCharsets.UTF_8));
            Headless.main(new String[] {"--usesystemclassloader", "cz.velverio.tg.Touchguard"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Both the MIDlet and its first screen appear on emulator threads, so they are awaited,
        // not assumed.
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof Touchguard, "MIDlet started");
        Touchguard midlet = (Touchguard) MIDletBridge.getCurrentMIDlet();
        await(() -> display().getCurrent() != null, "screen shown");
        return midlet;
    }

    /** Ends the running MIDlet and starts it again on the same host, with the same record stores. */
    static Touchguard restart() throws IOException {
        ((Touchguard) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        // start() must see the old MIDlet gone; otherwise its wait would pass on the old instance.
        await(Phone::ended, "MIDlet ended");
        return start();
    }

    static boolean ended() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof Touchguard);
    }

    /** Stores a paired device, as pairing with the server would: device 7 of the stand-in's data. */
    static void register() {
        register(DEVICE_ID, CLIENT_KEY, SERVER_KEY);
    }

    static void register(long deviceId, byte[] clientKey, byte[] serverKey) {
        // The id goes in as 8 big-endian bytes, the form Utils.byteArrayToLong reads.
        SettingsStorage.setMobileDeviceId(ByteBuffer.allocate(8).putLong(deviceId).array());
        SettingsStorage.setClientKey(clientKey);
        SettingsStorage.setServerKey(serverKey);
        SettingsStorage.setIVCounter(new byte[] {0, 0, 0, 1});
        SettingsStorage.setRequestId(0);
        // The suffix carries the same id: device 7 gives "api/tgme/7".
        SettingsStorage.setUrlSuffix("api/tgme/" + deviceId);
    }

    /** Starts the tracking server stand-in and points the MIDlet's http at it. */
    static TrackingServer startServer(int port) throws IOException {
        server = new TrackingServer(port, "stubs/trackingserver/data.json");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** The first request of this type that reached the stand-in. */
    static JSONObject received(String type) {
        // Fails after 20 s if no request of this type arrives.
        await(() -> server.received.stream().anyMatch(r -> type.equals(r.getString("type"))), type + " received");
        return server.received.stream().filter(r -> type.equals(r.getString("type"))).findFirst().get();
    }

    /** What the MIDlet and the host printed so far. */
    static String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses the soft key that carries the command with this label. */
    static void command(String label) {
        DisplayAccess display = display();
        // Only the current screen's commands are searched, and the first with an equal label is
        // pressed.
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display.commandAction(command, display.getCurrent());
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + text());
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Types digits and '*' on the keypad; '<' is the backspace key. */
    static void type(String keys) {
        for (char c : keys.toCharArray()) {
            // '<' sends key code -8; any other character sends its own code, so '1' sends 49.
            int code = c == '<' ? -8 : c;
            press(code);
            release(code);
        }
        // Gives the MIDlet time to handle the keys before the caller reads the screen.
        pause(300);
    }

    /** Dismisses the alert on the screen. */
    static void dismiss() {
        command("OK");
        await(() -> !(current() instanceof Alert), "alert dismissed");
    }

    /** Touches a tag to the NFC reader. */
    static void touch(String uid) throws IOException {
        // Each touch waits 0.5 s first, so touches made back to back reach the reader apart.
        pause(500);
        // One line per tag uid goes onto the MIDlet's standard input.
        reader.write((uid + "\n").getBytes(StandardCharsets.UTF_8));
        reader.flush();
    }

    /** What the screen shows: its title and the texts drawn on it. */
    static String text() {
        Displayable current = current();
        // A null title shows as "null".
        StringBuilder text = new StringBuilder(String.valueOf(current.getTitle()));
        if (current instanceof Alert) {
            text.append('\n').append(((Alert) current).getString());
        } else if (current instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current;
            for (int i = 0; i < list.size(); i++) {
                text.append('\n').append(list.getString(i));
            }
        } else {
            // Canvas texts are joined with spaces, each once, in the order first drawn.
            text.append('\n').append(String.join(" ", paint().texts));
        }
        return text.toString();
    }

    static Screenshot paint() {
        Screenshot screenshot = new Screenshot();
        display().paint(screenshot);
        return screenshot;
    }

    /** Records what a canvas draws: the texts and the colour of the first fill. */
    static final class Screenshot extends Graphics {
        final List<String> texts = new ArrayList<>();
        /**
         * Stays -1 until the first fill; later fills don't change it.
         */
        int background = -1;
        private int color;

        public void setColor(int red, int green, int blue) {
            // Packed as 0xRRGGBB: (255, 0, 0) gives 0xFF0000.
            color = red << 16 | green << 8 | blue;
        }

        public void setColor(int rgb) {
            color = rgb;
        }

        public void fillRect(int x, int y, int width, int height) {
            if (background == -1) {
                background = color;
            }
        }

        public void drawString(String text, int x, int y, int anchor) {
            if (!texts.contains(text)) {
                texts.add(text);
            }
        }
    }

    static void awaitText(String expected) {
        await(() -> text().contains(expected), "screen showing \"" + expected + "\"");
    }

    /** The upload queue, oldest first. */
    static List<Uploadable> queue() {
        // A null result is read as an empty queue.
        Uploadable[] items = UploadableStorage.getOldestUploadables(null);
        return items == null ? new ArrayList<>() : Arrays.asList(items);
    }

    static List<Uploadable> queued(String type) {
        return queue().stream().filter(u -> type.equals(u.type)).collect(Collectors.toList());
    }

    static void await(BooleanSupplier condition, String what) {
        // Waits 20 s. The failure message adds the screen text only while the MIDlet runs, because
        // an ended MIDlet has no screen.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what
                        + (!ended() ? "; screen: " + text() : ""));
            }
            pause(100);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since catching the exception cleared it.
            Thread.currentThread().interrupt();
        }
    }
}
