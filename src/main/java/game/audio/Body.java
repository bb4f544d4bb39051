package game.audio;

/**
 * The moving part of a GameObject: position (the object's foot point), velocity in px/s and the
 * forces added for the current step, all 16.16 fixed point. Forces act as accelerations.
 */
public final class Body {

    /** The highest step, in px, that a walker climbs or steps down without a jump or a fall. */
    private static final int MAX_STEP = 6;

    public Vec2 position = new Vec2();
    public Vec2 velocity = new Vec2();
    private Vec2 force = new Vec2();

    public void resetForces() {
        force.x = 0;
        force.y = 0;
    }

    public void addForce(Vec2 f) {
        force.x += f.x;
        force.y += f.y;
    }

    private static boolean outside(int x, int y) {
        return x < 0 || x >= 768 || y >= 512;
    }

    /**
     * Moves a flying object for dt seconds, checking every pixel of the way: reaching land stops
     * it on the last free point with flag 4, leaving the map by the sides or the bottom, or by the
     * top without gravity, sets flag 0x80.
     */
    public void stepProjectile(GameObject o, int dt) {
        velocity.x += MathUtil.mul(force.x, dt);
        velocity.y += MathUtil.mul(force.y, dt);
        if (march(o, position.x + MathUtil.mul(velocity.x, dt), position.y + MathUtil.mul(velocity.y, dt)) >= 0)
            o.flags |= 4;
    }

    /**
     * Moves pixel by pixel toward (nx, ny). Land stops it on the last free point and the land's
     * pixel row is returned; leaving the map by the sides or the bottom, or by the top without
     * gravity (flag 0x40), sets flag 0x80. -1 when no land was met.
     */
    private int march(GameObject o, int nx, int ny) {
        int sx = position.x;
        int sy = position.y;
        int n = Math.max(Math.abs(MathUtil.toInt(nx) - MathUtil.toInt(sx)), Math.abs(MathUtil.toInt(ny) - MathUtil.toInt(sy))) + 1;
        for (int i = 1; i <= n; i++) {
            int cx = sx + (int) ((long) (nx - sx) * i / n);
            int cy = sy + (int) ((long) (ny - sy) * i / n);
            if (outside(MathUtil.toInt(cx), MathUtil.toInt(cy)) || cy < 0 && (o.flags & 0x40) == 0x40) {
                position.x = cx;
                position.y = cy;
                o.flags |= 0x80;
                return -1;
            }
            if (Terrain.isSolid(MathUtil.toInt(cx), MathUtil.toInt(cy)))
                return MathUtil.toInt(cy);
            position.x = cx;
            position.y = cy;
        }
        return -1;
    }

    /**
     * Moves a worm for dt seconds. On the ground it walks with velocity.x, climbing or stepping
     * down up to MAX_STEP px; a higher wall stops it with flag 0x400000. In the air it flies until
     * it lands (flag 2), bumps its head or hits a wall. Leaving the map sets flag 0x80.
     */
    public void stepWalker(GameObject o, int dt) {
        int x = MathUtil.toInt(position.x);
        int y = MathUtil.toInt(position.y);
        velocity.x += MathUtil.mul(force.x, dt);
        velocity.y += MathUtil.mul(force.y, dt);
        if (velocity.y >= 0 && Terrain.isSolid(x, y + 1)) {
            o.flags |= 2;
            velocity.y = 0;
            int nx = position.x + MathUtil.mul(velocity.x, dt);
            int ix = MathUtil.toInt(nx);
            if (ix != x) {
                int ny = y;
                while (Terrain.isSolid(ix, ny) && ny > y - MAX_STEP - 1)
                    ny--;
                if (Terrain.isSolid(ix, ny) || Terrain.isSolid(ix, ny - 8)) {
                    o.flags |= 0x400000;
                    return;
                }
                while (!Terrain.isSolid(ix, ny + 1) && ny < y + MAX_STEP)
                    ny++;
                position.y = MathUtil.toFixed(ny);
            }
            o.flags &= ~0x400000;
            position.x = nx;
            if (outside(ix, MathUtil.toInt(position.y)))
                o.flags |= 0x80;
            return;
        }
        o.flags &= ~(2 | 0x400000);
        int iy = march(o, position.x + MathUtil.mul(velocity.x, dt), position.y + MathUtil.mul(velocity.y, dt));
        if (iy < 0)
            return;
        if (Terrain.isSolid(MathUtil.toInt(position.x), iy)) {
            // Blocked vertically: a landing when falling, a bump when rising.
            if (velocity.y > 0) {
                o.flags |= 2;
                velocity.x = 0;
            }
            velocity.y = 0;
        } else {
            o.flags |= 0x400000;
            velocity.x = 0;
        }
    }
}
