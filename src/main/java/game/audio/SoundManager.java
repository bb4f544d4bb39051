/*
 * Plays game sound effects and one music track through six players, one per entry of soundFiles.
 * init checks that the MIDP 2 media classes exist before building the players, so without them
 * every slot stays null and playback calls only log. playSound maps game sound ids to player
 * slots. playSfx starts a sound only when no player is busy and no other sound is pending. tick
 * must be called once per frame: it counts frames, records the last busy frame and retries
 * pendingSfx once all players are idle.
 */
package game.audio;

public final class SoundManager {

    public int currentIndex = -1;
    public final String[] soundFiles =
            new String[] {
                "RocketPowerUp.wav",
                "Explosion1.wav",
                "GrenBounce.wav",
                "Throwrelease.wav",
                "Teleport.wav",
                "wormsapoc01.mid"
            };

    /**
     * Slot i plays soundFiles[i]; the length 6 matches soundFiles and the loops below.
     */
    public SoundEffect[] players = new SoundEffect[6];

    public SoundEffect pendingSfx;
    /**
     * frameCount is advanced only by tick; lastBusyFrame is the frameCount of the last tick that
     * found a player busy.
     */
    public int frameCount = 0;
    public int lastBusyFrame = 0;

    public final void init() {
        try {
            // Class.forName throws ClassNotFoundException when the API is absent, so createPlayers
            // never runs and every slot stays null.
            Class.forName("javax.microedition.media.Player");
            Class.forName("javax.microedition.media.Manager");
            createPlayers();
        } catch (Exception e) {

            System.out.println("no midp2 player");
            System.out.println("no sound effect players available");
        }
    }

    private void createPlayers() {
        int i;
        // All files but the last are loaded as effects, the last one as music.
        for (i = 0; i < (soundFiles.length - 1); ++i) {
            players[i] = new SoundClip(this.soundFiles[i], (byte) 0);
        }

        // Slot 5 is hard-coded to the last file, "wormsapoc01.mid", and is the only slot created
        // with mode 1.
        players[5] = new SoundClip(this.soundFiles[5], (byte) 1);
        // Runs over all six slots, so it needs every slot to have been filled above.
        for (i = 0; i < soundFiles.length; ++i) {
            players[i].setVolume(100);
        }
    }

    public final void playSound(int id) {
        // Ids without a case play nothing. For example, id 7 plays slot 1, which holds
        // "Explosion1.wav".
        switch (id) {
            case 0:
                this.playSfx(players[0]);
                return;
            case 1:
            case 14:
                this.playSfx(players[3]);
                return;
            case 2:
            case 7:
                this.playSfx(players[1]);
                return;
            case 5:
            case 6:
            case 10:
                this.playSfx(players[2]);
                return;
            case 19:
                this.playSfx(players[4]);
                return;
            case 23:
                this.playSfx(players[5]);
                return;
            default:
                break;
        }
    }

    private boolean isAnyPlaying() {
        for (int i = 0; i < 6; ++i) {
            // Null slots count as idle, so before a successful init this returns false.
            if (players[i] != null && players[i].isPlaying()) {
                return true;
            }
        }
        return false;
    }

    // Return index of currently playing sound, or -1 if none.
    public final int findPlayingIndex() {
        for (int i = 0; i < 6; ++i) {
            if (players[i] != null && players[i].isPlaying()) {
                return i;
            }
        }
        return -1;
    }

    // Check whether the player mapped to the given sound id is playing.
    // Returns true for ids that have no mapped player.
    public final boolean isSoundPlaying(int id) {
        int playerIndex;
        switch (id) {
            // Ids 11 and 9 are mapped here but fall to the default in playSound.
            case 0:
            case 11:
                playerIndex = 0;
                break;
            case 1:
            case 14:
                playerIndex = 3;
                break;
            case 2:
            case 7:
                playerIndex = 1;
                break;
            case 5:
            case 6:
            case 9:
            case 10:
                playerIndex = 2;
                break;
            case 19:
                playerIndex = 4;
                break;
            case 23:
                playerIndex = 5;
                break;
            default:
                return true;
        }

        return this.players[playerIndex] != null && this.players[playerIndex].isPlaying();
    }

    private void playSfx(SoundEffect sfx) {
        if (sfx == null) {
            System.out.println("in playSFX: sfx = null");
        } else {
            // A new sound is dropped, not queued, while any player is busy, including the music
            // slot.
            if (this.isAnyPlaying()) {
                System.out.println("in playSFX: anyplaying??");
            } else {
                if (pendingSfx != null && pendingSfx != sfx) {
                    System.out.println("in playSFX: mustplay != theSfx");

                } else {
                    // Frames since a player was last seen busy; tick() keeps lastBusyFrame at
                    // frameCount while anything plays.
                    int delta = this.frameCount - lastBusyFrame;
                    if (delta < 0) {
                        System.out.println("in playSFX: delta<min_gap");

                    } else {
                        sfx.play();
                        if (sfx == pendingSfx) {
                            // Clearing the pending sound stops tick from starting it again.
                            pendingSfx = null;
                        }
                    }
                }
            }
        }
    }

    public final void stopAll() {
        // The try wraps the whole loop, so an exception from one stop skips the remaining slots.
        try {
            for (int i = 0; i < 6; ++i) {
                if (this.players[i] != null) {
                    this.players[i].stop();
                }
            }

        } catch (Exception e) {
            System.out.println("error in stopping sound");
            e.printStackTrace();
        }
    }

    public final void tick() {
        // The counter is incremented first, so a busy frame stores the current frame number.
        this.frameCount++;
        if (this.isAnyPlaying()) {
            lastBusyFrame = this.frameCount;
        } else {
            if (pendingSfx != null) {
                // Only the pending sound is retried; sounds refused earlier are not replayed.
                playSfx(pendingSfx);
            }
        }
    }

    public final void stopAndPlay(int id) {
        // Players are stopped first because playSfx refuses to start while isAnyPlaying reports a
        // busy player.
        this.stopAll();
        this.playSound(id);
    }
}
