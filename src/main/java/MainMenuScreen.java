/*
 * Runs the title and pre-game menus of a 240x320 canvas game. update reads key presses and moves
 * the inherited state field between the title list, the tank-choice tabs, the help and credits
 * pages, the stage intro and stage select, and render draws whichever state is current. Every
 * route into play ends in enterGame, which resets the shared game scene and hands off through the
 * intro screen's transition. Progress is shared through static fields of GameScene and Actor,
 * which loadSave fills from a stored record. The title page also animates a fire strip and rising
 * sparks, held in buffers built on first use.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * States used here: 1 sub-menu, 2 title list, 3 tank tabs, 4 help pages, 5 credits, 7 stage intro,
 * 16 stage select, 21 score overlay; render draws nothing for any other value.
 */
public class MainMenuScreen extends Screen {
	/**
	 * Each sprite takes one canvas image slot in loadImages, in the same order as the seven paths
	 * the constructor adds to imagePaths.
	 */
	private SizedImage backgroundSprite = null;
	private SizedImage panelSprite = null;
	private SizedImage iconSprite0 = null;
	private SizedImage iconSprite1 = null;
	private SizedImage iconSprite2 = null;
	private SizedImage loadingSprite = null;
	private SizedImage logoSprite = null;
	/**
	 * Eight title entries indexed by selectedItem; the up and down keys step over entries 3 and 4.
	 */
	private String[] menuItems = null;
	/**
	 * Static because the static drawChoiceList reads it; it holds two labels, matching the 0/1
	 * toggle of selectedChoice.
	 */
	public static String[] choiceLabels = null;
	public int selectedItem = 0;
	public static int selectedChoice = 0;
	private int pageIndex = 0;
	/**
	 * Set when a tank is confirmed from state 3. It makes beginNewGame start at stage 5, and it
	 * makes render skip drawing the stage intro and press the soft key itself.
	 */
	public static boolean storyMode = false;
	private boolean pendingReset = false;
	/**
	 * While true, update handles only the dialog's two keys, and drawTitle draws the framed prompt
	 * instead of the menu.
	 */
	private boolean confirmDialog = false;
	/**
	 * Chosen by title entry 2; when the tab flash ends, drawTabs goes to stage select (state 16)
	 * instead of starting a new game.
	 */
	private boolean startingGame = false;
	/**
	 * Set by openHelp; leaving help returns to the title list only when it is 0.
	 */
	public int pendingAction = 0;
	public int menuMode = 0;
	/**
	 * Makes showStartScreen raise GameCanvas.resumeRequested only on its first call.
	 */
	private boolean logoShown = false;
	/**
	 * Starts at 1, so the first sub-menu visit shows the two-choice list.
	 */
	private int subState = 1;
	private int menuCursor = 0;
	/**
	 * Stage picked in state 16, wrapping within 0..maxLevel.
	 */
	public int slotIndex = 0;
	/**
	 * Copied from GameScene.stage right after loadSave, so it bounds stage select by the saved
	 * stage.
	 */
	public int maxLevel = 0;
	public boolean loadRequested = false;
	public static boolean loadPending = false;
	public int[] xOffsets = { -1, 79, 157 };
	public int[] yOffsets = { 57, 26, 57 };
	public int tabIndex = 0;
	public int spare = 0;
	public int frameCounter = 0;
	/**
	 * One row per tab and one entry per caption row, giving the number of stars drawn; for example
	 * tab 1 shows 1, 3 and 2 stars.
	 */
	public int[][] tabColumns = {
			{ 2, 2, 2 },
			{ 1, 3, 2 },
			{ 2, 1, 3 }
	};
	public Image starImage;
	/**
	 * Set to 10 on confirm in the tab screens and counted down once per drawTabs call; key input
	 * there is ignored until it reaches 0, when the chosen action runs.
	 */
	public int transitionTimer = 0;
	public int fireStep = 0;
	/**
	 * Fire buffers stay null until the first drawFire and are dropped again by releaseResources,
	 * which makes the next drawFire rebuild them.
	 */
	public int[] firePalette = null;
	public byte[] heatBuffer = null;
	public byte[] heatBufferNext = null;
	public int[] firePixels = null;
	public static final int[] starColors = { 16178818, 14468982, 12627300, 9338953, 8788493 };
	/**
	 * Each spark holds x, y, upward speed, colour and a signed horizontal drift counter.
	 */
	public static int[][] particles = new int[20][5];
	public static int saveFieldCount = 2;

	/**
	 * The save is read here so that saveSlot and stage are known before the title chooses its
	 * default entry.
	 */
	public MainMenuScreen(GameCanvas canvas) {
		this.canvas = canvas;
		imagePaths = new Vector<String>();
		imagePaths.addElement("/logo.png");
		imagePaths.addElement("/tiezi.png");
		imagePaths.addElement("/p1.png");
		imagePaths.addElement("/p2.png");
		imagePaths.addElement("/p3.png");
		imagePaths.addElement("/g.png");
		imagePaths.addElement("/gate.png");
		loaded = false;
		timer = 0;
		loadSave();
	}

