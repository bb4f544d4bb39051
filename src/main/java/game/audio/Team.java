package game.audio;

import java.util.Vector;

/**
 * One team of a match: its worms, its weapons' ammo and what the computer player remembers
 * during its turn. Teams of one colour play on one side.
 */
public final class Team {

    /** The player's weapons in each mission (1..6); every one of them is unlimited. */
    private static final byte MISSION_WEAPONS[][] = {
        {7, 0, 14}, {7, 2, 43, 45}, {7, 14, 26}, {7, 18, 39, 17}, {7, 9, 15}, {7, 14, 21}
    };

    public String name;
    public boolean cpu;
    public int side;
    public int ammo[] = new int[49];
    public byte weapon;
    public Vector worms = new Vector();
    public GameObject currentWorm;
    public int wormIndex = -1;
    public int aliveMask;
    public int activeWorms;
    public int totalHealth;
    public boolean played;
    public boolean canPlay;
    public boolean walked;
    public GameObject target;
    public int targetDistance;
    public int aiAngle;
    public int aiPower;
    public int aiFuse;
    public int walkTargetX;
    public int walkDirection;

    /**
     * type 0 is a human team, any other (below 9) the computer; color (0..3) is the side; setting
     * is the number of worms (1..4). The computer's worms start with 100 + 50 * difficulty health.
     */
    public Team(GameApp host, GameData screen, Terrain landscape, int type, int color, int setting) {
        cpu = type != 0;
        side = color;
        name = GameData.strings[90 + GameData.numTeams];
        weapon = GameData.defaultWeapon;
        for (int i = 0; i < 49; i++)
            ammo[i] = GameData.weaponData[GameData.weaponIndex(i)][0];
        if (GameData.missionMode && !cpu) {
            for (int i = 0; i < 49; i++)
                ammo[i] = 0;
            byte list[] = MISSION_WEAPONS[GameData.missionNumber - 1];
            for (int i = 0; i < list.length; i++)
                ammo[list[i]] = -1;
        }
        int health = cpu ? 100 + 50 * GameData.difficulty : 100;
        int count = Math.max(1, Math.min(4, setting));
        for (int i = 0; i < count; i++) {
            for (int tries = 0; tries < 200; tries++) {
                int x = screen.random(20, 748);
                int y = groundBelow(x);
                if (y > 0 && isFree(x, y)) {
                    worms.addElement(new GameObject(host, screen, screen.objectTypes[0], 0, x, y, health, (byte) 0));
                    aliveMask |= 1 << worms.size() - 1;
                    break;
                }
            }
        }
        activeWorms = worms.size();
    }

    /** The first free spot above land going down from the top at x, or -1 when none is dry. */
    private static int groundBelow(int x) {
        for (int y = 24; y < Terrain.waterLine - 4; y++)
            if (Terrain.isSolid(x, y + 1) && !Terrain.isSolid(x, y) && !Terrain.isSolid(x, y - 16))
                return y;
        return -1;
    }

    /**
     * No worm of this team or of the teams made before it within 30 px, and in missions 1 and 2
     * none within 40 px of the mission crate's column (x 704), which has to be reached.
     */
    private boolean isFree(int x, int y) {
        if (GameData.missionMode && GameData.missionNumber < 3 && Math.abs(x - 704) < 40)
            return false;
        Vec2 p = new Vec2(MathUtil.toFixed(x), MathUtil.toFixed(y));
        for (int t = 0; t <= GameData.numTeams; t++) {
            Vector list = t < GameData.numTeams ? GameData.teams[t].worms : worms;
            for (int i = 0; i < list.size(); i++)
                if (Vec2.distance(p, ((GameObject) list.elementAt(i)).body.position) < MathUtil.toFixed(30))
                    return false;
        }
        return true;
    }

    /**
     * A team that has played may play again in the same round only while its side has fewer
     * teams in play than another side, so smaller sides keep pace.
     */
    public boolean computeCanPlay() {
        if (activeWorms <= 0)
            return false;
        int perSide[] = new int[4];
        for (int i = 0; i < GameData.numTeams; i++)
            if (GameData.teams[i].activeWorms > 0)
                perSide[GameData.teams[i].side]++;
        for (int s = 0; s < 4; s++)
            if (perSide[s] > perSide[side])
                return true;
        return false;
    }

    public void useWeapon() {
        if (ammo[weapon] > 0)
            ammo[weapon]--;
    }

    public void removeWorm(int i) {
        aliveMask &= ~(1 << i);
    }

    /** The next worm still in play after the current one takes the turn. */
    public void nextWorm() {
        for (int k = 1; k <= worms.size(); k++) {
            int i = (wormIndex + k) % worms.size();
            if ((aliveMask & 1 << i) != 0) {
                wormIndex = i;
                currentWorm = (GameObject) worms.elementAt(i);
                return;
            }
        }
    }

    /** Called for every team when a turn has been handed on: the health total is counted anew. */
    public void endTurn() {
        totalHealth = 0;
        for (int i = 0; i < worms.size(); i++)
            if ((aliveMask & 1 << i) != 0)
                totalHealth += ((GameObject) worms.elementAt(i)).health;
    }
}
