package game.audio;

/** A 2D vector in 16.16 fixed point. */
public final class Vec2 {

    public int x;
    public int y;

    public Vec2() {
    }

    public Vec2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static int distance(Vec2 a, Vec2 b) {
        double dx = (a.x - b.x) / 65536.0;
        double dy = (a.y - b.y) / 65536.0;
        return (int) (Math.sqrt(dx * dx + dy * dy) * 65536.0);
    }

    /**
     * Direction from this point to v in degrees 0..359 (fixed), 0 to the right and 90 up; screen
     * y grows downward, so up is negative y.
     */
    public int angleTo(Vec2 v) {
        double deg = Math.toDegrees(Math.atan2(-(double) (v.y - y), (double) (v.x - x)));
        if (deg < 0)
            deg += 360;
        return (int) (deg * 65536.0);
    }
}