	public void loadImages() {
		backgroundSprite = canvas.nextImageSlot();
		panelSprite = canvas.nextImageSlot();
		iconSprite0 = canvas.nextImageSlot();
		iconSprite1 = canvas.nextImageSlot();
		iconSprite2 = canvas.nextImageSlot();
		loadingSprite = canvas.nextImageSlot();
		logoSprite = canvas.nextImageSlot();
		// Labels come from the canvas text table by id; the order fixes which selectedItem value
		// runs which action in update.
		menuItems = new String[] {
				GameCanvas.getText(42),
				GameCanvas.getText(27),
				GameCanvas.getText(44),
				GameCanvas.getText(28),
				GameCanvas.getText(46),
				GameCanvas.getText(30),
				GameCanvas.getText(48),
				GameCanvas.getText(32)
		};
		choiceLabels = new String[] {
				GameCanvas.getText(51),
				GameCanvas.getText(52)
		};
	}

	public void enterStage(int slot) {
	}

	public void releaseResources() {
		menuItems = null;
		firePalette = null;
		heatBuffer = null;
		heatBufferNext = null;
		firePixels = null;
		if (canvas != null) {
			canvas.resetImageSlots();
		}
	}

	/**
	 * The confirm dialog is checked before the state switch, so no other menu reacts to keys while
	 * it is open.
	 */
	public void update() {
		if (confirmDialog) {
			// Cancelling only closes the dialog and returns to the title list.
			if (GameCanvas.isKeyPressed(65536)) {
				state = 2;
				confirmDialog = false;
			}
			// Confirming writes saveSlot 1 through saveProgress, clears the load flags and opens
			// the tank choice, the same path entry 0 takes directly when saveSlot is already 1.
			if (GameCanvas.isKeyPressed(32768)) {
				startingGame = false;
				GameCanvas.pendingCount = 0;
				GameScene.saveSlot = 1;
				GameScene.saveProgress();
				showTankChoice();
				loadRequested = false;
				loadPending = false;
				Actor.needsMessage = false;
				confirmDialog = false;
				GameScene.lastStage = false;
			}
		} else {
			switch (state) {
				case 1:
					updateSubState();
					break;
				case 2:
					if (GameCanvas.isKeyPressed(1024)) {
						// Wraps at both ends and steps over entries 3 and 4: moving up from 5
						// gives 4, then 3, landing on 2; moving down from 2 lands on 5.
						selectedItem = selectedItem == 0 ? menuItems.length - 1 : selectedItem - 1;
						if (selectedItem == 4) {
							--selectedItem;
						}

						if (selectedItem == 3) {
							--selectedItem;
						}
					} else if (GameCanvas.isKeyPressed(2048)) {
						selectedItem = selectedItem == menuItems.length - 1 ? 0 : selectedItem + 1;
						if (selectedItem == 3) {
							++selectedItem;
						}

						if (selectedItem == 4) {
							++selectedItem;
						}
					} else {
						if (GameCanvas.isKeyPressed(32768) || GameCanvas.isKeyPressed(16384)) {
							// With saveSlot 1, entry 0 goes straight to the tank choice and
							// entries 1 and 2 do nothing; otherwise entry 0 first asks for
							// confirmation.
							switch (selectedItem) {
								case 0:
									if (GameScene.saveSlot == 1) {
										startingGame = false;
										showTankChoice();
										loadRequested = false;
										loadPending = false;
										Actor.needsMessage = false;
										return;
									}

									// Loads the prompt into the canvas text area; drawTitle frames
									// it while confirmDialog is set.
									canvas.setText(GameCanvas.getText(53), 214, 320, null);
									confirmDialog = true;
									break;
								case 1:
									if (GameScene.saveSlot == 1) {
										return;
									}

									startingGame = false;
									storyMode = false;
									Actor.needsMessage = false;
									loadPending = false;
									// The save is reloaded before entering so GameScene.stage,
									// used as the score index just below, comes from the stored
									// record.
									loadSave();
									enterGame();
									GameScene.stageScores[GameScene.stage] = 0;
									loadRequested = false;
									// Fresh effect and crater arrays so nothing from an earlier
									// session is carried into the continued game.
									GameScene.effectSlots = new int[50][2];
									Actor.craters = new int[30][2];
									Actor.lowHealth = false;
									break;
								case 2:
									if (GameScene.saveSlot == 1) {
										return;
									}

									// startingGame makes the end of the tab flash lead to stage
									// select rather than a new game.
									storyMode = false;
									startingGame = true;
									state = 3;
									break;
								case 3:
									state = 1;
									break;
								case 4:
									state = 21;
									break;
								case 5:
									openHelp(0);
									break;
								case 6:
									showCredits();
									break;
								case 7:
									canvas.exitRequested = true;
							}
						}
					}
					break;
				case 3:
					// Keys are ignored during the flash so the tab cannot change before drawTabs
					// acts on it.
					if (transitionTimer > 0) {
						return;
					}

					if (GameCanvas.isKeyPressed(1024)) {
						tabIndex = tabIndex == 0 ? 2 : tabIndex - 1;
					}

					if (GameCanvas.isKeyPressed(2048)) {
						tabIndex = tabIndex == 2 ? 0 : tabIndex + 1;
					}

					if (GameCanvas.isKeyPressed(16384) || GameCanvas.isKeyPressed(32768)) {
						// Only starts the 10-frame flash; drawTabs finishes the transition when
						// the timer runs out.
						transitionTimer = 10;
					} else if (GameCanvas.isKeyPressed(65536)) {
						showStartScreen();
					}
					break;
				case 4:
					if (GameCanvas.isKeyPressed(32768) || GameCanvas.isKeyPressed(16384)) {
						// Pages cycle 0, 1, 2 and back to 0, showing text ids 23 to 25.
						pageIndex = pageIndex == 2 ? 0 : pageIndex + 1;
						String text = GameCanvas.getText(23 + pageIndex);
						this.canvas.setText(text, 230, 290 - GameCanvas.lineHeight, null);
					} else if (GameCanvas.isKeyPressed(65536)) {
						// With pendingAction 0 the help returns to the title list; otherwise it
						// goes on to the game scene.
						if (pendingAction == 0) {
							showStartScreen();
						} else {
							this.canvas.gameScene.reset();
							this.canvas.introScreen.transitionTo(this, this.canvas.gameScene);
						}
					}
					break;
				case 5:
					if (GameCanvas.isKeyPressed(65536) || GameCanvas.isKeyPressed(32768)) {
						showStartScreen();
					}
					break;
				case 7:
					if (GameCanvas.isKeyPressed(65536)) {
						showStartScreen();
					}

					// Without a confirm key the state ends here; with one, the game starts and,
					// outside story mode, saveSlot 0 is stored first.
					if (!GameCanvas.isKeyPressed(16384) && !GameCanvas.isKeyPressed(32768)) {
						break;
					}

					enterGame();
					if (!storyMode) {
						GameScene.saveSlot = 0;
						GameScene.saveProgress();
					}

					GameScene.fireMode = 99;
					break;
				case 16:
					updateSlotInput();
					break;
				case 21:
					if (GameCanvas.isKeyPressed(65536)) {
						state = 2;
					}
			}
		}
	}

