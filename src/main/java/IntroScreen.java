/**
 * The loading screen between two screens: one step a frame it loads the next screen's images,
 * then runs its load steps, drawing the progress, and finally shows it.
 */
public class IntroScreen extends Screen {
	private Screen target = null;
	private int step = 0;

	public IntroScreen(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void start() {
		target = null;
		step = 0;
	}

	/**
	 * Becomes the current screen and starts loading to; from, the screen left, releases its
	 * images (it may be null at start-up).
	 */
	public void transitionTo(Screen from, Screen to) {
		// This becomes the current screen at once, so its update and render run for the whole
		// load.
		canvas.screen = this;
		if (from != null) {
			from.releaseResources();
		}
		target = to;
		step = 0;
		// Slots are reset before the first loadImage, so images fill from slot 0 in imagePaths
		// order.
		canvas.resetImageSlots();
	}

	private int totalSteps() {
		// One step per image plus one per load step.
		return target.imagePaths.size() + target.totalLoadCVals;
	}

	public void update() {
		// Idle after a screen is shown, until the next transitionTo.
		if (target == null) {
			return;
		}
		int images = target.imagePaths.size();
		if (step < images) {
			GameCanvas.loadImage(target.imagePaths.elementAt(step));
		} else if (step < totalSteps()) {
			target.enterStage(step - images);
		}
		// The count rises after the work, so the bar reaches the total only as the screen is
		// shown; with no images and no load steps the first update shows it.
		if (++step >= totalSteps()) {
			Screen shown = target;
			// Cleared first, so a transitionTo made from onShow keeps its own target.
			target = null;
			shown.loadImages();
			shown.loaded = true;
			canvas.screen = shown;
			shown.onShow();
		}
	}

	public void render() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 320);
		if (target != null) {
			GameCanvas.drawProgressBar(graphics, step, totalSteps(), 20, 290, 200, 8);
		}
	}
}
