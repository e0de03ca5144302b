import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing helpers. Transforms are bit sets shared by flipFlags, drawSpriteFlipped and
 * GameObject.getFlipFlags: 2 mirrors left to right, 4 mirrors top to bottom, 8 turns a quarter
 * clockwise and 16 a quarter anticlockwise; so a shot made pointing up faces up with 0, down with
 * 4, right with 8 and left with 16.
 */
public class Painter {
	public static final int FLIP_X = 2;
	public static final int FLIP_Y = 4;
	public static final int TURN_RIGHT = 8;
	public static final int TURN_LEFT = 16;

	/** The rectangle that a clipped draw restores. */
	private static int viewX = 0;
	private static int viewY = 0;
	private static int viewWidth = 240;
	private static int viewHeight = 320;

	public static void init() {
		setViewport(0, 0, 240, 320);
	}

	public static void setViewport(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
	}

	/** Nothing in the game reads a setup mode, so there is nothing to keep. */
	public static void setup(byte setupMode) {
	}

	/** Ends a frame's drawing: the clip goes back to the viewport. */
	public static void draw(Graphics g, boolean active) {
		// The clip goes back to the viewport, so later draws are not cut to the last clipped
		// region.
		g.setClip(viewX, viewY, viewWidth, viewHeight);
	}

	public static int flipFlags(boolean flipX, boolean flipY, boolean turn) {
		// A turn only ever sets TURN_RIGHT here.
		return (flipX ? FLIP_X : 0) | (flipY ? FLIP_Y : 0) | (turn ? TURN_RIGHT : 0);
	}

	/** Draws the w x h region at srcX, srcY of img at x, y; a null image draws nothing. */
	public static void drawImageClipped(int x, int y, int w, int h, int srcX, int srcY, Image img, Graphics g) {
		if (img == null || g == null) {
			return;
		}
		// Clip to the destination and shift the whole image by srcX, srcY: a source x of 8 drawn
		// at x 10 places the image at 2.
		g.setClip(x, y, w, h);
		g.drawImage(img, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
		// Restores the viewport, not any clip the caller had set.
		g.setClip(viewX, viewY, viewWidth, viewHeight);
	}

	/** The same as drawImageClipped, with a transform; a turn is not combined with mirroring. */
	public static void drawSpriteFlipped(int x, int y, int w, int h, int srcX, int srcY, Image img, Graphics g,
			int transform) {
		if (img == null || g == null) {
			return;
		}
		int t;
		// A turn is tested first, so any mirror bits set with it are ignored.
		if ((transform & TURN_RIGHT) != 0) {
			t = Sprite.TRANS_ROT90;
		} else if ((transform & TURN_LEFT) != 0) {
			t = Sprite.TRANS_ROT270;
		} else if ((transform & (FLIP_X | FLIP_Y)) == (FLIP_X | FLIP_Y)) {
			t = Sprite.TRANS_ROT180;
		} else if ((transform & FLIP_X) != 0) {
			t = Sprite.TRANS_MIRROR;
		} else if ((transform & FLIP_Y) != 0) {
			// TRANS_MIRROR_ROT180 mirrors top to bottom.
			t = Sprite.TRANS_MIRROR_ROT180;
		} else {
			// No transform: the clipped path draws it.
			drawImageClipped(x, y, w, h, srcX, srcY, img, g);
			return;
		}
		// drawRegion copies only the region, so the clip is just the viewport; a turned region
		// covers h x w.
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		g.drawRegion(img, srcX, srcY, w, h, t, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/** Draws s at x, y in colour, outlined n pixels wide in colour2 when n is above 0. */
	public static void drawText(String s, Graphics g, int x, int y, int n, int colour, int colour2, int anchor) {
		// Four copies shifted n pixels left, right, up and down are drawn first so the main text
		// lies on top.
		if (n > 0) {
			g.setColor(colour2);
			g.drawString(s, x - n, y, anchor);
			g.drawString(s, x + n, y, anchor);
			g.drawString(s, x, y - n, anchor);
			g.drawString(s, x, y + n, anchor);
		}
		g.setColor(colour);
		g.drawString(s, x, y, anchor);
	}

	/** Draws s centred on centreX from y down, in lines no wider than width, outlined. */
	public static void drawWrappedText(String s, Graphics g, int centreX, int y, int width, int outline, int colour) {
		Font font = g.getFont();
		int start = 0;
		while (start < s.length()) {
			// A line takes at least one character, so a character wider than width still advances
			// and the loop ends.
			int end = start + 1;
			// Growth stops right after a newline, so each newline ends a line.
			while (end < s.length() && s.charAt(end - 1) != '\n'
					&& font.substringWidth(s, start, end + 1 - start) <= width) {
				end++;
			}
			// trim drops that newline and any spaces at either end of the line.
			String line = s.substring(start, end).trim();
			// The outline is always one pixel; the outline argument is used as its colour.
			drawText(line, g, centreX, y, 1, colour, outline, Graphics.HCENTER | Graphics.TOP);
			y += font.getHeight();
			start = end;
		}
	}
}