	/**
	 * The scene is reset before the transition so it starts from a clean state.
	 */
	public void enterGame() {
		canvas.gameScene.reset();
		canvas.introScreen.transitionTo(this, canvas.gameScene);
	}

	public void showTankChoice() {
		state = 3;
	}

	public void showCredits() {
		String content = "坦克大战-海湾战争\n版本(v1.00)\n客服:010-12345678";
		canvas.setText(content, 230, 290 - GameCanvas.lineHeight, null);
		state = 5;
	}

	public void openHelp(int action) {
		pendingAction = action;
		canvas.setText(GameCanvas.getText(23), 230, 290 - GameCanvas.lineHeight, null);
		state = 4;
	}

	/**
	 * Mode 1 also clears both bomb actors; the intro text id equals the current stage number.
	 */
	public void showStageIntro(int mode) {
		menuMode = mode;
		if (menuMode == 1) {
			Actor.bombActor = null;
			Actor.bombActor2 = null;
		}

		canvas.setText(GameCanvas.getText(0 + GameScene.stage), 140, 270 - GameCanvas.lineHeight, null);
		state = 7;
	}

	/**
	 * Story mode starts at stage 5 and other play at stage 0; scores, effects and craters are all
	 * reallocated before the intro text is loaded.
	 */
	public void beginNewGame(int mode) {
		menuMode = mode;
		if (storyMode) {
			GameScene.stage = 5;
		} else {
			GameScene.stage = 0;
		}

		GameScene.stageScores = new int[5];
		GameScene.effectSlots = new int[50][2];
		Actor.craters = new int[30][2];
		Actor.lowHealth = false;
		canvas.setText(GameCanvas.getText(0 + GameScene.stage), 140, 270 - GameCanvas.lineHeight, null);
		state = 7;
	}

	public void onShow() {
	}

	public void showStartScreen() {
		if (!logoShown) {
			GameCanvas.resumeRequested = true;
			logoShown = true;
		}

		// The default entry is 0 when saveSlot is 1 and 1 otherwise.
		selectedItem = GameScene.saveSlot == 1 ? 0 : 1;
		pageIndex = 0;
		imageIndex = 0;
		state = 2;
	}

