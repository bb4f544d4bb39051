package game.audio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the match settings from its attributes, builds the canvas, the sound and the
 * match, and runs the frame loop. A match loads one stage a frame under a loading bar, then each
 * frame moves input, the computer player and the sound on and repaints.
 */
public final class GameApp extends MIDlet implements Runnable {

    public static int width;
    public static int height;
    public static boolean paused;
    public static boolean quitPrompt;
    public long frameTime;
    public int nextScreen;
    public WormBattle battle;
    boolean loading;
    private GameData screen;
    boolean running;

    protected void startApp() {
        // Coming back from pauseApp: the match stays paused until the player resumes it.
        if (screen != null)
            return;
        readSettings();
        screen = new GameData(this);
        width = screen.getWidth();
        height = screen.getHeight();
        screen.sound = new SoundManager();
        screen.sound.init();
        // The music plays once, when the MIDlet opens.
        if (GameData.soundOn)
            screen.sound.playSound(23);
        try {
            screen.loadRecords();
        } catch (Exception e) {
            System.out.println("can't load records: " + e);
        }
        // A mission that is not unlocked yet is not played; mission 1 always is.
        if (GameData.missionMode && (GameData.unlockedMissions & 1 << GameData.missionNumber - 1) == 0)
            GameData.missionNumber = 1;
        WormBattle.loadFonts();
        battle = new WormBattle(this, screen);
        loading = true;
        Display.getDisplay(this).setCurrent(screen);
        running = true;
        new Thread(this).start();
    }

    /** Attributes left out keep the defaults: one human team against one computer team. */
    private void readSettings() {
        readList("Team-Types", GameData.teamTypes);
        readList("Team-Colors", GameData.teamColors);
        readList("Team-Worms", GameData.teamSettings);
        GameData.mapIndex = readInt("Map", GameData.mapIndex);
        GameData.turnTimeOption = readInt("Turn-Time", GameData.turnTimeOption);
        GameData.matchTimeOption = readInt("Match-Time", GameData.matchTimeOption);
        GameData.difficulty = readInt("Difficulty", GameData.difficulty);
        GameData.soundOn = !"off".equals(getAppProperty("Sound"));
        int mission = readInt("Mission", 0);
        GameData.missionMode = mission > 0;
        if (GameData.missionMode) {
            GameData.missionNumber = Math.min(mission, 6);
            // A mission is the player's team against one computer team.
            GameData.teamTypes = new int[] {0, 1, 9, 9};
        }
    }

    private int readInt(String name, int value) {
        String s = getAppProperty(name);
        return s == null ? value : Integer.parseInt(s.trim());
    }

    private void readList(String name, int list[]) {
        String s = getAppProperty(name);
        for (int i = 0; s != null && i < list.length; i++) {
            int comma = s.indexOf(',');
            list[i] = Integer.parseInt((comma < 0 ? s : s.substring(0, comma)).trim());
            s = comma < 0 ? null : s.substring(comma + 1);
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            frame();
            long spent = System.currentTimeMillis() - last;
            if (spent < 40) {
                try {
                    Thread.sleep(40 - spent);
                } catch (InterruptedException e) {
                }
            }
            long now = System.currentTimeMillis();
            frameTime = now - last;
            last = now;
        }
    }

    /** One frame: acts on nextScreen, then loads or runs the match, then repaints. */
    void frame() {
        switch (nextScreen) {
            case 11:
                loading = true;
                break;

            case 14:
                destroyApp(true);
                notifyDestroyed();
                return;

            case 15:
                // The next mission when it has been unlocked, else the same one again.
                if ((GameData.unlockedMissions & 1 << GameData.missionNumber) != 0 && GameData.missionNumber < 6)
                    GameData.missionNumber++;
                Terrain.loadProgress = 0;
                loading = true;
                break;

            default:
                break;
        }
        nextScreen = 0;
        if (loading) {
            if (battle.startMatch())
                loading = false;
        } else if (!paused) {
            battle.timeStep = MathUtil.div(MathUtil.toFixed((int) frameTime), MathUtil.toFixed(1000));
            battle.handleInput();
            battle.updateAiState();
            screen.sound.tick();
            GameData.playTime += frameTime;
        }
        screen.repaint();
        screen.serviceRepaints();
    }

    public void pauseGame() {
        paused = true;
        if (screen != null && screen.sound != null)
            screen.sound.stopAll();
    }

    public void resumeGame() {
        paused = false;
    }

    protected void pauseApp() {
        pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        if (battle != null)
            battle.stop();
        if (screen != null && screen.sound != null)
            screen.sound.stopAll();
    }
}
