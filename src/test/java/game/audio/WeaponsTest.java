/*
 * Fires each weapon family through the player's keys on a flat match and follows it through
 * counted 40 ms frames: shells, grenades, cluster bombs, dynamite and mines, the homing missile,
 * the air strike, the punch and the shotgun. Asserts read the object type, bit 8 for a removed
 * object, pending damage (negative for harm) and health once the turn applies it.
 */
package game.audio;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issues 5 and 13: each weapon family fired through the player's keys, damage by distance. */
public class WeaponsTest {

    @Test
    public void aBazookaShellBlowsUpOnLandAndHurtsTheWormThere() throws Exception {
        WormBattle battle = Phone.flatMatch();
        GameObject enemy = Phone.place(Phone.enemy(0), 240, 400);
        // Bit 1 is cleared as after walking right, so the shot goes toward the enemy 40 px away.
        Phone.place(Phone.worm(), 200, 400).flags &= ~1;

        WormBattle.aimAngle = -30;
        Phone.fire(10);
        assertTrue(Phone.run(7, 1));
        assertTrue(Phone.nextTurn(1000));
        assertTrue(enemy.health < 100);
        int left = 0;
        for (int i = 0; i < 4; i++)
            left += Phone.enemy(i).health;
        // sideHealth[1][0] holds team 1's total health, the sum over its four worms.
        assertEquals(left, battle.sideHealth[1][0]);
        assertFalse(Terrain.isSolid(236, 402));
    }

    @Test
    public void aGrenadeWaitsForItsFuse() throws Exception {
        Phone.flatMatch();
        Phone.choose(14);
        assertEquals(14, Phone.team().weapon);
        Phone.tap(51, 0);
        Phone.tap(51, 0);
        Phone.tap(51, 0);
        Phone.fire(5);
        Phone.run(-1, 2);
        GameObject grenade = WormBattle.activeObject;
        assertEquals(14, grenade.type);
        // The three taps of key 51 leave a fuse of about 1000 ms: 20 frames of 40 ms (800 ms)
        // leave the grenade in place, and 10 more (1200 ms in all) set bit 8.
        assertEquals(1000, grenade.fuse, 80);
        Phone.run(-1, 20);
        assertEquals(0, grenade.flags & 8);
        Phone.run(-1, 10);
        assertEquals(8, grenade.flags & 8);
    }

    @Test
    public void aClusterBombSplitsIntoFiveFragments() throws Exception {
        Phone.flatMatch();
        GameObject bomb = Phone.shoot(15, 5);
        assertEquals(16, bomb.type);
        Phone.run(-1, 76);
        assertEquals(8, bomb.flags & 8);
        assertEquals(5, Phone.count(17));
    }

    @Test
    public void laidDynamiteAndMinesGoOff() throws Exception {
        WormBattle battle = Phone.flatMatch();
        GameData.turnCount = 2 * GameData.numTeams;
        Phone.place(Phone.worm(), 300, 400).flags &= ~1;
        GameObject enemy = Phone.place(Phone.enemy(0), 310, 400);
        GameObject dynamite = Phone.shoot(39, 1);
        assertEquals(19, dynamite.type);
        // The dynamite is still there after 100 frames (4 s) and gone after 140 (5.6 s).
        Phone.run(-1, 100);
        assertEquals(0, dynamite.flags & 8);
        Phone.run(-1, 40);
        assertEquals(8, dynamite.flags & 8);
        assertTrue(enemy.pendingDamage < 0 || enemy.health < 100);
        // A mine lights once armed and a worm comes near.
        GameObject mine = new GameObject(Phone.app, Phone.screen(), 12, 600, 399, 0, (byte) 0);
        battle.objectManager.add(mine);
        Phone.run(-1, 80);
        // Eighty frames arm the mine without lighting it; a worm 5 px away lights it, and it goes
        // off within 30 frames.
        assertEquals(0, mine.fuse);
        Phone.place(Phone.enemy(1), 605, 400);
        Phone.run(-1, 2);
        assertTrue(mine.fuse > 0);
        Phone.run(-1, 30);
        assertEquals(8, mine.flags & 8);
    }

