/*
 * Walks the title list (MainMenuScreen state 2) and each of its choices by key presses. It covers
 * how the cursor skips items, new game with the tank choice, stage choice from a save, help, about
 * and exit. It also covers the question asked before a new game when a save exists. The menu
 * states checked are 3 for the tank choice, 16 for the stage list, 4 for help and 5 for about.
 * Each item is reached by counting right or left presses from item 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** The start and each choice of the title list (MainMenuScreen state 2). */
@RunWith(FreshRunner.class)
public class TitleListTest {
    @Test
    public void startLeadsToTheTitleList() throws Exception {
        Game game = Game.start();
        assertSame(game.canvas.menuScreen, game.canvas.screen);
        assertEquals(2, game.canvas.menuScreen.state);
        assertEquals(0, game.canvas.menuScreen.selectedItem);
    }

    @Test
    public void leftAndRightSkipItemsThreeAndFour() throws Exception {
        Game game = Game.start();
        MainMenuScreen menu = game.canvas.menuScreen;
        // Going right the items run 0, 1, 2, 5, 6, 7 and wrap back to 0; 3 and 4 are never
        // selected in either direction.
        int[] right = {1, 2, 5, 6, 7, 0};
        for (int item : right) {
            assertEquals(item, game.right().canvas.menuScreen.selectedItem);
        }
        int[] left = {7, 6, 5, 2, 1, 0};
        for (int item : left) {
            assertEquals(item, game.left().canvas.menuScreen.selectedItem);
        }
        assertEquals(2, menu.state);
    }

    @Test
    public void newGameChoosesATankThenLoadsTheStoryStage() throws Exception {
        Game game = Game.start().fire();
        MainMenuScreen menu = game.canvas.menuScreen;
        assertEquals(3, menu.state);
        // Three right presses from tab 0 wrap back to 0, and one left press from 0 wraps to 2, so
        // the tab choice cycles through three tabs.
        game.right().right().right();
        assertEquals(0, menu.tabIndex);
        game.left();
        assertEquals(2, menu.tabIndex);
        // The left soft key confirms tank 2. The new game sets story stage 5, passes through the
        // intro screen, and the hero takes that tank's kind.
        game.softLeft().frames(14);
        assertSame(game.canvas.introScreen, game.canvas.screen);
        assertEquals(5, GameScene.stage);
        assertTrue(MainMenuScreen.storyMode);
        assertEquals(2, GameCanvas.chosenTank);
        game.until(game.canvas.gameScene, 60);
        assertSame(game.canvas.gameScene, game.canvas.screen);
        assertEquals(2, Actor.player.kind);
    }

    @Test
    public void chooseStageOffersTheStagesUpToTheSavedOne() throws Exception {
        Game game = Game.startWithSave(2);
        // The save holds stage 2 and stage is then set to 0, so the list's limit, maxLevel 2, has
        // to come from the save.
        GameScene.stage = 0;
        MainMenuScreen menu = game.right().right().canvas.menuScreen;
        game.fire();
        assertEquals(3, menu.state);
        game.fire().frames(12);
        assertEquals(16, menu.state);
        assertEquals(2, menu.maxLevel);
        // Up steps 0, 1, 2 and wraps to 0, and down from 0 wraps to 2. Slot 2 shows text 2, and
        // fire loads stage 2.
        int[] up = {1, 2, 0};
        for (int slot : up) {
            assertEquals(slot, game.up().canvas.menuScreen.slotIndex);
        }
        assertEquals(2, game.down().canvas.menuScreen.slotIndex);
        assertEquals(GameCanvas.getText(2), game.canvas.text);
        game.fire().until(game.canvas.gameScene, 60);
        assertSame(game.canvas.gameScene, game.canvas.screen);
        assertEquals(2, GameScene.stage);
    }

    @Test
    public void helpShowsThreePagesAndGoesBack() throws Exception {
        // Three left presses from item 0 go 7, 6, 5. Help then cycles texts 23, 24, 25 and back to
        // 23 on fire, and the right soft key returns to the list.
        Game game = Game.start().left().left().left();
        MainMenuScreen menu = game.canvas.menuScreen;
        assertEquals(5, menu.selectedItem);
        game.fire();
        assertEquals(4, menu.state);
        assertEquals(GameCanvas.getText(23), game.canvas.text);
        assertEquals(GameCanvas.getText(24), game.fire().canvas.text);
        assertEquals(GameCanvas.getText(25), game.fire().canvas.text);
        assertEquals(GameCanvas.getText(23), game.fire().canvas.text);
        game.softRight();
        assertEquals(2, menu.state);
    }

    @Test
    public void aboutShowsItsTextAndGoesBack() throws Exception {
        // Two left presses reach item 6, which opens about.
        Game game = Game.start().left().left().fire();
        assertEquals(5, game.canvas.menuScreen.state);
        assertTrue(game.canvas.text.contains("v1.00"));
        assertEquals(2, game.softRight().canvas.menuScreen.state);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // One left press reaches item 7, exit. It only sets exitRequested; the next updateFrame
        // acts on it, after which the emulator's current MIDlet is no longer this one.
        Game game = Game.start().left().fire();
        assertTrue(game.canvas.exitRequested);
        game.canvas.updateFrame();
        assertNotSame(MainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        Game game = Game.start();
        // With saveSlot 0, fire shows the question, text 53, before the tank choice. The right
        // soft key declines and keeps slot 0; the left one accepts, sets slot 1 and writes the
        // save record before state 3.
        GameScene.saveSlot = 0;
        MainMenuScreen menu = game.fire().canvas.menuScreen;
        assertEquals(2, menu.state);
        assertEquals(GameCanvas.getText(53), game.canvas.text);
        game.softRight();
        assertEquals(2, menu.state);
        assertEquals(0, GameScene.saveSlot);
        game.fire().softLeft();
        assertEquals(3, menu.state);
        assertEquals(1, GameScene.saveSlot);
        assertFalse(GameCanvas.readRecord("hanma") == null);
    }
}
