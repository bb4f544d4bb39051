/*
 * Holds one match object's state and behaviour, switching on its type. step runs one physics
 * substep through Body after the manager has added forces, and hit reacts when a flying object
 * reaches land; update runs once a frame for clocks, fuses, crates and the air strike, and
 * isAtRest reports whether the object has settled. Flag 8 marks an object as finished: update
 * skips it, wormWithin, collectCrates and explode ignore it, and isAtRest counts it as settled.
 * Damage and healing are gathered in pendingDamage rather than applied to health here. explode
 * ties these together by carving Terrain, hurting and pushing the objects nearby and adding
 * fragments to the manager.
 */
package game.audio;

import javax.microedition.lcdui.Graphics;

/**
 * Every worm, shot, crate, mine, cursor and effect of a match. Type 0 is a worm; the other types
 * are listed in BLAST and in the switches below. The body's position is the object's foot point.
 */
public final class GameObject {

    /** Explosion radius and full damage by type: the damage falls off to 0 at 1.5 radius. */
    private static final int BLAST[][] = {
        {16, 20}, {6, 25}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {16, 40}, {20, 45}, {20, 45}, {40, 90}, {16, 30}, {10, 20}, {20, 50},
        {28, 70}, {20, 45}, {20, 40}, {0, 0}
    };
    /**
     * Shared by all objects, so every new object gets the next id in creation order; nothing here
     * resets it.
     */
    private static int nextId;

    public int type;
    public int id;
    public int index;
    public int teamIndex;
    /**
     * Bits used here: 1 faces left, 2 on the ground, 4 reached land, 8 finished, 0x40 lets a march
     * above row 0 count as leaving the map, 0x80 left the map, 0x800 a worm lost to the map edge
     * or the water, 0x400000 blocked by a wall.
     */
    public int flags;
    public int health;
    /**
     * Negative for harm and positive for healing: explosions and punches subtract from it, while a
     * health crate adds 25.
     */
    public int pendingDamage;
    public int animState;
    public byte variant;
    /**
     * Milliseconds left before the object explodes; 0 or less means no fuse is burning.
     */
    public int fuse;
    public int fuel;
    public int facing;
    public int destX;
    public int destY;
    public int screenX;
    public int screenY;
    public int offsetX;
    public int offsetY;
    public SpriteSheet sprite;
    public Body body = new Body();
    private GameApp host;
    private GameData screen;
    private String label;
    /**
     * Milliseconds since the last setAnim, counted by update.
     */
    private int timer;
    /**
     * Bombs the air strike has dropped so far, at most five.
     */
    private int count;
    /**
     * Whether the current animation's one-time action, the punch, has been done.
     */
    private boolean acted;
    /**
     * Set once a bouncing or sticking object has stopped on land; step then leaves it alone until
     * the ground under it is gone.
     */
    private boolean resting;
    private byte thrusting;

    public GameObject(GameApp host, GameData screen, int type, int x, int y, int health, byte variant) {
        this(host, screen, screen.objectTypes[type], type, x, y, health, variant);
    }

    public GameObject(GameApp host, GameData screen, SpriteSheet sprite, int type, int x, int y, int health, byte variant) {
        this.host = host;
        this.screen = screen;
        this.sprite = sprite;
        this.type = type;
        this.health = health;
        this.variant = variant;
        id = nextId++;
        body.position.x = MathUtil.toFixed(x);
        body.position.y = MathUtil.toFixed(y);
        // The position is the foot point, so the sprite is drawn centred above it; types 5 and 10
        // are centred on it instead.
        offsetX = sprite.width >> 1;
        offsetY = sprite.height;
        // Starting flags by type; the worm and types 1, 5, 9 and 22 start with 0x20, and types 1,
        // 5, 9, 10 and 22 also get 0x40.
        switch (type) {
            case 0:
            case 6:
            case 7:
            case 8:
            case 12:
            case 21:
                flags = 0x20;
                break;

            case 5:
            case 10:
                offsetY = sprite.height >> 1;
                flags = 0x60;
                break;

            case 1:
            case 9:
            case 22:
                flags = 0x60;
                break;

            case 14:
            case 15:
            case 16:
            case 18:
                // Types 14, 15, 16 and 18 burn a 3 s fuse and type 19 a 5 s one; update counts it
                // down.
                fuse = 3000;
                break;

            case 19:
                fuse = 5000;
                break;

            case 20:
                flags = 0x40000;
                break;

            default:
                break;
        }
        if (type == 0)
            refreshLabel();
    }