	public void render() {
		switch (state) {
			case 1:
				renderSubState();
				break;
			case 2:
				drawTitle();
				break;
			case 3:
				clearScreen();
				drawTabs();
				drawSoftKeys(graphics, GameCanvas.getText(54), GameCanvas.getText(56));
				break;
			case 4:
			case 5:
				clearScreen();
				// Header strip taken from panelSprite at source y 176 for credits and 154 for
				// help.
				Painter.drawImageClipped(73, 5, 94, 22, 0, state == 5 ? 176 : 154, panelSprite.image, graphics);
				canvas.paintText(graphics, 5, 30, null);
				if (state == 4) {
					graphics.drawString(
							"" + (pageIndex + 1) + "/3",
							120 - GameCanvas.textFont.stringWidth("" + pageIndex + "/3") / 2,
							320 - GameCanvas.lineHeight,
							20);
				}

				drawSoftKeys(graphics, state == 5 ? GameCanvas.getText(54) : GameCanvas.getText(55),
						GameCanvas.getText(56));
				break;
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 17:
			case 18:
			case 19:
			case 20:
			default:
				break;
			case 7:
			case 16:
				// In story mode state 7 draws nothing and instead presses the soft key and
				// resets lives and bombs itself.
				if (storyMode && state == 7) {
					canvas.keyPressed(-6);
					GameScene.lives = 2;
					GameScene.bombs = 2;
					Actor.lowHealth = false;
					Actor.gameOver = false;
					if (Actor.player != null) {
						Actor.player.health = Actor.player.maxHealth;
					}
				} else {
					// The marker row is the stage in the intro and slotIndex in stage select. Its
					// y is the logo top plus a fifth of the logo height times (4 - sel), so stage
					// 4 sits in the top fifth and stage 0 in the bottom one; with a 200-pixel
					// logo, stage 0 lands 160 pixels below the top.
					int sel = state == 7 ? GameScene.stage : slotIndex;
					clearScreen();
					Painter.drawImageClipped(8, 320 - logoSprite.getHeight() >> 1, logoSprite.getWidth(),
							logoSprite.getHeight(), 0, 0, logoSprite.image, graphics);
					if (tabIndex == 0) {
						Painter.drawImageClipped(10 + logoSprite.getWidth(),
								(320 - logoSprite.getHeight() >> 1) + logoSprite.getHeight() / 5 * (4 - sel), 20, 29,
								29, 0, iconSprite0.image, graphics);
					} else if (tabIndex == 1) {
						Painter.drawImageClipped(10 + logoSprite.getWidth(),
								(320 - logoSprite.getHeight() >> 1) + logoSprite.getHeight() / 5 * (4 - sel), 24, 32,
								32, 0, iconSprite1.image, graphics);
					} else {
						Painter.drawImageClipped(10 + logoSprite.getWidth(),
								(320 - logoSprite.getHeight() >> 1) + logoSprite.getHeight() / 5 * (4 - sel), 24, 29,
								29, 0, iconSprite2.image, graphics);
					}

					// Hatches every second row over the top (4 - maxLevel) fifths of the logo, the
					// rows of stages above maxLevel; with maxLevel 2 the rows of stages 4 and 3
					// are covered.
					if (state == 16) {
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(10066329);
						int baseY = (320 - logoSprite.getHeight() >> 1) + 1;
						for (int y = 0; y < (4 - maxLevel) * logoSprite.getHeight() / 5; y += 2) {
							graphics.drawLine(9, baseY + y, 7 + logoSprite.getWidth(), baseY + y);
						}
					}

					// Stage title strip from panelSprite at source y 22 + sel * 22.
					Painter.drawImageClipped(82, 20, 70, 22, 0, 22 + sel * 22, panelSprite.image, graphics);
					canvas.paintText(graphics, 100, 50, null);
					drawSoftKeys(graphics, GameCanvas.getText(54), GameCanvas.getText(56));
					int randomValue = GameCanvas.nextRandom();
					// The arrows appear only when more than one stage can be chosen.
					if (state == 16 && maxLevel > 0) {
						GameCanvas.drawTriangleArrow(graphics, 0, 105, 308, 5, randomValue);
						GameCanvas.drawTriangleArrow(graphics, 1, 127, 308, 5, randomValue);
					}
				}

				return;
			case 21:
				drawOverlay();
		}

	}

	/**
	 * State 1 is split into three pages by subState, and updateSubState moves between them.
	 */
	private void renderSubState() {
		clearScreen();
		switch (subState) {
			case 0:
				drawOptionsPage();
				break;
			case 1:
				drawChoiceList();
				break;
			case 2:
				drawMainMenu();
		}

	}

