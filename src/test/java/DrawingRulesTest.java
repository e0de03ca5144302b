/*
 * Checks that Animation.load fills its tables from the bytes of ActorRulesTest.animation(), that
 * frameAt gives -1 for steps and sequences out of range, and that GameObject.getFlipFlags drawn
 * through Painter.drawSpriteFlipped points a shot made pointing up in each of four directions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Animation.load's format and the transform encoding Painter shares with GameObject and TileMap. */
@RunWith(FreshRunner.class)
public class DrawingRulesTest {
    @Test
    public void animationLoadReadsFramesAndSequences() throws Exception {
        Animation animation = ActorRulesTest.animation();
        assertEquals(0, animation.type);
        assertArrayEquals(new byte[] {-8, -4, 6, 10, 0, 0, 0, 5}, animation.frameBoxData);
        assertArrayEquals(new int[] {1, 2, 1}, animation.frameCounts);
        assertArrayEquals(new int[] {1, 1, 0, 1}, animation.frameTimings[1]);
        assertArrayEquals(new int[] {1, 5, 3}, animation.nextSequences);
        assertArrayEquals(new int[] {1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0}, animation.motionTable);
        // Step 1 of sequence 1 is frame 0; step 2 is past its two steps and sequence 3 past the
        // three sequences.
        assertEquals(0, animation.frameAt(1, 1));
        assertEquals(-1, animation.frameAt(1, 2));
        assertEquals(-1, animation.frameAt(3, 0));
    }

    /** A 1x2 shot, tip (red) up, drawn at 1, 1 of a 4x4 image with the transform; its pixels. */
    private static int[] drawShot(int transform) {
        Image target = Image.createImage(4, 4);
        Graphics g = target.getGraphics();
        Image shot = Image.createRGBImage(new int[] {0xFFFF0000, 0xFF0000FF}, 1, 2, false);
        Painter.drawSpriteFlipped(1, 1, 1, 2, 0, 0, shot, g, transform);
        int[] pixels = new int[16];
        target.getRGB(pixels, 0, 4, 0, 0, 4, 4);
        return pixels;
    }

    @Test
    public void transformsTurnAShotMadePointingUp() throws Exception {
        Game.start();
        int red = 0xFFFF0000;
        int blue = 0xFF0000FF;
        assertEquals(0, Painter.flipFlags(false, false, false));
        assertEquals(Painter.FLIP_X | Painter.FLIP_Y, Painter.flipFlags(true, true, false));
        GameObject shot = new GameObject();
        int[] angles = {90, 270, 0, 180};
        // Pixels are indexed row * 4 + column with the shot's top at 1, 1, index 5: at 90 the tip
        // stays at 5 above the tail at 9 (up), at 270 they swap (down), at 0 the tip is at 6,
        // right of the tail (a quarter turn clockwise), and at 180 the tail is at 6 (left).
        int[][] tip = {{5, 9}, {9, 5}, {6, 5}, {5, 6}};
        for (int i = 0; i < angles.length; i++) {
            shot.spawn(0, true, 0, 0, 1, angles[i]);
            int[] pixels = drawShot(shot.getFlipFlags());
            assertEquals("tip at " + angles[i], red, pixels[tip[i][0]]);
            assertEquals("tail at " + angles[i], blue, pixels[tip[i][1]]);
        }
    }
}