    public void setAnim(int anim) {
        // Resetting timer and acted lets the new animation's timed step and one-time action start
        // fresh.
        animState = anim;
        timer = 0;
        acted = false;
    }

    /** Sets off at the given speed along the angle in degrees, both fixed point. */
    public void launch(int power, int angle) {
        // Degrees become radians as angle / 360 * 2 * pi: 90 degrees is 5898240, / 360 is 16384, *
        // 2 is 32768 (0.5), and multiplied by pi gives pi/2.
        int rad = MathUtil.mul(angle / 360 * 2, GameData.fixedPi);
        body.velocity.x = MathUtil.mul(power, MathUtil.cos(rad));
        // Negated because screen y grows downward, so a positive angle sends the object up.
        body.velocity.y = MathUtil.mul(power, -MathUtil.sin(rad));
        resting = false;
    }

    public void setThrusting(byte on) {
        thrusting = on;
    }

    public void refreshLabel() {
        label = String.valueOf(health);
    }

    /** One physics substep of dt seconds, with the forces already added by the manager. */
    void step(ObjectManager manager, int dt) {
        switch (type) {
            case 0:
                // While animState is 11 the worm is frozen; update moves it to destX, destY after
                // 500 ms.
                if (animState == 11)
                    return;
                if (animState == 16)
                    body.addForce(ObjectManager.thrust);
                else if ((flags & 2) == 2)
                    body.velocity.x = animState != 1 ? 0 : (flags & 1) == 1 ? -MathUtil.toFixed(30) : MathUtil.toFixed(30);
                body.stepWalker(this, dt);
                // Landing ends animStates 2, 6 and 14, and animState 15 once its punch is done.
                if ((flags & 2) == 2 && (animState == 2 || animState == 6 || animState == 14 || animState == 15 && acted))
                    setAnim(0);
                // A worm that leaves the map or sinks below Terrain.waterLine is finished and also
                // marked with 0x800.
                if ((flags & 0x80) == 0x80 || MathUtil.toInt(body.position.y) > Terrain.waterLine)
                    flags |= 0x800 | 8;
                return;

            case 5:
            case 9:
            case 10:
                return;

            // The plane flies straight at its own speed, with no forces and no collision with
            // land.
            case 22:
                body.position.x += MathUtil.mul(body.velocity.x, dt);
                return;

            default:
                if (resting) {
                    // A resting object wakes up only when the pixel under its foot is no longer
                    // solid, for example after a crater is carved there.
                    if (Terrain.isSolid(MathUtil.toInt(body.position.x), MathUtil.toInt(body.position.y) + 1))
                        return;
                    resting = false;
                }
                body.stepProjectile(this, dt);
                // Leaving the map or dropping below the water line removes a flying object without
                // exploding it.
                if ((flags & 0x80) == 0x80 || MathUtil.toInt(body.position.y) > Terrain.waterLine) {
                    flags |= 8;
                } else if ((flags & 4) == 4) {
                    flags &= ~4;
                    hit(manager);
                }
                return;
        }
    }

