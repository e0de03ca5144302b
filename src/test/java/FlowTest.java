/*
 * Drives the game by key presses from a running stage and checks where each way out leads: the
 * pause menu and its confirmations, stage clears in story and continued play, game over, name
 * entry and loading a saved stage, also across a restart in a new class loader. It asserts scene
 * and menu states, the text shown and the save record "hanma".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The paths that leave a stage: pause menu, stage cleared, game over, name entry, continue. */
@RunWith(FreshRunner.class)
public class FlowTest {
    /**
     * The first two ints of the save record; clearing stage 1 writes 2, 0.
     */
    private static int[] savedRecord() throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(GameCanvas.readRecord("hanma")));
        return new int[] {in.readInt(), in.readInt()};
    }

    /**
     * Soft left opens the menu in state 13; right shows text 29, left 27 and left again 32; soft
     * right resumes in state 8, and so does fire on a newly opened menu.
     */
    @Test
    public void pauseMenuSkipsEntryOneAndResumes() throws Exception {
        Game game = Game.story().play().softLeft();
        GameScene scene = game.canvas.gameScene;
        assertEquals(13, scene.state);
        assertEquals(GameCanvas.getText(29), game.right().canvas.text);
        assertEquals(GameCanvas.getText(27), game.left().canvas.text);
        assertEquals(GameCanvas.getText(32), game.left().canvas.text);
        assertEquals(8, game.softRight().canvas.gameScene.state);
        game.softLeft().fire();
        assertEquals(8, scene.state);
    }

    @Test
    public void restartAfterItsConfirmReloadsTheStageAndClearsItsScore() throws Exception {
        Game game = Game.continued(1).play();
        Actor.player.y = 1500;
        GameScene.stageScores[1] = 300;
        // Right and fire ask before restarting, state 22 with text 66; soft right declines and
        // play resumes.
        game.softLeft().right().fire();
        assertEquals(22, game.canvas.gameScene.state);
        assertEquals(GameCanvas.getText(66), game.canvas.text);
        assertEquals(8, game.softRight().canvas.gameScene.state);
        // Soft left confirms this time: the score of 300 is cleared, and once the stage reloads
        // the player is back at y 1880 in state 12.
        game.softLeft().right().fire().softLeft();
        assertEquals(0, GameScene.stageScores[1]);
        game.until(game.canvas.gameScene, 80);
        assertEquals(1880, Actor.player.y);
        assertEquals(12, game.canvas.gameScene.state);
    }

    @Test
    public void pauseHelpLeadsBackIntoTheGame() throws Exception {
        Game game = Game.story().play().softLeft().right().right().fire();
        game.until(game.canvas.menuScreen, 20);
        assertEquals(4, game.canvas.menuScreen.state);
        assertEquals(GameCanvas.getText(24), game.fire().canvas.text);
        game.softRight().until(game.canvas.gameScene, 80);
        assertSame(game.canvas.gameScene, game.canvas.screen);
        assertEquals(5, GameScene.stage);
    }

    @Test
    public void mainMenuAndExitAskFirst() throws Exception {
        Game game = Game.story().play().softLeft().left().fire();
        assertEquals(15, game.canvas.gameScene.state);
        assertEquals(GameCanvas.getText(34), game.canvas.text);
        // One left asks with text 34 in state 15; after declining, two lefts reach state 14, which
        // has still not requested exit, and soft left there leads to menu state 2.
        game.softRight().softLeft().left().left().fire();
        assertEquals(14, game.canvas.gameScene.state);
        assertFalse(game.canvas.exitRequested);
        game.softLeft().until(game.canvas.menuScreen, 20);
        assertEquals(2, game.canvas.menuScreen.state);
    }

    @Test
    public void storyStageClearedLeadsToStageZeroWithTheHeroReset() throws Exception {
        Game game = Game.story().play();
        GameScene.bombs = 0;
        game.killBoss(20);
        assertEquals(GameCanvas.getText(22), game.canvas.text);
        game.softLeft().until(game.canvas.menuScreen, 20);
        assertEquals(7, game.canvas.menuScreen.state);
        assertEquals(GameCanvas.getText(0), game.canvas.text);
        assertEquals(0, GameScene.stage);
        assertFalse(MainMenuScreen.storyMode);
        // The bombs emptied before the clear are back at 2.
        assertEquals(2, GameScene.bombs);
        game.softLeft().until(game.canvas.gameScene, 80);
        assertEquals(0, GameScene.stage);
        assertArrayEquals(new int[] {0, 0}, savedRecord());
    }

    @Test
    public void stageClearedSavesAndLoadsTheNextStage() throws Exception {
        Game game = Game.continued(1).play().killBoss(5);
        assertEquals(GameCanvas.getText(18), game.canvas.text);
        game.fire().until(game.canvas.menuScreen, 20);
        // Clearing stage 1 saves 2, 0 before the menu shows text 2; fire then loads stage 2 with
        // text 7.
        assertArrayEquals(new int[] {2, 0}, savedRecord());
        assertEquals(GameCanvas.getText(2), game.canvas.text);
        game.fire().until(game.canvas.gameScene, 80);
        assertEquals(2, GameScene.stage);
        assertEquals(GameCanvas.getText(7), game.canvas.text);
    }

    @Test
    public void lastStageClearedWithABeatenScoreGoesToNameEntry() throws Exception {
        Game game = Game.continued(4).play();
        GameScene.stageScores[0] = 700;
        game.killBoss(8).fire();
        assertEquals(19, game.canvas.gameScene.state);
    }

    @Test
    public void gameOverLeadsToTheTitleList() throws Exception {
        Game game = Game.story().play();
        GameScene.lives = 0;
        Actor.player.health = 0;
        // No lives and no health end the game within two frames.
        game.frames(2);
        assertEquals(GameCanvas.getText(35), game.canvas.text);
        game.fire().until(game.canvas.menuScreen, 20);
        assertEquals(2, game.canvas.menuScreen.state);
    }

    @Test
    public void nameEntryStoresTheNameAndTotalAndShowsTheTable() throws Exception {
        Game game = Game.continued(2).play();
        GameScene.stageScores[2] = 1200;
        GameScene.lives = 0;
        Actor.player.health = 0;
        game.frames(2).fire();
        assertEquals(19, game.canvas.gameScene.state);
        game.fire().right().fire().fire().left().left().left();
        // The presses leave the cursor on char 41; fire and right then give a name of length 2,
        // and the last fire stores the 1200 total with its record in slot 0 and shows the table in
        // state 20.
        assertEquals(41, GameCanvas.nameInput.currentChar);
        game.fire().right();
        assertEquals(2, GameCanvas.nameInput.length);
        game.fire();
        assertEquals(20, game.canvas.gameScene.state);
        assertEquals(1200, NameInput.scores[0]);
        assertArrayEquals(new byte[] {1, 2, 0, 0, 0, 0}, GameCanvas.nameInput.records[0]);
        game.softRight().until(game.canvas.menuScreen, 20);
        assertEquals(2, game.canvas.menuScreen.state);
    }

    @Test
    public void continueLoadsTheSavedStage() throws Exception {
        Game game = Game.continued(3);
        assertSame(game.canvas.gameScene, game.canvas.screen);
        assertEquals(3, GameScene.stage);
        assertEquals(GameCanvas.getText(8), game.canvas.text);
    }

    @Test
    public void saveSurvivesARestart() throws Throwable {
        File home = Files.createTempDirectory("rms").toFile();
        // System properties belong to the JVM, not to a class loader, so this user.home still
        // holds in the second run.
        System.setProperty("user.home", home.getPath());
        Game.start("file");
        GameScene.stage = 3;
        GameScene.saveSlot = 0;
        GameScene.saveProgress();
        // The second run starts with fresh statics, so the save can only arrive through what
        // saveProgress stored.
        FreshRunner.runFresh(getClass().getName(), "restartedProgramContinuesTheSave");
    }

    /** The second run of saveSurvivesARestart, in a class loader of its own. */
    public void restartedProgramContinuesTheSave() throws Exception {
        // Without @Test JUnit never runs this method on its own; only runFresh calls it.
        Game game = Game.start("file");
        assertEquals(0, GameScene.saveSlot);
        // The title list starts on item 1, and fire loads the saved stage 3.
        assertEquals(1, game.canvas.menuScreen.selectedItem);
        game.fire().until(game.canvas.gameScene, 80);
        assertEquals(3, GameScene.stage);
    }

    @Test
    public void hidingAndShowingDuringPlayOpensThePauseMenu() throws Exception {
        Game game = Game.story().play();
        Display display = Display.getDisplay(MainMIDlet.instance);
        // Showing another displayable and then the canvas again hides it mid-play; the next frame
        // finds the pause menu open in state 13 and the canvas active.
        game.serially(() -> display.setCurrent(new Form("")));
        game.serially(() -> display.setCurrent(game.canvas));
        game.frames(1);
        assertEquals(13, game.canvas.gameScene.state);
        assertTrue(GameCanvas.active);
    }
}