	/**
	 * Only the caption of text id 28 is drawn, coloured by whether menuCursor is 0.
	 */
	private void drawOptionsPage() {
		int highlight = 59107;
		int top = 80;
		graphics.setFont(GameCanvas.textFont);
		if (menuCursor == 0) {
			graphics.setColor(highlight);
		} else {
			graphics.setColor(43, 162, 147);
		}

		graphics.drawString(GameCanvas.getText(28), 120, top + 70, 17);
		if (menuCursor == 1) {
			graphics.setColor(highlight);
		} else {
			graphics.setColor(43, 162, 147);
		}

		drawSoftKeys(graphics, GameCanvas.getText(54), GameCanvas.getText(56));
	}
	/**
	 * Static, so it reads only static fields: the prompt, both labels, then the selected label
	 * redrawn in the highlight colour.
	 */
	public static void drawChoiceList() {
		int highlight = 59107;
		int outlineColor = 22193;
		int top = 80;
		graphics.setFont(GameCanvas.textFont);
		Painter.drawWrappedText(GameCanvas.getText(57), graphics, 120, top, 240, outlineColor, highlight);
		graphics.setColor(43, 162, 147);
		for (int i = 0; i < choiceLabels.length; ++i) {
			graphics.drawString(choiceLabels[i], 120, top + (i + 1) * 21, 17);
		}

		graphics.setColor(highlight);
		graphics.drawString(choiceLabels[selectedChoice], 120, top + (selectedChoice + 1) * 21, 17);
		graphics.setColor(0xFFFFFF);

		// Six vertical lines shrinking from 11 pixels to 1 form a right-pointing triangle left of
		// the selected label, centred 8 pixels below the label's top.
		for (int i = 0; i < 6; ++i) {
			graphics.drawLine(104 + i, top + (selectedChoice + 1) * 21 - (5 - i) + 8, 104 + i,
					top + (selectedChoice + 1) * 21 + (5 - i) + 8);
		}

		drawSoftKeys(graphics, GameCanvas.getText(54), GameCanvas.getText(56));
	}
	/**
	 * Input for the three state-1 pages; page 2 mirrors state 3, but its back key returns to page
	 * 0 instead of the title.
	 */
	private void updateSubState() {
		switch (subState) {
			case 0:
				if (GameCanvas.isKeyPressed(65536)) {
					showStartScreen();
				}

				if (GameCanvas.isKeyPressed(32768) || GameCanvas.isKeyPressed(16384)) {
					subState = 1;
				}
				break;
			case 1:
				if (GameCanvas.isKeyPressed(65536)) {
					state = 2;
				}

				if (GameCanvas.isKeyPressed(4096) || GameCanvas.isKeyPressed(8192)) {
					selectedChoice = selectedChoice == 0 ? 1 : 0;
				}

				// Either choice returns to the title list, so selectedChoice only changes what is
				// highlighted.
				if (GameCanvas.isKeyPressed(32768) || GameCanvas.isKeyPressed(16384)) {
					if (selectedChoice == 0) {
					}
					state = 2;
				}
				break;
			case 2:
				if (transitionTimer > 0) {
					return;
				}

				// Back and confirm are both checked in the same frame, and the tab keys are read
				// after them.
				if (GameCanvas.isKeyPressed(65536)) {
					subState = 0;
				}

				if (GameCanvas.isKeyPressed(32768) || GameCanvas.isKeyPressed(16384)) {
					transitionTimer = 10;
				}

				if (GameCanvas.isKeyPressed(1024)) {
					tabIndex = tabIndex == 0 ? 2 : tabIndex - 1;
				}

				if (GameCanvas.isKeyPressed(2048)) {
					tabIndex = tabIndex == 2 ? 0 : tabIndex + 1;
				}
		}

	}

	private void drawMainMenu() {
		drawTabs();
		drawSoftKeys(graphics, GameCanvas.getText(54), GameCanvas.getText(56));
	}

	/**
	 * Back and confirm are both tested in the same call. Confirm copies slotIndex into
	 * GameScene.stage and sets both load flags after enterGame.
	 */
	private void updateSlotInput() {
		if (GameCanvas.isKeyPressed(65536)) {
			showStartScreen();
		}

		if (GameCanvas.isKeyPressed(16384) || GameCanvas.isKeyPressed(32768)) {
			GameScene.stage = slotIndex;
			GameScene.effectSlots = new int[50][2];
			Actor.craters = new int[30][2];
			enterGame();
			loadRequested = true;
			loadPending = true;
		}

		if (GameCanvas.isKeyPressed(4096)) {
			// Wraps at maxLevel: with maxLevel 2 the sequence is 0, 1, 2, 0, and the intro text
			// follows the new value.
			slotIndex = slotIndex == maxLevel ? 0 : slotIndex + 1;
			canvas.setText(GameCanvas.getText(0 + slotIndex), 140, 270 - GameCanvas.lineHeight, null);
		}

		if (GameCanvas.isKeyPressed(8192)) {
			// Moves the other way and wraps from 0 to maxLevel.
			slotIndex = slotIndex == 0 ? maxLevel : slotIndex - 1;
			canvas.setText(GameCanvas.getText(0 + slotIndex), 140, 270 - GameCanvas.lineHeight, null);
		}

	}

	private void drawOverlay() {
		// The overlay belongs to GameCanvas.nameInput; this screen only waits for the back key in
		// state 21.
		GameCanvas.nameInput.renderScores(graphics);
	}

