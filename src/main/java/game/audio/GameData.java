/*
 * Holds the match's settings, weapon table, texts and placeholder art as statics that GameApp and
 * the match code share, and is also the canvas. The constructor reads strings.txt into strings and
 * builds a transparent image for each art size; GameApp reads its width and height afterwards.
 * Mission progress lives in one record of a record store, read by loadRecords and written by
 * saveRecords. paint, keyPressed and keyReleased check host.loading: while it is true the canvas
 * draws the loading bar and drops keys, and afterwards it forwards both to host.battle.
 */
package game.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and its static data: settings, texts, weapons, art and small drawing helpers.
 * While a match loads it draws the loading bar, then hands painting and keys to WormBattle.
 */
public final class GameData extends Canvas {

    /**
     * Four team slots, the same count as teamTypes, teamColors and teamSettings have entries.
     */
    public static Team teams[] = new Team[4];
    public static int numTeams;
    public static int turnCount;
    public static boolean jetpackUsed;
    public static boolean soundOn = true;
    public static boolean soundWasOn;
    public static long playTime;
    public static String strings[];
    public static SmallFont textFont;
    public static SmallFont labelFont;

    /**
     * Index into weaponNames and weaponData; row 7 is the Bazooka, whose starting ammo of -1 means
     * unlimited.
     */
    public static byte defaultWeapon = 7;
    /**
     * Indexed by weapon number, 49 entries to match weaponData's 49 rows; the empty strings keep
     * every name at its number, so weaponNames[39] and weaponData[39] both describe the Dynamite.
     */
    public static final String weaponNames[] = {
        "Jet Pack", "", "Teleport", "", "", "", "", "Bazooka", "", "Homing Missile",
        "", "", "", "", "Grenade", "Cluster Bomb", "", "Banana Bomb", "Holy Grenade", "Super Banana",
        "", "Dragon Punch", "", "", "", "", "Shotgun", "", "Air Strike", "",
        "", "", "", "", "", "", "", "", "Vase", "Dynamite",
        "Mine", "", "", "Girder", "", "Short Girder", "", "Sentry", "Mission Item"
    };
    /** By row: starting ammo (negative = unlimited), full rounds before it unlocks, crate weight. */
    public static final int weaponData[][] = new int[49][];
    /**
     * One value per team slot; GameApp.readSettings overwrites these from the MIDlet attributes
     * when they are present.
     */
    public static int teamTypes[] = {0, 1, 9, 9};
    public static int teamColors[] = {0, 1, 2, 3};
    public static int teamSettings[] = {4, 4, 4, 4};
    public static int mapIndex;
    public static int turnTimeOption = 3;
    public static int matchTimeOption = 2;
    public static int difficulty;
    public static boolean missionMode;
    public static int missionNumber = 1;
    /**
     * Bit n-1 set means mission n may be played, so the value 1 allows only mission 1; loadRecords
     * and saveRecords keep it in the record store.
     */
    public static int unlockedMissions = 1;
    public static boolean extrasUnlocked;

    public static Image thinkingImage;
    public static Image cameraIcon;
    public static Image weaponMenuImage;
    public static SpriteSheet targetSprite;
    public static SpriteSheet shadeTile;

    /**
     * Pi in 16.16 fixed point; GameObject.launch uses it to turn degrees into radians.
     */
    public static final int fixedPi = 205887;
    /**
     * Indexed by a team's side; worm health labels are drawn in their team's colour.
     */
    public static final int sideColors[] = {0xff4040, 0x4080ff, 0x40e040, 0xffd020};
    public static int sideTeamCount[] = new int[4];
    public static int detailLevel = 2;
    public static boolean debugView;

    public Terrain landscape = new Terrain();
    public Water background = new Water();
    public SoundManager sound;
    public Image crosshair;
    /** Each object type's sprite; a type's index is its type number, 0 the worm. */
    public SpriteSheet objectTypes[] = new SpriteSheet[23];
    private GameApp host;
    private Random rand = new Random();

    static {
        // Every row starts as {0, 0, 0}, so an unlisted weapon has no starting ammo, no round
        // delay and crate weight 0; the lines below overwrite the weapons that have values.
        for (int i = 0; i < 49; i++)
            weaponData[i] = new int[] {0, 0, 0};
        weaponData[0] = new int[] {2, 0, 2};
        weaponData[2] = new int[] {2, 0, 2};
        weaponData[7] = new int[] {-1, 0, 5};
        weaponData[9] = new int[] {1, 1, 3};
        weaponData[14] = new int[] {-1, 0, 5};
        weaponData[15] = new int[] {3, 0, 4};
        // The Banana Bomb starts with one shot and becomes usable only after two full rounds.
        weaponData[17] = new int[] {1, 2, 2};
        weaponData[18] = new int[] {1, 3, 1};
        weaponData[21] = new int[] {2, 0, 3};
        weaponData[26] = new int[] {-1, 0, 4};
        weaponData[28] = new int[] {1, 2, 1};
        weaponData[39] = new int[] {1, 1, 3};
        weaponData[40] = new int[] {2, 0, 4};
        weaponData[43] = new int[] {2, 0, 3};
        weaponData[45] = new int[] {1, 0, 0};
    }

