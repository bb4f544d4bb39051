package game.audio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Issue 2: the start from the JAD, the land drawn (issue 11), pause and quit, a replay. */
public class StartTest {

    @Test
    public void theJadsMatchStartsWithItsTeamsObjectsAndClock() throws Exception {
        Phone.start();
        assertEquals(0, GameData.turnTimeOption);
        // Up to four mines and four barrels, each on a free spot with land below. Spots are
        // random tries that may all miss, so a landscape with none is built again.
        WormBattle battle = null;
        for (int i = 0; i < 4 && (battle == null || Phone.count(12) + Phone.count(21) == 0); i++)
            battle = Phone.newMatch(Phone.jadTeams[0], Phone.jadTeams[1], Phone.jadTeams[2]);
        assertEquals(3, GameData.numTeams);
        assertTrue(Phone.count(12) + Phone.count(21) > 0);
        assertTrue(Phone.count(12) <= 4 && Phone.count(21) <= 4);
        assertTrue(Phone.run(16, 100));
        assertEquals("TEAM 1 TO PLAY", WormBattle.getBanner());
        Phone.press(52, 2);
        Phone.run(-1, 1);
        assertEquals(2, battle.state);
        assertEquals(14, WormBattle.decrementTurnTime());
    }

    @Test
    public void theLandIsDrawnWhereItLiesWithTheBackdropShowingThrough() throws Exception {
        Phone.newMatch(0, 1, 9);
        Terrain landscape = Phone.screen().landscape;
        landscape.setCamera(384, 400);
        int w = GameApp.width;
        int h = GameApp.height;
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, w, h);
        landscape.paint(g);
        int rgb[] = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                assertEquals(x + "," + y, Terrain.isSolid(Terrain.scrollX() + x, Terrain.scrollY() + y), (rgb[y * w + x] & 0xffffff) != 0x123456);
    }

    @Test
    public void pauseAsksBeforeQuitting() throws Exception {
        WormBattle battle = Phone.newMatch(0, 1, 9);
        Phone.run(16, 100);
        Phone.press(-7, 0);
        assertTrue(GameApp.paused);
        Phone.press(-6, 0);
        assertTrue(GameApp.quitPrompt);
        Phone.press(-6, 0);
        assertFalse(GameApp.quitPrompt);
        assertTrue(GameApp.paused);
        Phone.press(-7, 0);
        assertFalse(GameApp.paused);
        Phone.press(-7, 0);
        Phone.press(-6, 0);
        Phone.press(-7, 0);
        assertEquals(14, Phone.app.nextScreen);
        Phone.app.nextScreen = 0;
        assertEquals(16, battle.state);
    }

    @Test
    public void aWonMatchCanBePlayedAgainOnANewLandscape() throws Exception {
        WormBattle battle = Phone.newMatch(0, 1, 9);
        Phone.run(16, 100);
        for (int i = 0; i < GameData.teams[1].worms.size(); i++)
            ((GameObject) GameData.teams[1].worms.elementAt(i)).flags |= 0x800;
        Phone.press(52, 2);
        assertTrue(Phone.run(11, 200));
        int before[] = (int[]) Terrain.solid[150].clone();
        // The last team starts the replay's rotation, which must wrap to the first.
        WormBattle.currentTeam = 1;
        Phone.press(-7, 0);
        assertEquals(0, Terrain.loadProgress);
        // Team 0 is now the outgoing team, so the computer's team 1 opens the replay.
        assertTrue(Phone.run(17, 200));
        assertEquals(2, GameData.numTeams);
        assertFalse(java.util.Arrays.equals(before, Terrain.solid[150]));
    }
}
