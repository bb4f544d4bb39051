package game.audio;

/** One sound the SoundManager can start, stop and poll. */
public interface SoundEffect {

    void play();

    void stop();

    boolean isPlaying();

    /** Level 0..100. */
    void setVolume(int level);
}
