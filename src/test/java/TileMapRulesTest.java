/*
 * Checks TileMap against small maps built in memory. It covers how a map narrower than the 240x320
 * screen sets the view size and offset, and that a map of 8-pixel tiles fills the screen. It also
 * covers how a tile's flag is read and how the camera follows its focus within bounds. The map
 * helper writes the byte layout that loadMap reads, so a change to that format must be made in the
 * helper too.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** TileMap: the view of a map, its tile flags and the camera's steps. */
@RunWith(FreshRunner.class)
public class TileMapRulesTest {
    /** A map of the tile set 30 (the game's own) with one blocking tile at column 2, row 1. */
    private static ByteArrayInputStream map(int cols, int rows) throws Exception {
        return map(cols, rows, 16);
    }

    /** The same with tiles of the given size. */
    private static ByteArrayInputStream map(int cols, int rows, int tile) throws Exception {
        // Layout: one byte 0, then big-endian shorts for tile set 30, columns, rows, tile width
        // and tile height, then one short per tile in row order.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(30);
        out.writeShort(cols);
        out.writeShort(rows);
        out.writeShort(tile);
        out.writeShort(tile);
        for (int i = 0; i < cols * rows; i++) {
            // Only the tile at index cols + 2, which is row 1, column 2, gets bit 13 set;
            // getTileFlag reports that bit as 1.
            out.writeShort(i == cols + 2 ? 1 << 13 : 0);
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void aNarrowMapShrinksTheViewAndIsCentred() throws Exception {
        GameCanvas canvas = Game.start().canvas;
        // 10 by 5 tiles of 16 pixels make 160x80, which is smaller than the screen. The view
        // shrinks to the map and is centred at (240 - 160) / 2 = 40, and with nothing left to
        // scroll both maxima are 0.
        canvas.tileMap.loadMap(map(10, 5));
        assertEquals(160, TileMap.viewWidth);
        assertEquals(80, TileMap.viewHeight);
        assertEquals(40, TileMap.offsetX);
        assertEquals(0, TileMap.maxX);
        assertEquals(0, TileMap.maxY);
    }

    @Test
    public void aMapOfSmallerTilesFillsTheWholeView() throws Exception {
        GameCanvas canvas = Game.start().canvas;
        // 30 by 40 tiles of 8 pixels make exactly 240x320, so the top-left and bottom-right screen
        // pixels are both drawn, and drawn alike.
        canvas.tileMap.loadMap(map(30, 40, 8));
        canvas.tileMap.setFocus(new Actor(canvas), false);
        Image screen = Image.createImage(240, 320);
        canvas.tileMap.render(screen.getGraphics());
        int[] corners = new int[2];
        screen.getRGB(corners, 0, 1, 0, 0, 1, 1);
        screen.getRGB(corners, 1, 1, 239, 319, 1, 1);
        assertEquals(corners[0], corners[1]);
    }

    @Test
    public void tileFlagIsSetClearOrOutside() throws Exception {
        GameCanvas canvas = Game.start().canvas;
        canvas.tileMap.loadMap(map(10, 5));
        // The blocking tile spans x 32 to 47 and y 16 to 31. x 48 and y 32 fall in neighbouring
        // tiles, and a point off the map gives -1.
        assertEquals(1, TileMap.getTileFlag(32, 16));
        assertEquals(1, TileMap.getTileFlag(47, 31));
        assertEquals(0, TileMap.getTileFlag(48, 16));
        assertEquals(0, TileMap.getTileFlag(32, 32));
        assertEquals(-1, TileMap.getTileFlag(-20, -20));
    }

    @Test
    public void cameraMovesAQuarterOfTheWayWithinItsBounds() throws Exception {
        GameCanvas canvas = Game.start().canvas;
        canvas.tileMap.loadMap(map(40, 100));
        Actor hero = new Actor(canvas);
        // The map is 640x1600. setFocus without smoothing places the camera at x 120 - 120 = 0 and
        // at y 900 - 213 = 687.
        hero.direction = 1;
        hero.x = 120;
        hero.y = 900;
        canvas.tileMap.setFocus(hero, false);
        assertEquals(0, TileMap.cameraX);
        assertEquals(900 - 213, TileMap.cameraY);
        assertEquals(687 + 160, TileMap.maxY);
        hero.x = 520;
        // With smoothing the camera moves a quarter of the way to its target: for x 520 the target
        // is 400, and 400 / 4 = 100.
        canvas.tileMap.updateCamera(true);
        assertEquals(100, TileMap.cameraX);
        // The target y is 690, only 3 from the camera, and a quarter of 3 rounds down to 0, so
        // cameraY stays at 687.
        hero.y = 903;
        canvas.tileMap.updateCamera(true);
        assertEquals(687, TileMap.cameraY);
        // Without smoothing the camera jumps straight to its target, clamped to 640 - 240 = 400 in
        // x and to maxY in y.
        hero.x = 2000;
        canvas.tileMap.updateCamera(false);
        assertEquals(640 - 240, TileMap.cameraX);
        hero.y = 2000;
        canvas.tileMap.updateCamera(false);
        assertEquals(687 + 160, TileMap.cameraY);
    }
}
