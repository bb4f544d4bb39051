/*
 * Drives a worm's own moves through key presses on a flat match: walking, jumping, the back-flip
 * and the leap, the jet pack, and the teleport and girder cursors, then land carving and rising
 * water. Each test places a worm, presses or holds keys for counted 40 ms frames, and checks
 * position, animation state and battle state.
 */
package game.audio;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issues 4 and 5: the worm's own moves, the jet pack, teleport and girders. */
public class MovesTest {

    private static int x(GameObject o) {
        return MathUtil.toInt(o.body.position.x);
    }

    private static int y(GameObject o) {
        return MathUtil.toInt(o.body.position.y);
    }

    @Test
    public void wormsWalkJumpFlipAndLeap() throws Exception {
        Phone.flatMatch();
        GameObject worm = Phone.place(Phone.worm(), 300, 400);
        // Held for 25 frames, the walk moves the worm about 30 px to the right, and bit 1 is clear
        // after walking right.
        Phone.hold(54, 5, 25);
        assertEquals(330, x(worm), 3);
        assertEquals(0, worm.flags & 1);
        // '*' jumps straight up; a second '*' in the air is the back-flip, away from the facing.
        Phone.tap(42, 0);
        Phone.run(-1, 3);
        assertTrue(y(worm) < 399);
        Phone.tap(42, 0);
        assertEquals(14, worm.animState);
        assertTrue(worm.body.velocity.x < 0);
        Phone.run(-1, 60);
        assertEquals(0, worm.animState);
        assertEquals(2, worm.flags & 2);
        assertTrue(x(worm) < 330);
        // '#' once leaps forward after a short wait, on the timer.
        int before = x(worm);
        Phone.tap(35, 0);
        // The leap waits on the wall clock, not on frames, so real time must pass before the
        // frames run.
        Thread.sleep(400);
        Phone.run(-1, 60);
        assertTrue(x(worm) > before + 20);
    }

    @Test
    public void theJetPackFliesOnItsFuelUntilFire() throws Exception {
        Phone.flatMatch();
        GameObject worm = Phone.place(Phone.worm(), 300, 400);
        Phone.choose(0);
        Phone.tap(53, 8);
        Phone.run(-1, 2);
        assertEquals(16, worm.animState);
        // A flight starts with about 200 fuel, and 40 frames of climbing burn more than 30 of it
        // and lift the worm above y 380.
        assertEquals(200, worm.fuel, 2);
        Phone.hold(50, 1, 40);
        assertTrue(y(worm) < 380);
        assertTrue(worm.fuel < 170);
        Phone.tap(53, 8);
        // Firing again ends the flight with state 6, the fall; 80 frames later the worm stands at
        // 399, one above the ground as place puts it.
        assertEquals(6, worm.animState);
        Phone.run(-1, 80);
        assertEquals(0, worm.animState);
        assertEquals(399, y(worm));
        // One flight a turn: the jet pack is refused now.
        Phone.choose(0);
        assertEquals(3, Phone.app.battle.state);
    }

    @Test
    public void teleportIsRefusedIntoLandAndWorksIntoTheAir() throws Exception {
        WormBattle battle = Phone.flatMatch();
        GameObject worm = Phone.place(Phone.worm(), 300, 400);
        Phone.choose(2);
        // State 14 is aiming a cursor, and a confirm into the land leaves the battle in it.
        assertEquals(14, battle.state);
        Phone.hold(56, 6, 10);
        Phone.tap(53, 0);
        assertEquals(14, battle.state);
        Phone.hold(50, 1, 30);
        Phone.hold(54, 5, 20);
        Phone.tap(53, 0);
        assertEquals(11, worm.animState);
        Phone.run(-1, 20);
        // The cursor moves 4 px a frame, so 20 frames to the right from x 300 put the worm near x
        // 380.
        assertEquals(380, x(worm), 6);
        assertTrue(y(worm) < 360);
        Phone.run(-1, 80);
        assertEquals(399, y(worm));
    }

    @Test
    public void girdersGoNearbyIntoTheAirAndCarryWorms() throws Exception {
        WormBattle battle = Phone.flatMatch();
        GameObject worm = Phone.place(Phone.worm(), 300, 400);
        Phone.choose(43);
        assertEquals(5, WormBattle.activeObject.type);
        // Turned by '#' and confirmed before the next frame: the diagonal into the land is the
        // shape checked, not the flat one still shown.
        GameObject cursor = WormBattle.activeObject;
        // The cursor's place is saved, and it is put back after the check made at x 300, y 390,
        // just above the ground.
        int cx = cursor.body.position.x;
        int cy = cursor.body.position.y;
        cursor.body.position.x = MathUtil.toFixed(300);
        cursor.body.position.y = MathUtil.toFixed(390);
        Phone.press(35, 0);
        Phone.press(53, 0);
        assertEquals(14, battle.state);
        Phone.tap(42, 0);
        cursor.body.position.x = cx;
        cursor.body.position.y = cy;
        // Into land: refused.
        Phone.hold(56, 6, 10);
        Phone.tap(53, 0);
        assertEquals(14, battle.state);
        // Too far: refused.
        Phone.hold(50, 1, 80);
        Phone.tap(53, 0);
        assertEquals(14, battle.state);
        // Near, in the air, turned upright by '#' twice: placed.
        Phone.hold(56, 6, 40);
        Phone.tap(35, 0);
        Phone.tap(35, 0);
        assertEquals(2, WormBattle.activeObject.variant);
        int gx = x(WormBattle.activeObject);
        int gy = y(WormBattle.activeObject);
        // Placing the girder moves the battle to state 8; the upright girder is solid at its
        // centre but not 10 px to the side.
        Phone.tap(53, 0);
        assertEquals(8, battle.state);
        assertTrue(Terrain.isSolid(gx, gy));
        assertFalse(Terrain.isSolid(gx - 10, gy));
        // A worm dropped above it stands on it.
        Phone.place(Phone.enemy(0), gx, gy - 30);
        Phone.run(-1, 40);
        assertEquals(1, GameData.teams[0].ammo[43]);
        // The girder used one of the team's two rounds, and the dropped worm stands 17 px above
        // the girder's position.
        assertEquals(gy - 17, y(Phone.enemy(0)), 2);
    }

    @Test
    public void explosionsCutRoundHolesAndSuddenDeathWaterRises() throws Exception {
        WormBattle battle = Phone.flatMatch();
        // With radius 20 around 400,400, the points 400,415 (15 away) and 386,410 (about 17 away)
        // are cleared, while 400,425 (25 away) and 424,402 (24 away) stay solid.
        Terrain.carve(400, 400, 20);
        assertFalse(Terrain.isSolid(400, 415));
        assertFalse(Terrain.isSolid(386, 410));
        assertTrue(Terrain.isSolid(400, 425));
        assertTrue(Terrain.isSolid(424, 402));
        int water = Terrain.waterLine;
        GameObject worm = Phone.place(Phone.enemy(0), 400, water + 3);
        worm.flags |= 2;
        assertFalse(battle.objectManager.isSettled() && worm.health == 0);
        // The water rises 8 px over these calls, and only the ninth reports the landscape settled.
        for (int i = 0; i < 8; i++)
            assertFalse(Phone.screen().landscape.isSettled());
        assertTrue(Phone.screen().landscape.isSettled());
        assertEquals(water - 8, Terrain.waterLine);
        Phone.run(-1, 2);
        // Two frames later the submerged worm carries bit 0x800, the bit StartTest sets to take
        // worms out of play.
        assertEquals(0x800, worm.flags & 0x800);
    }
}