    /** What an object does when it reaches land. */
    private void hit(ObjectManager manager) {
        // v refers to the body's velocity itself, so the changes below take effect directly.
        Vec2 v = body.velocity;
        switch (type) {
            case 14:
            case 15:
            case 16:
            case 18: {
                int x = MathUtil.toInt(body.position.x);
                int y = MathUtil.toInt(body.position.y);
                // Each bounce keeps a third of the speed across the surface it hit.
                if (v.y > 0 && Terrain.isSolid(x, y + 1) || v.y < 0 && Terrain.isSolid(x, y - 1)) {
                    v.y = -v.y / 3;
                    v.x = v.x / 3;
                } else {
                    v.x = -v.x / 3;
                }
                // A bouncer falling at 90 px/s hits the floor, leaves at 30 px/s, which is under
                // 40 with ground below, so it stops and rests; a faster bounce plays sound 5
                // instead.
                if (Math.abs(v.y) < MathUtil.toFixed(40) && Terrain.isSolid(x, y + 1)) {
                    v.x = 0;
                    v.y = 0;
                    resting = true;
                } else if (GameData.soundOn) {
                    screen.sound.playSound(5);
                }
                return;
            }

            // These types stick where they land rather than bouncing or exploding.
            case 6:
            case 7:
            case 8:
            case 12:
            case 19:
            case 21:
                v.x = 0;
                v.y = 0;
                resting = true;
                return;

            default:
                explode(manager);
                return;
        }
    }

    /**
     * Once a frame: clocks, fuses, animations, pickups. The cursor, kept outside the manager,
     * passes null and only turns its shape.
     */
    public void update(ObjectManager manager) {
        // With a null manager only animState changes, copied from variant.
        if (manager == null) {
            animState = variant;
            return;
        }
        if ((flags & 8) == 8)
            return;
        // manager.dt is the frame time in seconds; times 1000 gives milliseconds, for example 0.04
        // s becomes 40 ms.
        int ms = MathUtil.toInt(MathUtil.mul(manager.dt, MathUtil.toFixed(1000)));
        timer += ms;
        switch (type) {
            case 0:
                facing = flags & 1;
                // animState 4 explodes the worm after 1 s; 11 places it at destX, destY after 0.5
                // s and then shows 13 for 1 s; 15 punches once.
                if (animState == 4 && timer > 1000) {
                    explode(manager);
                } else if (animState == 11 && timer > 500) {
                    body.position.x = destX;
                    body.position.y = destY;
                    body.velocity.x = 0;
                    body.velocity.y = 0;
                    flags &= ~2;
                    setAnim(13);
                } else if (animState == 13 && timer > 1000) {
                    setAnim(0);
                } else if (animState == 15 && !acted) {
                    acted = true;
                    punch(manager);
                }
                if (health > 0)
                    collectCrates(manager);
                return;

            case 9:
                if (timer > 500)
                    flags |= 8;
                return;

            case 12:
                // A mine arms 3 s after it is laid, then a worm within 14 px lights a 1 s fuse.
                if (timer > 3000 && fuse <= 0 && wormWithin(manager, 14))
                    fuse = 1000;
                // A break rather than a return, so the mine also runs through the shared fuse
                // countdown below.
                break;

            case 22:
                // Five bombs, one every 24 px in the plane's direction, across the 96 px centred
                // on targetX.
                int dir = body.velocity.x < 0 ? -1 : 1;
                // With targetX 300 and the plane flying right, bombs fall near x 252, 276, 300,
                // 324 and 348, each once the plane is within 12 px of that spot.
                if (count < 5 && Math.abs(MathUtil.toInt(body.position.x) - (WormBattle.targetX + dir * (24 * count - 48))) < 12) {
                    // Each bomb is a type 13 object released 8 px below the plane, carrying a
                    // quarter of the plane's horizontal speed.
                    GameObject bomb = new GameObject(host, screen, 13, MathUtil.toInt(body.position.x), MathUtil.toInt(body.position.y) + 8, 0, (byte) 0);
                    bomb.body.velocity.x = body.velocity.x / 4;
                    manager.add(bomb);
                    count++;
                }
                if (MathUtil.toInt(body.position.x) < -250 || MathUtil.toInt(body.position.x) > 1018)
                    flags |= 8;
                return;

            default:
                break;
        }
        // Only these types burn a fuse here; mines and type 21 get theirs from a nearby worm or
        // from a blast.
        if (fuse > 0 && (type == 12 || type == 14 || type == 15 || type == 16 || type == 18 || type == 19 || type == 21)) {
            fuse -= ms;
            if (fuse <= 0)
                explode(manager);
        }
    }

