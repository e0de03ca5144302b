/*
 * Checks three things: the high-score table that name entry keeps, how the letter grid's cursor
 * moves, and two helpers in MainMenuScreen, scaleImage and the reading of a save record. Each
 * name-entry test first reaches GameScene state 19 through nameEntry. It then replaces
 * NameInput.scores and copies rows of GameCanvas.nameInput.records before pressing keys, so the
 * insert works on the values the test set. All key presses and frames go through Game, which runs
 * them on the device's event thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Name entry (NameInput) and MainMenuScreen's image scaling and save reading. */
@RunWith(FreshRunner.class)
public class MenuRulesTest {
    /** Game over in stage 0 with the given total: name entry (GameScene state 19). */
    private static Game nameEntry(int total) throws Exception {
        // Continuing from a save of stage 0 and confirming the dialogs puts the scene in play
        // (state 8) before the game-over values are forced.
        Game game = Game.continued(0).play();
        GameScene.stageScores[0] = total;
        GameScene.lives = 0;
        // With no lives left and the hero's health at zero, two frames let the scene reach game
        // over, and fire moves it on to name entry.
        Actor.player.health = 0;
        return game.frames(2).fire();
    }

    @Test
    public void aScoreGoesBelowEqualOnesAndPushesTheLastOut() throws Exception {
        Game game = nameEntry(300);
        assertEquals(19, game.canvas.gameScene.state);
        // The table is set after name entry has begun, so the entry's 300 ties with two rows and
        // must go after them, at index 3, pushing 100 down and the 0 out.
        NameInput.scores = new int[] {500, 300, 300, 100, 0};
        byte[] third = GameCanvas.nameInput.records[3].clone();
        // Two right moves and fire enter one letter, and the right soft key ends the entry.
        game.right().right().fire().softRight();
        assertArrayEquals(new int[] {500, 300, 300, 300, 100}, NameInput.scores);
        assertArrayEquals(new byte[] {3, 0, 0, 0, 0, 0}, GameCanvas.nameInput.records[3]);
        // The old row 3 moves down to row 4, so the earlier equal scores keep their places ahead
        // of the new one.
        assertArrayEquals(third, GameCanvas.nameInput.records[4]);
        assertEquals(20, game.canvas.gameScene.state);
    }

    @Test
    public void aScoreNoHigherThanTheFifthIsNotKept() throws Exception {
        Game game = nameEntry(100);
        // 100 equals the fifth score and is not above it, so nothing is inserted and row 4 keeps
        // its bytes.
        NameInput.scores = new int[] {500, 400, 300, 200, 100};
        byte[] fifth = GameCanvas.nameInput.records[4].clone();
        game.softRight();
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, NameInput.scores);
        assertArrayEquals(fifth, GameCanvas.nameInput.records[4]);
    }

    @Test
    public void gridMovesFollowTheRowGaps() throws Exception {
        Game game = nameEntry(300);
        int up = game.action(Canvas.UP);
        int down = game.action(Canvas.DOWN);
        // Each row is {start index, key, expected index}. The results are not steps of one fixed
        // width, because the grid's rows have gaps. Up from 0 wraps to 36 and down from 36 wraps
        // to 0.
        int[][] moves = {
            {41, up, 34}, {36, up, 26}, {32, up, 25}, {26, up, 20}, {12, up, 2}, {8, up, 41}, {5, up, 40}, {0, up, 36},
            {0, down, 10}, {16, down, 25}, {20, down, 26}, {26, down, 36}, {31, down, 40}, {34, down, 41}, {36, down, 0}, {42, down, 9},
        };
        for (int[] move : moves) {
            // The cursor is set directly, so each move starts from a known letter and does not
            // depend on the move before it.
            GameCanvas.nameInput.currentChar = (byte) move[0];
            game.key(move[1]);
            assertEquals("from " + move[0], move[2], GameCanvas.nameInput.currentChar);
        }
        // Right from the last index, 42, wraps to 0, and left from 0 wraps back to 42.
        GameCanvas.nameInput.currentChar = 42;
        game.right();
        assertEquals(0, GameCanvas.nameInput.currentChar);
        game.left();
        assertEquals(42, GameCanvas.nameInput.currentChar);
    }

    @Test
    public void scaleImageGivesTheAskedSizeByNearestNeighbour() throws Exception {
        Game.start();
        int red = 0xFFFF0000;
        int blue = 0xFF0000FF;
        Image source = Image.createRGBImage(new int[] {red, blue}, 2, 1, true);
        // Scaling 2x1 to 4x2 doubles each source pixel both ways: target columns 0 and 1 read
        // source column 0 (red), columns 2 and 3 read column 1 (blue), and both target rows read
        // source row 0.
        Image wide = MainMenuScreen.scaleImage(source, 4, 2);
        assertEquals(4, wide.getWidth());
        assertEquals(2, wide.getHeight());
        int[] pixels = new int[8];
        wide.getRGB(pixels, 0, 4, 0, 0, 4, 2);
        assertArrayEquals(new int[] {red, red, blue, blue, red, red, blue, blue}, pixels);
        // Shrinking 4x1 to 2x1 keeps one pixel of each source pair, giving red then blue.
        Image narrow = MainMenuScreen.scaleImage(Image.createRGBImage(new int[] {red, red, blue, blue}, 4, 1, true), 2, 1);
        int[] two = new int[2];
        narrow.getRGB(two, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] {red, blue}, two);
    }

    @Test
    public void aShortSaveRecordLeavesStageAndSlotAsTheyWere() throws Exception {
        Game game = Game.start();
        GameScene.stage = 3;
        GameScene.saveSlot = 0;
        // saveProgress writes two ints, eight bytes, so a four-byte record is too short to hold
        // both stage and slot. Continue must therefore leave the values set above unchanged.
        GameCanvas.writeRecord("hanma", new byte[] {0, 0, 0, 1});
        // Right then fire picks Continue on the title list, the same keys Game.continued uses.
        game.right().fire().until(game.canvas.gameScene, 80);
        assertEquals(3, GameScene.stage);
        assertEquals(0, GameScene.saveSlot);
    }
}