    public GameData(GameApp host) {
        this.host = host;
        Vector lines = new Vector();
        try {
            // On any read failure the catch below leaves strings with only the lines read before
            // it failed, possibly none.
            InputStream in = getClass().getResourceAsStream("/strings.txt");
            InputStreamReader r = new InputStreamReader(in, "UTF-8");
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = r.read()) != -1) {
                // Lines are split on '\n' alone; the text after the last newline is added at the
                // end, so a file ending in a newline gives a final empty string.
                if (c == '\n') {
                    lines.addElement(sb.toString());
                    sb.setLength(0);
                } else {
                    sb.append((char) c);
                }
            }
            lines.addElement(sb.toString());
            r.close();
        } catch (Exception e) {
            System.out.println("can't read strings: " + e);
        }
        strings = new String[lines.size()];
        lines.copyInto(strings);
        textFont = new SmallFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        labelFont = new SmallFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        thinkingImage = blank(96, 25);
        cameraIcon = blank(16, 16);
        weaponMenuImage = blank(110, 110);
        crosshair = blank(8, 8);
        targetSprite = new SpriteSheet(blank(16, 16), 16, 16);
        shadeTile = new SpriteSheet(blank(14, 14), 14, 14);
        // Type 0, the worm, is 12x14, type 5 is 32x32, type 22 is 32x12 and every other type is
        // 8x8; GameObject takes its foot offsets from these sizes.
        for (int i = 0; i < objectTypes.length; i++) {
            int w = 8;
            int h = 8;
            if (i == 0) {
                w = 12;
                h = 14;
            } else if (i == 5) {
                w = 32;
                h = 32;
            } else if (i == 22) {
                w = 32;
                h = 12;
            }
            objectTypes[i] = new SpriteSheet(blank(w, h), w, h);
        }
    }

    /** Missing art: a transparent image of the art's size. */
    private static Image blank(int w, int h) {
        return Image.createRGBImage(new int[w * h], w, h, true);
    }

    /** A random number from lo to hi, both included. */
    public int random(int lo, int hi) {
        // Both ends are included: random(150, 250) can return any of 101 values.
        return lo + rand.nextInt(hi - lo + 1);
    }

    /** Centred text is centred across the screen, whatever x is. */
    public void drawText(Graphics g, int x, int y, String s, int color, boolean centred) {
        g.setColor(color);
        if (centred)
            x = (GameApp.width - textFont.stringWidth(s)) / 2;
        textFont.drawString(g, s, x, y);
    }

    public static int weaponIndex(int slot) {
        // Weapon slots and weapon numbers are the same, so any slot maps to itself.
        return slot;
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /** From `from` at start to `to` after duration ms, held there afterwards. */
    public static int interpolate(long now, long start, int duration, int from, int to) {
        // With duration 500, from 0 and to 100, 250 ms after start gives 50; from 500 ms on the
        // result stays at 100.
        long t = Math.min(now - start, duration);
        return from + (int) ((to - from) * t / duration);
    }

    /** The colour value/max of the way from one RGB triple to another. */
    public static int[] blendColor(int from[], int to[], int max, int value) {
        int c[] = new int[3];
        // Each channel is scaled on its own: from {0,0,0} to {255,255,255} with max 4 and value 1
        // gives 63 per channel.
        for (int i = 0; i < 3; i++)
            c[i] = from[i] + (to[i] - from[i]) * value / max;
        return c;
    }

    public void loadRecords() throws Exception {
        // Passing true creates an empty store on first run, so the defaults stay in place until
        // saveRecords writes record 1.
        RecordStore rs = RecordStore.openRecordStore("wormbattle", true);
        try {
            if (rs.getNumRecords() > 0) {
                // Record 1 holds an int followed by a boolean, the same order saveRecords writes
                // them.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                unlockedMissions = in.readInt();
                extrasUnlocked = in.readBoolean();
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    public void saveRecords() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(unlockedMissions);
        out.writeBoolean(extrasUnlocked);
        byte data[] = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore("wormbattle", true);
        try {
            // The first addRecord on an empty store creates record 1, the id loadRecords reads;
            // later saves overwrite it.
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    protected void paint(Graphics g) {
        if (host.loading) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            drawRect(g, GameApp.width / 2 - 51, GameApp.height / 2 - 5, 101, 9);
            // The fill grows up to 98 px inside the 101 px outline as Terrain.loadProgress goes
            // from 0 to 89, and stays full beyond that; at progress 45 it is 45 * 98 / 89 = 49 px
            // wide.
            g.fillRect(GameApp.width / 2 - 49, GameApp.height / 2 - 3, Math.min(Terrain.loadProgress, 89) * 98 / 89, 6);
        } else {
            host.battle.paint(g);
        }
    }

    protected void keyPressed(int key) {
        // Keys pressed while a match is loading are dropped.
        if (!host.loading)
            host.battle.handleKey(key, getGameAction(key));
    }

    protected void keyReleased(int key) {
        // Any key release clears all held keys, not only the one that was released.
        if (!host.loading)
            host.battle.resetKeys();
    }

    protected void hideNotify() {
        // Hiding the canvas pauses the match and stops its sounds through GameApp.pauseGame.
        host.pauseGame();
    }
}
