/*
 * Plays missions, crate pickups and sudden death on the emulated phone that Phone starts once and
 * shares across tests, so each test puts back the GameData statics it changes. Each test builds a
 * match, moves worms and objects by hand, runs counted frames and then checks teams, objects and
 * the battle state.
 */
package game.audio;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 8 and jobs 8, 9: missions and records, crates, sudden death. */
public class MissionTest {

    @Test
    public void collectingTheMissionCrateWinsAndUnlocksTheNextMission() throws Exception {
        Phone.start();
        GameData.missionMode = true;
        GameData.missionNumber = 1;
        GameData.unlockedMissions = 1;
        try {
            WormBattle battle = Phone.newMatch(0, 1, 9);
            assertEquals(0, Phone.count(12) + Phone.count(21));
            assertEquals(1, Phone.count(6));
            GameObject crate = battle.objectManager.last();
            assertEquals(48, crate.variant);
            // Flat land, the worms lined up far from the crate, which comes down at x 704.
            Phone.flat(400);
            Phone.lineUp(400);
            // Phone.flat marked every object but the worms with bit 8 and removed it, so the crate
            // is revived and added back.
            crate.flags &= ~8;
            battle.objectManager.add(crate);
            assertTrue(Phone.run(16, 100));
            Phone.tap(52, 0);
            Phone.run(-1, 60);
            assertEquals(704, MathUtil.toInt(crate.body.position.x));
            Phone.worm().body.position.x = crate.body.position.x - MathUtil.toFixed(10);
            Phone.worm().body.position.y = crate.body.position.y - MathUtil.toFixed(2);
            assertTrue(Phone.run(11, 200));
            Phone.run(-1, 1);
            // Crate variant 48 gives one round of weapon 48, and winning mission 1 lifts the
            // unlocked count from 1 to 3.
            assertEquals(1, GameData.teams[0].ammo[48]);
            assertEquals(3, GameData.unlockedMissions);
            // Lowering the count and reloading the records brings 3 back, so the win was saved in
            // the in-memory record store.
            GameData.unlockedMissions = 1;
            Phone.screen().loadRecords();
            assertEquals(3, GameData.unlockedMissions);
            Phone.press(-7, 0);
            assertEquals(15, Phone.app.nextScreen);
            assertTrue(Phone.waitFor(16, 1000));
            assertEquals(2, GameData.missionNumber);
            assertEquals(1, Phone.count(6));
        } finally {
            // These are restored even when an assert fails, since the next test shares these
            // statics.
            GameData.missionMode = false;
            GameData.defaultWeapon = 7;
        }
    }

    @Test
    public void cratesGiveWeaponsOrHealthToTheWormThatReachesThem() throws Exception {
        WormBattle battle = Phone.flatMatch();
        GameObject worm = Phone.place(Phone.worm(), 300, 400);
        worm.flags &= ~1;
        battle.objectManager.add(new GameObject(Phone.app, Phone.screen(), 6, 320, 380, 0, (byte) 17));
        battle.objectManager.add(new GameObject(Phone.app, Phone.screen(), 8, 340, 380, 0, (byte) 0));
        Phone.hold(54, 5, 50);
        assertEquals(2, Phone.team().ammo[17]);
        // A positive pending damage is healing: 25 from the crate of type 8.
        assertEquals(25, worm.pendingDamage);
        assertEquals(0, Phone.count(6) + Phone.count(8));
    }

    @Test
    public void suddenDeathDropsWormsToOneAndRaisesTheWater() throws Exception {
        WormBattle battle = Phone.flatMatch();
        WormBattle.matchTimeLeft = 0;
        WormBattle.setTurnEnded(true);
        Phone.run(-1, 3);
        assertTrue(WormBattle.suddenDeath);
        assertEquals("SUDDEN DEATH", WormBattle.getBanner());
        assertEquals(-99, Phone.enemy(0).pendingDamage);
        int water = Terrain.waterLine;
        // The next turn applies the booked damage, so 100 health less 99 leaves 1, and the water
        // line rises by 8 px.
        assertTrue(Phone.nextTurn(3000));
        assertEquals(1, Phone.enemy(0).health);
        assertEquals(water - 8, Terrain.waterLine);
    }
}
