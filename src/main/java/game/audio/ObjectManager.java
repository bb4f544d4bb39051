package game.audio;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps, moves and draws the match's objects. Each update splits the frame's time step into
 * substeps of at most 0.1 s and applies gravity, wind and the homing pull exactly as
 * WormBattle.simulateProjectile does, so the computer's predictions match the real flights.
 */
public final class ObjectManager {

    public static Vec2 gravity = new Vec2(0, MathUtil.toFixed(250));
    public static Vec2 wind = new Vec2();
    public static Vec2 thrust = new Vec2();

    Vector objects = new Vector();
    /** The time step of the running update, for the objects' clocks. */
    public int dt;

    public ObjectManager(GameApp host, GameData screen) {
    }

    public void add(GameObject o) {
        objects.addElement(o);
    }

    public GameObject last() {
        return (GameObject) objects.lastElement();
    }

    public void update(int dt) {
        this.dt = dt;
        int steps = MathUtil.toInt(MathUtil.div(dt, MathUtil.parse("0.1"))) + 1;
        int step = MathUtil.div(dt, MathUtil.toFixed(steps));
        // Objects added during the update (fragments, bombs) start moving on the next frame.
        int n = objects.size();
        for (int s = 0; s < steps; s++) {
            for (int i = 0; i < n; i++) {
                GameObject o = (GameObject) objects.elementAt(i);
                if ((o.flags & 8) == 8)
                    continue;
                o.body.resetForces();
                if ((o.flags & 0x40) != 0x40)
                    o.body.addForce(gravity);
                if ((o.flags & 0x20) != 0x20)
                    o.body.addForce(wind);
                if ((o.flags & 0x40000) == 0x40000) {
                    Vec2 pull = new Vec2();
                    pull.x = MathUtil.sub(MathUtil.toFixed(WormBattle.targetX), o.body.position.x) << 2;
                    pull.y = MathUtil.sub(MathUtil.toFixed(WormBattle.targetY), o.body.position.y) << 2;
                    o.body.addForce(pull);
                }
                o.step(this, step);
            }
        }
        for (int i = 0; i < n; i++)
            ((GameObject) objects.elementAt(i)).update(this);
    }

    public void removeDead() {
        for (int i = objects.size() - 1; i >= 0; i--)
            if ((((GameObject) objects.elementAt(i)).flags & 8) == 8)
                objects.removeElementAt(i);
    }

    public void paint(Graphics g, int scrollX, int scrollY) {
        for (int i = 0; i < objects.size(); i++) {
            GameObject o = (GameObject) objects.elementAt(i);
            o.screenX = MathUtil.toInt(o.body.position.x) - o.offsetX - scrollX;
            o.screenY = MathUtil.toInt(o.body.position.y) - o.offsetY - scrollY;
            o.paint(g, GameApp.width, GameApp.height);
        }
    }

    /** True when no object stands within 24 px of the point. */
    public boolean isFree(int x, int y, int type) {
        Vec2 p = new Vec2(MathUtil.toFixed(x), MathUtil.toFixed(y));
        for (int i = 0; i < objects.size(); i++)
            if (Vec2.distance(p, ((GameObject) objects.elementAt(i)).body.position) < MathUtil.toFixed(24))
                return false;
        return true;
    }

    /** True when nothing moves, no fuse burns and no explosion is under way. */
    public boolean isSettled() {
        for (int i = 0; i < objects.size(); i++)
            if (!((GameObject) objects.elementAt(i)).isAtRest())
                return false;
        return true;
    }
}
