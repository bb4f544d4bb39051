package game.audio;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * A sound file from the jar root played through a MIDP 2 Player. Whether it is playing is taken
 * from the PlayerListener events, because some players (the emulator's WAV player) always report
 * state 0. A player that has closed itself after END_OF_MEDIA is made again on the next play().
 */
public final class SoundClip implements SoundEffect, PlayerListener {

    private final String file;
    private final String type;
    private volatile Player player;
    private volatile boolean playing;
    volatile boolean closed;
    private int volume = 100;

    /**
     * kind 0 is a WAV effect, kind 1 is MIDI music. Throws when the player cannot be made, e.g.
     * when there is no audio device.
     */
    public SoundClip(String file, byte kind) {
        this.file = file;
        this.type = (kind == 1) ? "audio/midi" : "audio/x-wav";
        createPlayer();
    }

    private void createPlayer() {
        InputStream in = getClass().getResourceAsStream("/" + file);
        try {
            Player p = Manager.createPlayer(in, type);
            p.addPlayerListener(this);
            p.realize();
            p.prefetch();
            player = p;
            closed = false;
        } catch (IOException e) {
            throw new RuntimeException(file + ": " + e.toString());
        } catch (MediaException e) {
            throw new RuntimeException(file + ": " + e.toString());
        }
        applyVolume();
    }

    private void applyVolume() {
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(volume);
        }
    }

    public void play() {
        if (closed) {
            createPlayer();
        }
        playing = true;
        try {
            player.start();
        } catch (MediaException e) {
            playing = false;
        }
    }

    /**
     * Also ends the player, so the next play() starts anew on a fresh one: the emulator's WAV
     * player closes itself on stop only some time later, which would cut off an immediate replay.
     * Music is stopped and closed. A WAV is sent to its end, where it stops and closes itself at
     * once: stopping or closing it while Java Sound drains its last data holds the audio device
     * for 2 s, and every player's start waits for the device.
     */
    public void stop() {
        if (playing) {
            boolean midi = type.equals("audio/midi");
            try {
                if (midi)
                    player.stop();
                else
                    player.setMediaTime(1000000000L);
            } catch (MediaException e) {
            }
            if (midi)
                player.close();
            closed = true;
        }
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setVolume(int level) {
        volume = level;
        applyVolume();
    }

    public void playerUpdate(Player p, String event, Object eventData) {
        // Events of a player this clip has already replaced are stale.
        if (p != player) {
            return;
        }
        if (PlayerListener.STARTED.equals(event)) {
            playing = true;
        } else if (PlayerListener.END_OF_MEDIA.equals(event)
                || PlayerListener.CLOSED.equals(event)) {
            playing = false;
            closed = true;
        } else if (PlayerListener.STOPPED.equals(event) || PlayerListener.ERROR.equals(event)) {
            playing = false;
        }
    }
}
