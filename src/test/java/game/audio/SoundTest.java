/*
 * Checks SoundManager on the emulated phone: only one sound plays at a time, a pending sound
 * starts once tick finds the device idle, stopping is quick, and a charging shot sounds only with
 * sound on.
 */
package game.audio;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issues 7 and 12: one sound at a time on the stand-in device, the music, sound off. */
public class SoundTest {

    @Test
    public void oneSoundAtATimeAndThePendingOneWhenIdle() throws Exception {
        Phone.start();
        SoundManager sound = Phone.screen().sound;
        assertNotNull(sound.players[0]);
        sound.stopAll();
        sound.playSound(2);
        // Sound 2 plays on player 1; asking for sound 1 while it plays leaves player 1 the one
        // playing.
        assertEquals(1, sound.findPlayingIndex());
        sound.playSound(1);
        assertEquals(1, sound.findPlayingIndex());
        sound.pendingSfx = sound.players[3];
        // tick runs every 10 ms, for up to about 3 s, until it has started the pending player and
        // cleared the field.
        for (int i = 0; i < 300 && sound.pendingSfx != null; i++) {
            sound.tick();
            Thread.sleep(10);
        }
        assertNull(sound.pendingSfx);
        assertEquals(3, sound.findPlayingIndex());
        // stopAndPlay stops the current sound first, so sound 19 plays on player 4.
        sound.stopAndPlay(19);
        assertEquals(4, sound.findPlayingIndex());
        sound.stopAll();
        assertEquals(-1, sound.findPlayingIndex());
        // Without media support the players stay empty: nothing is playing.
        assertFalse(new SoundManager().isSoundPlaying(2));
    }

    @Test
    public void theMusicStartsWithTheMidlet() throws Exception {
        Phone.start();
        SoundClip music = (SoundClip) Phone.screen().sound.players[5];
        // Still playing, or closed once played to its end or stopped: never played is neither.
        assertTrue(music.isPlaying() || music.closed);
    }

    @Test
    public void stoppingAPlayingSoundHoldsNoFrame() throws Exception {
        Phone.start();
        SoundManager sound = Phone.screen().sound;
        sound.stopAll();
        sound.playSound(2);
        Thread.sleep(100);
        long start = System.currentTimeMillis();
        sound.stopAndPlay(2);
        assertEquals(1, sound.findPlayingIndex());
        sound.stopAndPlay(1);
        sound.stopAll();
        // Two stop-and-play calls and a stop made over a playing sound must take under 300 ms in
        // all.
        assertTrue(System.currentTimeMillis() - start < 300);
    }

    @Test
    public void chargingAShotSoundsOnlyWithSoundOn() throws Exception {
        Phone.flatMatch();
        SoundManager sound = Phone.screen().sound;
        GameData.soundOn = false;
        sound.stopAll();
        Phone.fire(5);
        assertEquals(-1, sound.findPlayingIndex());
        GameData.soundOn = true;
        Phone.app.battle.resetKeys();
        // The fired shot ended the turn, so this waits for the next player turn, which the tap
        // then starts.
        assertTrue(Phone.waitFor(16, 1500));
        Phone.tap(52, 0);
        sound.stopAll();
        Phone.press(53, 8);
        Phone.run(-1, 3);
        // The key is let go afterwards so that later tests do not find it still held.
        assertEquals(0, sound.findPlayingIndex());
        Phone.app.battle.resetKeys();
    }
}
