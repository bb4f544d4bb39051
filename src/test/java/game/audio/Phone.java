package game.audio;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the emulated phone once, headless, with GameApp and a JAD of three teams (two of them
 * on one side, 15 s turns), stops its frame loop and lets a test run the frames itself.
 */
final class Phone {

    static GameApp app;
    /** The team types the JAD gave. */
    static int jadTeams[];

    static synchronized GameApp start() throws Exception {
        if (app == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "src/test/three-teams.jad", "game.audio.GameApp"});
            long end = System.currentTimeMillis() + 20000;
            while (!(MIDletBridge.getCurrentMIDlet() instanceof GameApp) && System.currentTimeMillis() < end)
                Thread.sleep(20);
            app = (GameApp) MIDletBridge.getCurrentMIDlet();
            app.running = false;
            Thread.sleep(200);
            jadTeams = (int[]) GameData.teamTypes.clone();
            for (int i = 0; i < 100 && app.loading; i++)
                run(-1, 1);
        }
        return app;
    }

    /** A new match with the given team types (9 = empty), loaded and waiting for its first turn. */
    static WormBattle newMatch(int t0, int t1, int t2) throws Exception {
        start();
        GameData.teamTypes = new int[] {t0, t1, t2, 9};
        app.battle.stop();
        GameApp.paused = false;
        // As at the MIDlet's start: a new battle, whose first turn is team 0's.
        app.battle = new WormBattle(app, screen());
        app.loading = true;
        run(-1, 40);
        return app.battle;
    }

    /** Frames of 40 ms, waits cut short, until the match reaches the state (or n frames). */
    static boolean run(int state, int n) {
        for (int i = 0; i < n; i++) {
            app.frameTime = 40;
            WormBattle.waiting = false;
            app.frame();
            if (app.battle.state == state)
                return true;
        }
        return false;
    }

    static GameData screen() {
        return (GameData) Display.getDisplay(app).getCurrent();
    }

    /**
     * Runs frames 10 ms apart, since the damage display and the computer's thinking keep to the
     * clock, until the next turn starts (a player's or the computer's), or until the given state.
     */
    static boolean nextTurn(int n) throws InterruptedException {
        return waitFor(-1, n);
    }

    static boolean waitFor(int state, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            run(-1, 1);
            Thread.sleep(10);
            int now = app.battle.state;
            if (now == state || state == -1 && (now == 16 || now == 17))
                return true;
        }
        System.out.println("still in state " + app.battle.state);
        return false;
    }

    static void press(int key, int action) {
        app.battle.handleKey(key, action);
    }

    static Team team() {
        return GameData.teams[WormBattle.currentTeam];
    }

    static GameObject worm() {
        return team().currentWorm;
    }

    /** The objects of the running match of the given type. */
    static int count(int type) {
        int n = 0;
        for (int i = 0; i < app.battle.objectManager.objects.size(); i++)
            if (((GameObject) app.battle.objectManager.objects.elementAt(i)).type == type)
                n++;
        return n;
    }

    /** Makes the land flat, solid from groundY down, and removes every object but the worms. */
    static void flat(int groundY) {
        for (int y = 0; y < 256; y++)
            for (int w = 0; w < 12; w++)
                Terrain.solid[y][w] = y * 2 >= groundY ? -1 : 0;
        for (int i = 0; i < app.battle.objectManager.objects.size(); i++) {
            GameObject o = (GameObject) app.battle.objectManager.objects.elementAt(i);
            if (o.type != 0)
                o.flags |= 8;
        }
        app.battle.objectManager.removeDead();
    }

    /** Puts a worm on the ground at x (after flat). */
    static GameObject place(GameObject worm, int x, int groundY) {
        worm.body.position.x = MathUtil.toFixed(x);
        worm.body.position.y = MathUtil.toFixed(groundY - 1);
        worm.body.velocity.x = 0;
        worm.body.velocity.y = 0;
        return worm;
    }

    /** Lines the worms of every team up on the ground from x 40, 30 px apart. */
    static void lineUp(int groundY) {
        int x = 40;
        for (int t = 0; t < GameData.numTeams; t++)
            for (int i = 0; i < GameData.teams[t].worms.size(); i++, x += 30)
                place((GameObject) GameData.teams[t].worms.elementAt(i), x, groundY);
    }

    /** Presses and lets go of a key, one frame apart. */
    static void tap(int key, int action) {
        press(key, action);
        run(-1, 1);
        app.battle.resetKeys();
    }

    /** Chooses a weapon in the menu by moving right from the team's weapon. */
    static void choose(int slot) {
        tap(-6, 0);
        for (int k = (slot - team().weapon + 49) % 49; k > 0; k--)
            tap(54, 5);
        tap(53, 0);
    }

    /** Holds a key for the given frames, then lets go. */
    static void hold(int key, int action, int frames) {
        press(key, action);
        run(-1, frames);
        app.battle.resetKeys();
    }

    static void fire(int frames) {
        hold(53, 8, frames);
    }

    /** Chooses a weapon and fires it after charging for the given frames: what flies. */
    static GameObject shoot(int slot, int frames) {
        choose(slot);
        fire(frames);
        run(-1, 2);
        return WormBattle.activeObject;
    }

    /** A match on flat land at y 400, worms lined up, the first human turn started. */
    static WormBattle flatMatch() throws Exception {
        WormBattle battle = newMatch(0, 1, 9);
        flat(400);
        lineUp(400);
        run(16, 100);
        tap(52, 0);
        return battle;
    }

    static GameObject enemy(int i) {
        return (GameObject) GameData.teams[1].worms.elementAt(i);
    }
}
