/*
 * Checks fixed-point maths with 65536 as one. Then it checks the physics: a shell flown by a bare
 * ObjectManager to where it lands, water between land on a generated landscape, and a walker
 * meeting a step and a wall drawn straight into Terrain.solid.
 */
package game.audio;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issues 3 and 16: fixed point, a shell's flight, water between land, a walker at a wall. */
public class PhysicsTest {

    @Test
    public void fixedPointTrigonometryAndDivision() {
        // 90 * 65536 / 360 * 2 is 32768, a half, so multiplying by fixedPi gives a quarter turn.
        int halfPi = MathUtil.mul(MathUtil.toFixed(90) / 360 * 2, GameData.fixedPi);
        assertEquals(65536, MathUtil.sin(halfPi), 8);
        assertEquals(0, MathUtil.cos(halfPi), 8);
        // 65536 / 3 rounds down to 21845; -2.5 converts to -3, rounded down rather than toward
        // zero; "0.1" parses to 6553, below 6553.6.
        assertEquals(21845, MathUtil.div(MathUtil.toFixed(1), MathUtil.toFixed(3)));
        assertEquals(-3, MathUtil.toInt(MathUtil.div(MathUtil.toFixed(-5), MathUtil.toFixed(2))));
        assertEquals(6553, MathUtil.parse("0.1"));
        assertEquals("-1.500", MathUtil.format(-98304));
        assertEquals(MathUtil.toFixed(5), Vec2.distance(new Vec2(0, 0), new Vec2(MathUtil.toFixed(3), MathUtil.toFixed(4))));
        // Up is negative y on screen, so a point above-left is at 135 degrees.
        assertEquals(135, MathUtil.toInt(new Vec2().angleTo(new Vec2(-MathUtil.toFixed(10), -MathUtil.toFixed(10)))));
    }

    /** Where a bazooka shell fired from x 100 at 45 degrees comes down on land at y 400. */
    private int landing(int power, int wind) throws Exception {
        Phone.start();
        Phone.flat(400);
        ObjectManager.wind.x = MathUtil.toFixed(wind);
        ObjectManager manager = new ObjectManager(Phone.app, Phone.screen());
        GameObject shell = new GameObject(Phone.app, Phone.screen(), 13, 100, 390, 0, (byte) 0);
        shell.launch(MathUtil.toFixed(power), MathUtil.toFixed(45));
        manager.add(shell);
        // The loop runs at most 500 steps of 0.04 s, or 20 s of flight, and stops when the shell
        // gets bit 8.
        for (int i = 0; i < 500 && (shell.flags & 8) == 0; i++)
            manager.update(MathUtil.parse("0.04"));
        // The wind is reset before the asserts, so a failed assert cannot leave wind behind for
        // later tests.
        ObjectManager.wind.x = 0;
        // Bit 0x80 must stay clear; the shotgun test pairs it with leaving the map, so the shell
        // came down on land.
        assertEquals(0, shell.flags & 0x80);
        assertTrue((shell.flags & 8) == 8);
        return MathUtil.toInt(shell.body.position.x);
    }

    @Test
    public void shellsFlyFarWithPowerAndDriftWithTheWind() throws Exception {
        int far = landing(350, 0);
        int near = landing(100, 0);
        int windy = landing(300, 100);
        int calm = landing(300, 0);
        assertTrue("far " + far, far > 450);
        assertTrue("near " + near, near < 160);
        assertTrue("windy " + windy + " calm " + calm, windy > calm + 60);
        // The explosion cut the land where the shell came down.
        assertFalse(Terrain.isSolid(calm, 402));
    }

    @Test
    public void aPlainLandscapeHasWaterBetweenLandWhereAWormDrowns() throws Exception {
        Phone.newMatch(0, 1, 9);
        Phone.run(16, 100);
        int gap = -1;
        // Scans columns 2 px apart for the first one with no land from 100 px above the water line
        // down to it; any solid cell resets gap to -1, so the loop ends only on a clear column.
        for (int x = 8; x < 760 && gap < 0; x += 2) {
            gap = x;
            for (int y = Terrain.waterLine - 100; y <= Terrain.waterLine; y += 2)
                if (Terrain.isSolid(x, y))
                    gap = -1;
        }
        assertTrue(gap > 0);
        GameObject worm = Phone.place(Phone.enemy(0), gap, Terrain.waterLine - 100);
        int before = GameData.teams[1].activeWorms;
        // The tap starts the turn, and 50 frames let the worm fall the 100 px into the water.
        Phone.tap(52, 0);
        Phone.run(-1, 50);
        assertEquals(0x1800, worm.flags & 0x1800);
        assertEquals(before - 1, GameData.teams[1].activeWorms);
    }

    @Test
    public void aWalkerClimbsSmallStepsAndStopsAtAWall() throws Exception {
        Phone.newMatch(0, 1, 9);
        Phone.flat(400);
        Phone.lineUp(400);
        // A 4 px step at x 320 and a 30 px wall at x 360.
        for (int y = 396; y < 400; y += 2)
            for (int x = 320; x < 768; x += 2)
                Terrain.solid[y >> 1][(x >> 1) / 32] |= 1 << (x >> 1) % 32;
        // Terrain.solid keeps one bit per 2 px cell and 32 cells to an int: y >> 1 picks the row,
        // (x >> 1) / 32 the word and (x >> 1) % 32 the bit, so x 360 is bit 20 of word 5.
        for (int y = 362; y < 400; y += 2)
            for (int x = 360; x < 400; x += 2)
                Terrain.solid[y >> 1][(x >> 1) / 32] |= 1 << (x >> 1) % 32;
        GameObject worm = Phone.place(Phone.worm(), 300, 400);
        worm.flags &= ~1;
        worm.setAnim(1);
        Phone.run(-1, 150);
        // The worm climbed the step, whose top is 396, so it stands at 395, and the wall at x 360
        // stops it at about 359.
        assertEquals(395, MathUtil.toInt(worm.body.position.y));
        assertEquals(359, MathUtil.toInt(worm.body.position.x), 2);
        assertTrue((worm.flags & 0x400000) == 0x400000);
    }
}
