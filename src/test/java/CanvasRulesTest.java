/*
 * Checks GameCanvas helpers: wrapping text into lines, writing and reading records, the scene and
 * text files loaded by index, the image slot cycle and the map from key codes to game bits. Each
 * case drives the canvas of a started Game and asserts its public fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** GameCanvas: text layout, the save record, the indexed data files, image slots and keys. */
@RunWith(FreshRunner.class)
public class CanvasRulesTest {
    @Test
    public void setTextBreaksAtNewlinesAtTheWidthAndBesideTheImage() throws Exception {
        GameCanvas canvas = Game.start().canvas;
        int lh = GameCanvas.lineHeight;
        // Each newline ends a line, so three lines even at full width.
        canvas.setText("ab\ncd\nef", 240, 320, null);
        assertEquals(3 * lh, canvas.textHeight);
        String ten = "一二三四五六七八九十";
        int three = GameCanvas.textFont.stringWidth("一二三");
        // A width just over three characters holds three a line, so ten make lines of 3, 3, 3 and
        // 1; textWidth is the widest line, and clipHeight is the 2-line height asked for, below
        // the text's four.
        canvas.setText(ten, three + 1, 2 * lh, null);
        assertEquals(4 * lh, canvas.textHeight);
        assertEquals(three, canvas.textWidth);
        assertEquals(2 * lh, canvas.clipHeight);
        String six = ten.substring(0, 6);
        int width = GameCanvas.textFont.stringWidth(six) + 10;
        // Six characters fit in their own width plus 10, so one line.
        canvas.setText(six, width, 320, null);
        assertEquals(lh, canvas.textHeight);
        // A 20 pixel wide image gives an indent of 24, which leaves too little room for the six
        // characters on one line, so they take two.
        canvas.setText(six, width, 320, Image.createImage(20, lh));
        assertEquals(24, canvas.indentWidth);
        assertEquals(2 * lh, canvas.textHeight);
        assertTrue(canvas.textWidth <= width);
    }

    @Test
    public void recordsRoundTripAndAMissingOneReadsNull() throws Exception {
        Game.start();
        assertNull(GameCanvas.readRecord("nothing"));
        GameCanvas.writeRecord("r", new byte[] {1, 2, 3});
        // The second write replaces the first whole: no third byte of the old record remains.
        GameCanvas.writeRecord("r", new byte[] {9, 8});
        assertArrayEquals(new byte[] {9, 8}, GameCanvas.readRecord("r"));
    }

    @Test
    public void indexedFilesGiveTheirFirstMiddleAndLastEntry() throws Exception {
        GameCanvas canvas = Game.start().canvas;
        int[] bossOfStage = {4, 7, 20};
        int[] stages = {0, 3, 5};
        for (int i = 0; i < stages.length; i++) {
            // Every scene tried has 15 objects; the byte at offset 2 is 0 in the first and 4, 7
            // and 20 in the last for stages 0, 3 and 5.
            canvas.loadScene(stages[i]);
            assertEquals(15, GameCanvas.sceneObjectCount);
            assertEquals(0, GameCanvas.sceneData[GameCanvas.sceneOffsets[0] + 2]);
            assertEquals(bossOfStage[i], GameCanvas.sceneData[GameCanvas.sceneOffsets[14] + 2]);
        }
        canvas.loadTexts(-1);
        assertEquals(31, GameCanvas.stringTable.length);
        assertEquals("tank.png", GameCanvas.stringTable[0]);
        assertEquals("tiles.png", GameCanvas.stringTable[30]);
    }

    @Test
    public void nextImageSlotCyclesOnePastTheLoadedSlots() throws Exception {
        GameCanvas canvas = Game.start().canvas;
        canvas.resetImageSlots();
        GameCanvas.loadImage("/g.png");
        GameCanvas.loadImage("/star.png");
        SizedImage[] slots = GameCanvas.imageSlots;
        // With two images loaded the slots run 0, 1, 2 and back to 0, so one slot past the loaded
        // ones is handed out before wrapping.
        assertSame(slots[0], canvas.nextImageSlot());
        assertSame(slots[1], canvas.nextImageSlot());
        assertSame(slots[2], canvas.nextImageSlot());
        assertSame(slots[0], canvas.nextImageSlot());
    }

    @Test
    public void keysMapToTheirGameBits() throws Exception {
        Game game = Game.start();
        int[][] keys = {
            {Canvas.KEY_NUM0, 131072}, {Canvas.KEY_NUM1, 262144}, {Canvas.KEY_NUM2, 4096},
            {Canvas.KEY_NUM3, 1048576}, {Canvas.KEY_NUM4, 1024}, {Canvas.KEY_NUM5, 16384},
            {Canvas.KEY_NUM6, 2048}, {Canvas.KEY_NUM7, 16777216}, {Canvas.KEY_NUM8, 8192},
            {Canvas.KEY_NUM9, 67108864}, {Canvas.KEY_STAR, 134217728}, {Canvas.KEY_POUND, 268435456},
            {Game.SOFT_LEFT, 32768}, {Game.SOFT_RIGHT, 65536},
            {game.action(Canvas.UP), 4096}, {game.action(Canvas.DOWN), 8192},
            {game.action(Canvas.LEFT), 1024}, {game.action(Canvas.RIGHT), 2048},
            {game.action(Canvas.FIRE), 16384},
        };
        for (int[] key : keys) {
            game.serially(() -> game.canvas.keyPressed(key[0]));
            // Each press is checked after one painted frame and released before the next key.
            game.serially(() -> game.canvas.paint(game.g));
            assertTrue("key " + key[0], GameCanvas.isKeyPressed(key[1]));
            // The complement ~bit holds every other bit, so a key that also set a second bit would
            // fail here.
            assertFalse("key " + key[0], GameCanvas.isKeyPressed(~key[1]));
            game.serially(() -> game.canvas.keyReleased(key[0]));
        }
        game.serially(() -> game.canvas.keyPressed(-100));
        game.serially(() -> game.canvas.paint(game.g));
        // An unmapped code sets no bit; -1 tests them all at once.
        assertFalse(GameCanvas.isKeyPressed(-1));
    }
}