	private void drawTitle() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// The background is rescaled to 240x320 by scaleImage on each call.
		Image image = scaleImage(this.backgroundSprite.image, 240, 320);
		Painter.drawImageClipped(0, 0, image.getWidth(), image.getHeight(), 0, 0, image, graphics);
		graphics.setClip(0, 0, 240, 320);
		// The fire strip covers the bottom 21 rows.
		drawFire(graphics, 240, 21);
		if (confirmDialog) {
			// Frame and text are centred on the screen using the size of the text loaded into the
			// canvas.
			GameCanvas.drawFrame(graphics, 240 - canvas.textWidth - 10 >> 1,
					(320 - canvas.textHeight >> 1) - 3,
					canvas.textWidth + 10,
					canvas.textHeight + 6);
			canvas.paintText(graphics, 240 - canvas.textWidth - 4 >> 1, 320 - canvas.textHeight >> 1,
					null);
			drawSoftKeys(graphics, GameCanvas.getText(51), GameCanvas.getText(52));
		} else {
			graphics.setColor(16777215);
			int y = 160 + GameCanvas.lineHeight;
			graphics.setFont(GameCanvas.textFont);
			Painter.drawWrappedText(menuItems[selectedItem], graphics, 120, y, 240, 22193, 59107);
			int randomValue = GameCanvas.nextRandom();
			GameCanvas.drawTriangleArrow(graphics, 2,
					120 - (GameCanvas.textFont.stringWidth(menuItems[selectedItem]) >> 1) - 10, y + 8, 5, randomValue);
			GameCanvas.drawTriangleArrow(graphics, 3,
					120 + (GameCanvas.textFont.stringWidth(menuItems[selectedItem]) >> 1) + 5, y + 8, 5, randomValue);

			// The left soft key is hidden only while entry 1 or 2 is shown with saveSlot 1, the
			// case in which update ignores those entries.
			if (selectedItem != 1 && selectedItem != 2 || GameScene.saveSlot != 1) {
				drawSoftKeys(graphics, GameCanvas.getText(54), "");
			}

		}
	}

	// Nearest-neighbour scaling of an image to the given size.
	public static Image scaleImage(Image image, int dstWidth, int dstHeight) {
		// Builds a source-row index for each destination row and a source-column index for each
		// destination column, then copies pixels through them.
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rowMap = new int[dstHeight];
		int[] colMap = new int[dstWidth];
		int srcY = 0;
		int dstY = 0;
		int srcAcc = 0;
		int dstAcc = 0;
		// Both counters advance by their own size for max(source, destination) steps, and an index
		// moves on when its accumulator passes that maximum. Scaling 160 rows to 320 maps
		// destination rows 0 and 1 to source row 0, rows 2 and 3 to row 1, and so on.
		int maxH = height > dstHeight ? height : dstHeight;

		for (int i = 0; i <= maxH; ++i) {
			rowMap[dstY] = srcY;
			srcAcc += height;
			dstAcc += dstHeight;
			if (srcAcc > maxH) {
				srcAcc -= maxH;
				++srcY;
			}

			if (dstAcc > maxH) {
				dstAcc -= maxH;
				++dstY;
			}
		}

		int srcX = 0;
		int dstX = 0;
		int srcAccX = 0;
		int dstAccX = 0;
		int maxW = width > dstWidth ? width : dstWidth;

		for (int j = 0; j <= maxW; ++j) {
			colMap[dstX] = srcX;
			srcAccX += width;
			dstAccX += dstWidth;
			if (srcAccX > maxW) {
				srcAccX -= maxW;
				++srcX;
			}

			if (dstAccX > maxW) {
				dstAccX -= maxW;
				++dstX;
			}
		}

		Image scaled = Image.createImage(dstWidth, dstHeight);
		Graphics scaledGraphics = scaled.getGraphics();
		int lastSrcY = -1;
		int[] rowBuf = new int[width];
		int[] outRow = new int[dstWidth];
		int[] prevRow = new int[dstWidth];

		// When consecutive destination rows map to the same source row, the previous output row is
		// reused instead of reading the source again.
		for (int y = 0; y < dstHeight; ++y) {
			int pixelY;
			if (lastSrcY == rowMap[y]) {
				System.arraycopy(prevRow, 0, outRow, 0, dstWidth);
			} else {
				pixelY = rowMap[y];
				image.getRGB(rowBuf, 0, width, 0, pixelY, width, 1);

				for (int x = 0; x < dstWidth; ++x) {
					outRow[x] = rowBuf[colMap[x]];
				}

				++pixelY;
			}

			System.arraycopy(outRow, 0, prevRow, 0, dstWidth);
			lastSrcY = rowMap[y];
			// Each row is drawn with alpha processing enabled, so source transparency carries
			// over.
			scaledGraphics.drawRGB(outRow, 0, dstWidth, 0, y, dstWidth, 1, true);
		}

		return scaled;
	}
	private void drawTabs() {
		String[] captions = new String[] {
				GameCanvas.getText(62),
				GameCanvas.getText(63),
				GameCanvas.getText(64)
		};
		String[] tabNames = new String[] {
				GameCanvas.getText(58),
				GameCanvas.getText(59),
				GameCanvas.getText(60)
		};
		// The star image is loaded on first use; a failed load leaves it null and is retried on
		// the next call.
		if (starImage == null) {
			try {
				starImage = Image.createImage("/star.png");
			} catch (Exception e) {
			}
		}
		// frameCounter wraps after 10000. When it is 3 or 6 modulo 11 the tank icon is raised one
		// pixel, giving a small bob.
		++frameCounter;
		if (frameCounter > 10000) {
			frameCounter = 0;
		}
		int bobOffset = 0;
		if (frameCounter % 11 == 3 || frameCounter % 11 == 6) {
			bobOffset = -1;
		}

		if (frameCounter % 11 == 4 || frameCounter % 11 == 7) {
			bobOffset = 0;
		}
		Painter.drawImageClipped(73, 5, 94, 22, 0, 220, panelSprite.image, graphics);
		graphics.setClip(0, 0, 240, 320);
		int tabWidth = 80;
		int tabH = GameCanvas.lineHeight + 3;
		int top = 30;
		int bottomBar = 22;
		if (transitionTimer > 0) {
			// Since the timer is tested before its decrement, the panel flashes when it reads 2, 3
			// or 7.
			if (transitionTimer > 1 && transitionTimer < 4 || transitionTimer > 6 && transitionTimer < 8) {
				graphics.setColor(155, 216, 249);
				graphics.fillRect(0, top + tabH, 239, 320 - top - tabH - bottomBar);
			}
		}
		for (int t = 0; t < tabNames.length; ++t) {
			graphics.setColor(16777215);
			// The selected tab is filled and the others are outlined. Each name is drawn twice,
			// one pixel apart, for a shadow.
			if (t == tabIndex) {
				graphics.setColor(192, 192, 192);
				graphics.fillRoundRect(1 + t * tabWidth, top + 1, tabWidth - 2, tabH, 8, 8);
			} else {
				graphics.drawRoundRect(0 + t * tabWidth, top, tabWidth, tabH, 8, 8);
			}

			graphics.setColor(15, 162, 240);
			graphics.drawString(tabNames[t], t * tabWidth + tabWidth / 2, top + 1, 17);
			graphics.setColor(16777215);
			graphics.drawString(tabNames[t], t * tabWidth + tabWidth / 2 + 1, top + 1 + 1, 17);
			graphics.drawString(captions[t], 40, top + tabH + 30 + t * (tabH + 4), 20);
		}
		graphics.setColor(16777215);
		graphics.drawRoundRect(0, top + tabH, 239, 320 - top - tabH - bottomBar, 8, 8);
		if (tabIndex == 0) {
			Painter.drawImageClipped(10, top + tabH + 30 + bobOffset, 20, 29, 29, 0, iconSprite0.image, graphics);
		}

		if (tabIndex == 1) {
			Painter.drawImageClipped(10, top + tabH + 30 + bobOffset, 24, 32, 32, 0, iconSprite1.image, graphics);
		}

		if (tabIndex == 2) {
			Painter.drawImageClipped(10, top + tabH + 30 + bobOffset, 24, 29, 29, 0, iconSprite2.image, graphics);
		}

		graphics.setClip(0, 0, 240, 320);
		int starOffset = 0;
		for (int col = 0; col < 3; ++col) {
			int count = tabColumns[tabIndex][col];
			// Stars for each caption row start at x 80, 13 pixels apart, with the count taken from
			// tabColumns.
			for (int starIndex = 0; starIndex < count; ++starIndex) {
				graphics.drawImage(starImage, 80 + starIndex * 13 + starOffset, top + tabH + 35 + col * (tabH + 4),
						0);
			}
		}

		// The countdown runs here in render, so a transition finishes only while the tab page is
		// drawn.
		if (transitionTimer > 0) {
			--transitionTimer;
			if (transitionTimer == 0) {
				// Stage select opens with maxLevel set to the saved stage after loadSave reloads
				// it.
				if (startingGame) {
					state = 16;
					loadSave();
					System.out.println("max==========" + maxLevel);
					maxLevel = GameScene.stage;
					Actor.needsMessage = false;
					canvas.setText(GameCanvas.getText(0 + slotIndex), 140, 270 - GameCanvas.lineHeight,
							null);
					return;
				}

				// From state 1 the tank is only recorded and the sub-menu returns to page 0; from
				// state 3 the tank starts a story-mode game.
				if (state == 1) {
					subState = 0;
					GameCanvas.chosenTank = (byte) tabIndex;
				} else if (state == 3) {
					storyMode = true;
					GameCanvas.chosenTank = (byte) tabIndex;
					beginNewGame(0);
				}

				GameScene.fireMode = 99;
			}
		}

	}
	/**
	 * Each label gets its own panel in a bottom corner, anchored bottom-left at x 2 or
	 * bottom-right at x 236; a label passed as the "" literal is skipped.
	 */
	public static void drawSoftKeys(Graphics graphics, String left, String right) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(GameCanvas.textFont);
		int rightX = 240 - GameCanvas.textFont.stringWidth(right) - 6;
		if (left != "") {
			drawPanel(graphics, 0, 320 - GameCanvas.lineHeight - 2, GameCanvas.textFont.stringWidth(left) + 6,
					GameCanvas.lineHeight + 2);
			graphics.setColor(0);
			graphics.drawString(left, 2, 318, 36);
		}

		if (right != "") {
			drawPanel(graphics, 240 - GameCanvas.textFont.stringWidth(right) - 6, 320 - GameCanvas.lineHeight - 2,
					GameCanvas.textFont.stringWidth(right) + 6, GameCanvas.lineHeight + 2);
			graphics.setColor(0);
			graphics.drawString(right, 236, 318, 40);
		}

	}

	/**
	 * Three fills, each one pixel smaller toward the bottom-right, leave a darker two-step edge on
	 * the right and bottom.
	 */
	public static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(0);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(6776939);
		graphics.fillRect(x, y, w - 1, h - 1);
		graphics.setColor(11843002);
		graphics.fillRect(x, y, w - 2, h - 2);
	}

	private void clearScreen() {
		graphics.setColor(729876);
		graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * The first call only allocates, seeds and runs 20 warm-up steps without drawing; later calls
	 * step once, map heat through the palette and draw the sparks.
	 */
	public void drawFire(Graphics graphics, int width, int height) {
		if (firePalette == null) {
			firePalette = new int[height << 1];
			// Two extra rows at the bottom give stepFire room to seed new heat.
			heatBuffer = new byte[(height + 2) * width];
			heatBufferNext = new byte[(height + 2) * width];
			int size = height << 1;
			Random random = new Random(System.currentTimeMillis());

			for (int i = 0; i < width * height; i++) {
				// Seeds are below 2 * height, so with height 21 every heat value stays within the
				// 42-entry palette and fits in a byte.
				heatBuffer[i] = (byte) Math.abs(random.nextInt() % size);
			}

			initFireGradient(height);
			firePixels = new int[width * (height + 2)];

			for (int i = 0; i < particles.length; i++) {
				particles[i][0] = 5 + Util.randomRange(0, 230);
				particles[i][1] = 310 - Util.randomRange(0, 20);
				particles[i][2] = Util.randomRange(0, 3) + 2;
				particles[i][3] = starColors[Util.randomRange(0, 3)];
				particles[i][4] = Util.randomRange(0, 20);
			}

			for (int i = 0; i < 20; i++) {
				stepFire(width, height);
			}
		} else {
			stepFire(width, height);

			int index = 0;
			for (int y = 0; y < height; y++) {
				int x = 0;

				while (x < width) {
					firePixels[index] = firePalette[heatBufferNext[index]];
					x++;
					index++;
				}
			}

			// Only the visible rows are drawn, ending at the bottom of the screen.
			graphics.drawRGB(firePixels, 0, width, 0, 320 - height, width, height, false);
			graphics.setClip(0, 0, 240, 320);

			for (int i = 0; i < particles.length; i++) {
				// Sparks rise by their speed. A nonzero drift moves x one pixel toward its sign
				// and counts down to 0, and then a new drift is drawn.
				particles[i][1] -= particles[i][2];
				if (particles[i][4] < 0) {
					particles[i][0]--;
					particles[i][4]++;
				} else if (particles[i][4] > 0) {
					particles[i][0]++;
					particles[i][4]--;
				} else {
					particles[i][4] = Util.randomRange(0, 20) - 10;
				}

				// A spark that leaves the top is respawned at y 300 with new position, speed,
				// colour and drift; only sparks still on screen are drawn.
				if (particles[i][1] < 0) {
					particles[i][0] = Util.randomRange(0, 240);
					particles[i][1] = 300;
					particles[i][2] = Util.randomRange(0, 3) + 2;
					particles[i][3] = starColors[Util.randomRange(0, 3)];
					particles[i][4] = Util.randomRange(-10, 10);
				} else {
					graphics.setColor(starColors[4]);
					graphics.drawLine(particles[i][0] - 1, particles[i][1], particles[i][0] + 1, particles[i][1]);
					graphics.drawLine(particles[i][0], particles[i][1] - 1, particles[i][0], particles[i][1] + 1);
					graphics.setColor(particles[i][3]);
					graphics.fillRect(particles[i][0], particles[i][1], 1, 1);
				}
			}
		}
	}
	/**
	 * The palette goes black to red over the first half-height entries, red to yellow up to
	 * height, then toward pale with blue rising from 128 to 255.
	 */
	private void initFireGradient(int height) {
		fillGradient(firePalette, 0, height >> 1, 0, 220, 0, 0, 0, 0);
		fillGradient(firePalette, height >> 1, height, 220, 220, 0, 220, 0, 0);
		fillGradient(firePalette, height, height << 1, 220, 220, 220, 220, 128, 255);
	}

	/**
	 * Linear interpolation over [from, to) with the end colour excluded; from 0 to 10 with red
	 * going 0 to 220, entry 5 gets red 110.
	 */
	private static void fillGradient(int[] colors, int from, int to, int r0, int r1, int g0, int g1, int b0, int b1) {
		int span = to - from;
		int dr = r1 - r0;
		int dg = g1 - g0;
		int db = b1 - b0;

		for (int i = 0; i < span; i++) {
			colors[from + i] = 0xFF000000 | r0 + i * dr / span << 16 | g0 + i * dg / span << 8 | b0 + i * db / span;
		}
	}
	private void stepFire(int width, int height) {
		int size = width * height;
		// A rotating pair of seed rows is copied into the two hidden rows below the visible area
		// as fresh fuel.
		int offset = ++fireStep % height * width;
		System.arraycopy(heatBuffer, offset, heatBufferNext, size, width << 1);

		// Each cell becomes the average of the cell two rows below and the three cells one row
		// below, minus 1, so heat rises and fades. The two extra rows keep these reads inside the
		// buffer.
		for (int i = width; i < size; i++) {
			int v = heatBufferNext[i + (width << 1)] + heatBufferNext[i - 1 + width] + heatBufferNext[i + width]
					+ heatBufferNext[i + 1 + width] >> 2;
			heatBufferNext[i] = v <= 0 ? 0 : (byte) (v - 1);
		}

	}
	/**
	 * The record holds two ints, the stage and then the save slot. Both are assigned only after
	 * both reads succeed, so a missing or short record leaves the statics unchanged, and a failed
	 * read is only logged.
	 */
	private void loadSave() {
		byte[] bytes = GameCanvas.readRecord("hanma");
		int[] values = new int[saveFieldCount];
		if (bytes != null) {
			try {
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
				values[0] = stream.readInt();
				values[1] = stream.readInt();
				GameScene.stage = values[0];
				GameScene.saveSlot = values[1];
			} catch (Exception e) {
				GameCanvas.logMessage(new StringBuffer().append("Game.readRMS has error: ").append(e).toString());
			}

		}
	}
}
