/**
 * The first screen the start-up transition loads: it has no art of its own and leads on to the
 * title list.
 */
public class FrameLayout extends Screen {
	public FrameLayout(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void update() {
		// The title list's start screen is prepared before loading towards it begins.
		canvas.menuScreen.showStartScreen();
		canvas.introScreen.transitionTo(this, canvas.menuScreen);
	}

	public void render() {
	}
}
