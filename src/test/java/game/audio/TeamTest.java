/*
 * Checks the turn order over sides and teams, the end of a match, weapon ammo and the computer's
 * turn, each on a match built by Phone.newMatch.
 */
package game.audio;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issues 6 and 15: turn order over sides, the end of a match, ammo, the computer's turn. */
public class TeamTest {

    @Test
    public void sidesTakeTurnsAndEachTeamsWormsRotate() throws Exception {
        // Teams 0 and 2 share colour 0, so they form one side against team 1.
        GameData.teamColors = new int[] {0, 1, 0, 3};
        Phone.newMatch(0, 0, 0);
        Phone.run(16, 100);
        StringBuffer order = new StringBuffer();
        int firstWorm = GameData.teams[0].wormIndex;
        // Eight turns are ended by hand; each tap starts a player's turn, and nextTurn waits for
        // the turn after it.
        for (int turn = 0; turn < 8; turn++) {
            order.append(WormBattle.currentTeam);
            WormBattle.setTurnEnded(true);
            Phone.tap(52, 0);
            assertTrue(Phone.nextTurn(300));
        }
        String s = order.toString();
        for (int i = 1; i < s.length(); i++)
            assertTrue(s, (s.charAt(i) == '1') != (s.charAt(i - 1) == '1'));
        assertTrue(s, s.indexOf('0', 1) > 0 && s.indexOf('2') > 0);
        assertTrue(GameData.teams[0].wormIndex != firstWorm);
        GameData.teamColors = new int[] {0, 1, 2, 3};
    }

    @Test
    public void aComputerTeamThatOpensTheMatchHandsTheTurnOn() throws Exception {
        Phone.newMatch(1, 0, 9);
        Phone.flat(400);
        Phone.lineUp(400);
        // Team 0 is the computer here, so its turn, state 17, comes first, followed by team 1's
        // player turn, state 16.
        assertTrue(Phone.run(17, 100));
        assertEquals(0, WormBattle.currentTeam);
        assertTrue(Phone.waitFor(16, 1500));
        assertEquals(1, WormBattle.currentTeam);
    }

    @Test
    public void theMatchEndsWhenOneSideIsLeft() throws Exception {
        GameData.teamColors = new int[] {0, 1, 0, 3};
        WormBattle battle = Phone.newMatch(0, 0, 0);
        GameData.teamColors = new int[] {0, 1, 2, 3};
        Phone.run(16, 100);
        Phone.tap(52, 0);
        for (int i = 0; i < 4; i++)
            ((GameObject) GameData.teams[1].worms.elementAt(i)).health = 0;
        // With no health left in team 1's worms, its alive mask empties, the match reaches state
        // 11, and the surviving side's worm shows animation state 99.
        assertTrue(Phone.run(11, 300));
        assertEquals(0, GameData.teams[1].aliveMask);
        assertEquals(99, ((GameObject) GameData.teams[2].worms.elementAt(0)).animState);
        assertEquals(0, battle.state == 11 ? 0 : 1);
    }

    @Test
    public void ammoRunsOutAndAnEmptyWeaponIsRefused() throws Exception {
        Phone.flatMatch();
        Team team = Phone.team();
        // An ammo count of -1 is unlimited and stays -1 after use, while girders (43) have two
        // rounds, gone after two uses.
        assertEquals(-1, team.ammo[7]);
        team.weapon = 43;
        team.useWeapon();
        team.useWeapon();
        team.weapon = 7;
        team.useWeapon();
        assertEquals(0, team.ammo[43]);
        assertEquals(-1, team.ammo[7]);
        // Choosing the empty weapon is refused, so the team keeps weapon 7 and the battle stays in
        // state 2.
        Phone.choose(43);
        assertEquals(7, team.weapon);
        assertEquals(2, Phone.app.battle.state);
    }

    @Test
    public void theComputerAimsAtTheNearestEnemyAndHitsIt() throws Exception {
        WormBattle battle = Phone.flatMatch();
        Phone.worm().pendingDamage = -1;
        assertTrue(Phone.nextTurn(1000));
        assertEquals(17, battle.state);
        Phone.lineUp(400);
        // The target at x 250 is 200 px from the computer's worm at 450, nearer than the other
        // worms at x 50 to 110; the wind is zeroed so the shot is not blown off course.
        GameObject target = Phone.place((GameObject) GameData.teams[0].worms.elementAt(0), 250, 400);
        Phone.place(Phone.worm(), 450, 400);
        for (int i = 1; i < 4; i++)
            Phone.place((GameObject) GameData.teams[0].worms.elementAt(i), 20 + 30 * i, 400);
        ObjectManager.wind.x = 0;
        int before = target.health;
        assertTrue(Phone.waitFor(16, 1500));
        assertSame(target, GameData.teams[1].target);
        assertTrue(GameData.teams[1].weapon != GameData.defaultWeapon || GameData.teams[1].aiPower > 0);
        assertTrue(target.health < before);
    }
}
