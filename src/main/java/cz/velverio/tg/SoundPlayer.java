/*
 * Plays bundled MP3 resources one at a time across the app. play() claims the static currentPlayer
 * slot under LOCK and returns early while another sound holds it. It then realizes, prefetches,
 * applies the stored volume and starts the player outside the lock. closePlayer frees the slot,
 * either when the listener sees end of media or when starting fails. Each of the five static
 * instances names a fixed resource.
 */
package cz.velverio.tg;

import cz.velverio.tg.storage.SettingsStorage;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    private final static Log log = new Log("SoundPlayer");
    private final static Object LOCK = new Object();
    public final static SoundPlayer NFC_READ = new SoundPlayer("/nfc-read.mp3");
    public final static SoundPlayer ERROR = new SoundPlayer("/error.mp3");
    public final static SoundPlayer LOGIN = new SoundPlayer("/login.mp3");
    public final static SoundPlayer LOGOUT = new SoundPlayer("/logout.mp3");
    public final static SoundPlayer ALARM = new SoundPlayer("/alarm.mp3");

    /**
     * Cleared by closePlayer without taking LOCK; volatile makes that null visible to the check in
     * play().
     */
    private static volatile Player currentPlayer;

    private static final PlayerListener LISTENER = new PlayerListener() {
        public void playerUpdate(Player player, String event, Object eventData) {
            if ("endOfMedia".equals(event)) {
                closePlayer(player);
            }
        }
    };

    private final String filename;

    public SoundPlayer(String filename) {
        this.filename = filename;
    }

    private static void closePlayer(Player player) {
        player.close();
        currentPlayer = null;
    }

    public void play() {
        final Player player;
        InputStream is = null;
        // Checking and claiming the slot in one block keeps two concurrent calls from both
        // creating players.
        synchronized (LOCK) {
            if (currentPlayer != null) {
                log.d("Ignoring play request - still playing a sound");
                return;
            }
            try {
                is = getClass().getResourceAsStream(filename);
                player = Manager.createPlayer(is, "audio/mpeg");
                currentPlayer = player;
            } catch (Exception e) {
                log.e("Error creating player", e);
                return;
            } finally {
                // A created player reads the stream while it realizes and prefetches, so the
                // stream is closed here only when no player took it.
                if (is != null && currentPlayer == null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        log.e("Error closing stream", e);
                    }
                }
            }
        }

        // Runs outside LOCK; calls made meanwhile see the claimed slot and return.
        try {
            player.addPlayerListener(LISTENER);
            player.realize();
            player.prefetch();

            final Integer soundVolume = SettingsStorage.getSoundVolume();
            // No stored volume leaves the player's default; 0 also mutes, e.g. 40 gives unmuted
            // level 40.
            if (soundVolume != null) {
                final VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setMute(soundVolume.intValue() == 0);
                    vc.setLevel(soundVolume.intValue());
                }
            }

            player.start();
        } catch (Exception e) {
            log.e("Error playing sound", e);
            // Releases the slot so later sounds are not ignored.
            closePlayer(player);
        }
    }
}