    @Test
    public void homingMissileAndAirStrikeGoForTheChosenTarget() throws Exception {
        WormBattle battle = Phone.flatMatch();
        // The air strike is among the locked extras; a test unlocks it.
        GameData.extrasUnlocked = true;
        GameData.turnCount = 2 * GameData.numTeams;
        Phone.choose(9);
        assertEquals(14, battle.state);
        assertEquals(10, WormBattle.activeObject.type);
        Phone.hold(54, 5, 20);
        Phone.tap(53, 0);
        assertTrue(WormBattle.targetSet);
        // targetX is the worm's pixel x plus 80, from 20 frames of cursor movement at 4 px each.
        assertEquals(Phone.worm().body.position.x / 65536 + 80, WormBattle.targetX);
        Phone.fire(20);
        Phone.run(-1, 2);
        assertEquals(20, WormBattle.activeObject.type);
        assertEquals(0x40000, WormBattle.activeObject.flags & 0x40000);
        assertTrue(Phone.nextTurn(1000));
        // The missile's turn ends, then the computer's turn runs until the next player turn.
        assertTrue(Phone.waitFor(16, 1500));
        GameData.turnCount = 4 * GameData.numTeams;
        Phone.tap(52, 0);
        Phone.choose(28);
        // '#' turns the strike, so the plane flies left with velocity x below zero.
        Phone.tap(35, 0);
        Phone.tap(53, 0);
        GameObject plane = WormBattle.activeObject;
        assertEquals(22, plane.type);
        assertTrue(plane.body.velocity.x < 0);
        int bombs = 0;
        // Keeps the largest number of type-13 bombs present at once over 150 frames.
        for (int i = 0; i < 150; i++) {
            Phone.run(-1, 1);
            bombs = Math.max(bombs, Phone.count(13));
        }
        // Locked again before the asserts, so a failed assert leaves no extras unlocked for later
        // tests.
        GameData.extrasUnlocked = false;
        assertEquals(5, bombs);
        assertEquals(8, plane.flags & 8);
    }

    @Test
    public void aDragonPunchHurtsAndThrowsTheWormInFront() throws Exception {
        Phone.flatMatch();
        GameObject puncher = Phone.place(Phone.worm(), 300, 400);
        puncher.flags &= ~1;
        GameObject enemy = Phone.place(Phone.enemy(0), 315, 400);
        Phone.run(-1, 2);
        Phone.choose(21);
        Phone.fire(1);
        Phone.run(-1, 3);
        // The punch books 30 damage at once and lifts the puncher; the next turn applies it,
        // taking the enemy from 100 to 70.
        assertEquals(-30, enemy.pendingDamage);
        assertTrue(MathUtil.toInt(puncher.body.position.y) < 390);
        Phone.run(-1, 40);
        assertTrue(MathUtil.toInt(enemy.body.position.x) > 330);
        assertEquals(0, puncher.animState);
        assertTrue(Phone.nextTurn(1000));
        assertEquals(70, enemy.health);
    }

    @Test
    public void shotgunPelletsFiredUpwardLeaveTheMapAndTheTurnGoesOn() throws Exception {
        Phone.flatMatch();
        WormBattle.aimAngle = 90;
        // Aimed straight up at 90, the pellet flies off the top of the map, and bits 0x80 and 8
        // mark it gone.
        GameObject pellet = Phone.shoot(26, 30);
        assertEquals(1, pellet.type);
        assertTrue(Phone.run(9, 200));
        assertEquals(0x88, pellet.flags & 0x88);
        WormBattle.aimAngle = 90;
        // Firing again, still upward, lets the turn pass on.
        Phone.fire(30);
        assertTrue(Phone.nextTurn(1000));
    }

    @Test
    public void damageFallsWithDistance() throws Exception {
        WormBattle battle = Phone.flatMatch();
        GameObject near = Phone.place(Phone.enemy(0), 505, 400);
        GameObject far = Phone.place(Phone.enemy(1), 520, 400);
        GameObject out = Phone.place(Phone.enemy(2), 560, 400);
        // A shell dropped at 100 px/s from 5 px above the ground at x 500 bursts at once; the worm
        // 5 px away takes more damage than the one 20 px away and is thrown upward, while the one
        // 60 px away takes none.
        GameObject shell = new GameObject(Phone.app, Phone.screen(), 13, 500, 395, 0, (byte) 0);
        shell.body.velocity.y = MathUtil.toFixed(100);
        battle.objectManager.add(shell);
        Phone.run(-1, 3);
        assertTrue(near.pendingDamage < far.pendingDamage);
        assertTrue(far.pendingDamage < 0);
        assertEquals(0, out.pendingDamage);
        assertTrue(near.body.velocity.y < 0);
    }
}
