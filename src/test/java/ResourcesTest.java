import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The packs read through the game's own loaders, the texts it fills in, and a timed animation. */
public class ResourcesTest {
    @BeforeClass
    public static void load() {
        Phone.start();
        GameEngine.queueSetScreen(0);
        // 60 frames, 3 seconds of game time, let the loading screen read the packs.
        for (int i = 0; i < 60; i++) GameCanvas.step(50);
        // A save record must exist before the texts and rewards are read.
        GameEngine.ensureSaveRecord();
    }

    @Test
    public void eachPackGivesWhatItsReadersIndex() {
        // /6: the 23 layouts; the menus find their list box as record 1 of layout 9.
        assertEquals(23, GameCanvas.layoutTemplates.length);
        assertEquals(206, GameCanvas.layoutTemplates[9][1][0]);
        // /2 and /8: 46 and 26 actors, each with a timed animation.
        ObjectPool.loadResource(0, 45);
        // The second pack's actors follow the first pack's 46, so its actor 25 lands at index 46 +
        // 25 = 71.
        ObjectPool.loadResource(14, 25);
        assertTrue(GameCanvas.actors[71].getFrameDuration(0, 0) > 0);
        assertNotNull(GameCanvas.actors[45]);
        // /3: the level rows the mini-games index, up to level 98 plus the step of rows-to-fill.
        ObjectPool.loadResource(7, 2);
        assertTrue(GameCanvas.levelData.length >= 104);
        // /7: the reward records; /5: the step tables of screens 24 and 40.
        ObjectPool.loadResource(13, 0);
        assertTrue(GameCanvas.rewardCount > 0);
        GameEngine.queueSetScreen(24);
        // One step applies the queued screen and loads its step table.
        GameCanvas.step(50);
        assertTrue(GameCanvas.stepTable.length > 0);
        // /EN: a text for every id the code uses.
        for (int id = 0; id < 1020; id++) assertNotNull(GameCanvas.getText(id));
    }

    @Test
    public void textsComeBackWithTheirTokensReplaced() {
        GameCanvas.playerName = "ANA";
        GameCanvas.categoryScores = new int[] {9, 3, 9, 9, 9, 9};
        // Tokens 0 and 1 expand to the player name and to text 61.
        assertEquals("ANA " + GameCanvas.getText(61), GameEngine.buildLabel(GameCanvas.labelTokens[0] + " " + GameCanvas.labelTokens[1]));
        assertEquals(String.valueOf(ObjectPool.getOverallScore()), GameEngine.getOverallScoreText());
        assertEquals("#842 1.0.0", GameCanvas.format(GameCanvas.getText(842), new String[] {"1.0.0"}));
    }

    @Test
    public void anAnimationAdvancesAndFinishes() {
        Animation a = new Animation(GameCanvas.actors[0], 0, 0);
        a.playTrack(0, 1);
        assertFalse(a.isFinished());
        // The track must finish within 10 updates of 50 ms, 500 ms in all.
        for (int i = 0; i < 10 && !a.isFinished(); i++) a.update(50);
        assertTrue(a.isFinished());
    }
}