    private boolean wormWithin(ObjectManager manager, int px) {
        for (int i = 0; i < manager.objects.size(); i++) {
            GameObject o = (GameObject) manager.objects.elementAt(i);
            // Only live worms that are not finished count, measured from foot point to foot point.
            if (o.type == 0 && o.health > 0 && (o.flags & 8) == 0 && Vec2.distance(o.body.position, body.position) < MathUtil.toFixed(px))
                return true;
        }
        return false;
    }

    /** A worm that reaches a crate takes it: weapons go to its team, health to itself. */
    private void collectCrates(ObjectManager manager) {
        for (int i = 0; i < manager.objects.size(); i++) {
            GameObject o = (GameObject) manager.objects.elementAt(i);
            // Types 6 to 8 are crates, taken when the worm's foot point is within 16 px of the
            // crate's.
            if (o.type < 6 || o.type > 8 || (o.flags & 8) == 8 || Vec2.distance(o.body.position, body.position) >= MathUtil.toFixed(16))
                continue;
            o.flags |= 8;
            if (o.type == 8) {
                pendingDamage += 25;
            } else {
                Team team = GameData.teams[teamIndex];
                // A crate adds its weapon's starting ammo, or 1 when that is 0 or unlimited; a
                // team that already has unlimited ammo (negative) keeps it. A Cluster Bomb crate
                // adds 3.
                int ammo = GameData.weaponData[GameData.weaponIndex(o.variant)][0];
                if (team.ammo[o.variant] >= 0)
                    team.ammo[o.variant] += ammo > 0 ? ammo : 1;
            }
            if (GameData.soundOn)
                screen.sound.playSound(10);
        }
    }

    /** The dragon punch: a worm close in front takes 30 damage and is thrown; the puncher leaps. */
    private void punch(ObjectManager manager) {
        int dir = (flags & 1) == 1 ? -1 : 1;
        for (int i = 0; i < manager.objects.size(); i++) {
            GameObject o = (GameObject) manager.objects.elementAt(i);
            // Multiplying by the facing direction makes dx positive in front of the puncher, so
            // only worms 0 to 23 px ahead and within 16 px vertically are hit.
            int dx = MathUtil.toInt(o.body.position.x - body.position.x) * dir;
            int dy = MathUtil.toInt(o.body.position.y - body.position.y);
            if (o != this && o.type == 0 && o.health > 0 && dx >= 0 && dx < 24 && Math.abs(dy) < 16) {
                // The target takes 30 damage and is thrown 200 px/s forward and 250 px/s up, off
                // the ground.
                o.pendingDamage -= 30;
                o.body.velocity.x = MathUtil.toFixed(200 * dir);
                o.body.velocity.y = -MathUtil.toFixed(250);
                o.flags &= ~2;
            }
        }
        // The puncher leaps 150 px/s upward and leaves the ground whether or not it hit anything.
        body.velocity.y = -MathUtil.toFixed(150);
        flags &= ~2;
        if (GameData.soundOn)
            screen.sound.playSound(1);
    }

