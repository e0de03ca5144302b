import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen that GameCanvas shows. GameCanvas calls update() then render() on every
 * frame; IntroScreen loads a screen's images and load steps before it is shown.
 */
public abstract class Screen {
	/** Graphics of the frame being painted; GameCanvas sets it before each frame. */
	public static Graphics graphics = null;

	/**
	 * Each subclass constructor sets this.
	 */
	public GameCanvas canvas = null;

	public int state = 0;

	/** Image paths loaded for this screen, in slot order. */
	public Vector<String> imagePaths = new Vector<String>();

	/**
	 * IntroScreen sets this after loadImages and before the screen becomes current and onShow
	 * runs.
	 */
	public boolean loaded = false;

	/** Number of load steps; enterStage is called for 0 .. totalLoadCVals-1. */
	public int totalLoadCVals = 0;

	public int timer = 0;

	public int imageIndex = 0;

	/** The images are in their slots: take them with nextImageSlot(). */
	public void loadImages() {
	}

	/** One load step. */
	public void enterStage(int step) {
	}

	/** The screen is left: its images are released. */
	public void releaseResources() {
	}

	/** The screen has loaded: runs once, before its first frame. */
	public void onShow() {
	}

	/** Each frame's logic. */
	public abstract void update();

	/** Each frame's drawing. */
	public abstract void render();
}
