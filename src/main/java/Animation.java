import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of one texture and the sequences that play them.
 */
public class Animation {
	/** Index of the texture in GameCanvas.textureImages. */
	public int type;
	/** Per frame: source x, y, width, height in the texture, then the x and y of its top left corner
	 *  relative to the actor. */
	public short[] frameRects;
	/** Per frame: left, top, right, bottom of the collision box. */
	public byte[] frameBoxData;
	/** Frames in each sequence. */
	public int[] frameCounts;
	/** Per sequence: pairs of frame, duration in updates. */
	public int[][] frameTimings;
	/** Per sequence: velocity x, y, acceleration x, y. */
	public int[] motionTable;
	/** Per sequence: the sequence chained when it ends; the number of sequences removes the actor. */
	public int[] nextSequences;

	/**
	 * Reads one animation: a byte texture index; a byte frame count, then per frame the shorts
	 * source x, source y, width, height, the signed bytes x and y of the top left corner relative
	 * to the actor, and the signed bytes left, top, right, bottom of its collision box; a byte
	 * sequence count, then per sequence a byte frame count n, n pairs of bytes frame and duration,
	 * a byte chained sequence and the signed bytes velocity x, y, acceleration x, y.
	 */
	public void load(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		type = data.readUnsignedByte();
		int frames = data.readUnsignedByte();
		// Six shorts per frame (source x, y, width, height, corner x, corner y), so frame f starts
		// at f * 6.
		frameRects = new short[frames * 6];
		frameBoxData = new byte[frames * 4];
		for (int f = 0; f < frames; f++) {
			for (int k = 0; k < 4; k++) {
				// k 0..3 are source x, source y, width and height, read as signed shorts.
				frameRects[f * 6 + k] = data.readShort();
			}
			// The corner offsets are read as signed bytes and widened to short, so each lies in
			// -128..127.
			frameRects[f * 6 + 4] = data.readByte();
			frameRects[f * 6 + 5] = data.readByte();
			// Four box bytes go straight into place at f * 4; readFully throws EOFException if the
			// stream ends first.
			data.readFully(frameBoxData, f * 4, 4);
		}
		int sequences = data.readUnsignedByte();
		frameCounts = new int[sequences];
		frameTimings = new int[sequences][];
		motionTable = new int[sequences * 4];
		nextSequences = new int[sequences];
		for (int s = 0; s < sequences; s++) {
			frameCounts[s] = data.readUnsignedByte();
			// Two ints per frame, frame then duration, so step i is at i * 2.
			frameTimings[s] = new int[frameCounts[s] * 2];
			for (int i = 0; i < frameTimings[s].length; i++) {
				frameTimings[s][i] = data.readUnsignedByte();
			}
			// Stored as read and not checked against the sequence count; the test data keeps 5
			// with only three sequences.
			nextSequences[s] = data.readUnsignedByte();
			for (int k = 0; k < 4; k++) {
				// Signed bytes: each velocity and acceleration lies in -128..127.
				motionTable[s * 4 + k] = data.readByte();
			}
		}
	}

	/** The frame shown at step i of sequence seq, or -1 for none. */
	public int frameAt(int seq, int i) {
		// A sequence or step out of range gives -1, which drawFrame treats as nothing to draw.
		if (seq < 0 || seq >= frameCounts.length || i < 0 || i >= frameCounts[seq]) {
			return -1;
		}
		// i << 1 is i * 2, the frame half of pair i; for sequence 1 of the test data, step 1 reads
		// index 2, frame 0.
		return frameTimings[seq][i << 1];
	}

	/** Draws frame around x, y: mirrored, flipped or turned as asked; frame -1 draws nothing. */
	public void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, boolean turn, int frame) {
		Image img = GameCanvas.textureImages[type];
		// This check runs before frame indexes frameRects, so -1 never reaches it.
		if (frame < 0 || img == null) {
			return;
		}
		int p = frame * 6;
		int w = frameRects[p + 2];
		int h = frameRects[p + 3];
		// A mirror reflects the frame about the actor: offset -4 and width 8 gives -(-4) - 8 = -4,
		// while offset 0 gives -8.
		int left = flipX ? -frameRects[p + 4] - w : frameRects[p + 4];
		int top = flipY ? -frameRects[p + 5] - h : frameRects[p + 5];
		Painter.drawSpriteFlipped(x + left, y + top, w, h, frameRects[p], frameRects[p + 1], img, g,
				Painter.flipFlags(flipX, flipY, turn));
	}
}