    /**
     * Blows the object up: a hole in the land, damage by distance and a push for each worm in
     * reach, chained mines and barrels, a camera shake and a sound. Cluster and banana bombs split
     * into five fragments.
     */
    private void explode(ObjectManager manager) {
        // Marked finished first, so later updates skip this object and its fuse or timer cannot
        // set it off a second time.
        flags |= 8;
        int radius = BLAST[type][0];
        int damage = BLAST[type][1];
        // A type 17 fragment with variant 1 uses a stronger blast than its BLAST row.
        if (type == 17 && variant == 1) {
            radius = 16;
            damage = 35;
        }
        int x = MathUtil.toInt(body.position.x);
        int y = MathUtil.toInt(body.position.y);
        Terrain.carve(x, y, radius);
        // Damage falls off linearly to 0 at reach: for type 13, radius 20 and damage 45 give reach
        // 30, and an object 10 px away takes 45 * 20 / 30 = 30.
        int reach = radius * 3 / 2;
        for (int i = 0; i < manager.objects.size(); i++) {
            GameObject o = (GameObject) manager.objects.elementAt(i);
            if (o == this || (o.flags & 8) == 8)
                continue;
            int dx = MathUtil.toInt(o.body.position.x) - x;
            // dx and dy only set the push direction, measured from a point 6 px above the object's
            // foot; d uses the real distance between foot points.
            int dy = MathUtil.toInt(o.body.position.y) - 6 - y;
            int d = MathUtil.toInt(Vec2.distance(o.body.position, body.position));
            if (d >= reach)
                continue;
            int amount = damage * (reach - d) / reach;
            if (o.type == 0) {
                if (o.health <= 0)
                    continue;
                o.pendingDamage -= amount;
            } else if ((o.type == 12 || o.type == 21) && o.fuse <= 0) {
                o.fuse = 300;
            }
            // The push uses the Manhattan length: with amount 30, dx 10 and dy 0, the object gains
            // 120 px/s sideways and 60 px/s upward.
            int len = Math.max(1, Math.abs(dx) + Math.abs(dy));
            o.body.velocity.x += MathUtil.toFixed(amount * 4 * dx / len);
            o.body.velocity.y += MathUtil.toFixed(amount * 4 * dy / len - amount * 2);
            o.flags &= ~2;
            o.resting = false;
        }
        // Types 16 and 18 add five type 17 fragments at 50, 70, 90, 110 and 130 degrees with 150
        // to 250 px/s each; type 18's fragments carry variant 1.
        if (type == 16 || type == 18) {
            for (int k = 0; k < 5; k++) {
                GameObject f = new GameObject(host, screen, 17, x, y - 4, 0, (byte) (type == 18 ? 1 : 0));
                f.launch(MathUtil.toFixed(screen.random(150, 250)), MathUtil.toFixed(50 + 20 * k));
                manager.add(f);
            }
        }
        // The blast also shakes the camera for 300.
        WormBattle.startShake(300);
        if (GameData.soundOn)
            screen.sound.stopAndPlay(2);
    }

    /** Whether the object has stopped: nothing moving, no fuse burning, no explosion to come. */
    boolean isAtRest() {
        // A worm is at rest when it is grounded, not walking and not in animState 4, 11 or 15; the
        // plane and type 9 never are, types 5 and 10 always are, and the rest need to be resting
        // with no fuse burning.
        if ((flags & 8) == 8)
            return true;
        switch (type) {
            case 0:
                return (flags & 2) == 2 && body.velocity.x == 0 && animState != 4 && animState != 11 && animState != 15;

            case 5:
            case 10:
                return true;

            case 9:
            case 22:
                return false;

            default:
                return resting && fuse <= 0;
        }
    }

    public void paint(Graphics g, int w, int h) {
        // Off-screen objects are skipped; the extra 16 px at the top keep a worm's label visible
        // while its sprite is just above the screen.
        if (screenX > w || screenY > h || screenX + sprite.width < 0 || screenY + sprite.height < -16)
            return;
        sprite.drawFrame(g, 0, screenX, screenY);
        if (type == 0 && label != null) {
            g.setColor(GameData.sideColors[GameData.teams[teamIndex].side]);
            // The health label is centred on the sprite, 12 px above its top.
            GameData.labelFont.drawString(g, label, screenX + offsetX - (GameData.labelFont.stringWidth(label) >> 1), screenY - 12);
        }
        if (GameData.debugView) {
            g.setColor(0xff00ff);
            g.drawRect(screenX, screenY, sprite.width - 1, sprite.height - 1);
        }
    }
}
