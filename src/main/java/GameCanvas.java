/*
 * Runs the game on a full-screen canvas: a worker thread calls updateFrame about every 60 ms,
 * which repaints and waits for the paint, and paint snapshots the key bits gathered by keyPressed
 * and keyReleased before calling update and render on the current screen. The rest is state and
 * loaders used by the screens: image slots filled from png files or headerless bin images, indexed
 * resource files for texts, animations, maps and scenes, a fixed pool of actors bound to scene
 * records, a wrapping text box with scroll arrows, and single-record persistence in the record
 * store. Much of this state is static, so screens reach it without a canvas reference.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable {
	/** 退出请求标志：true时退出游戏 */
	public boolean exitRequested = false;

	/** 默认文本字体：小号比例字体 */
	public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Width of one wide sample glyph plus 2 pixels of spacing, fixed when the class loads.
	 */
	public static final int glyphWidth = textFont.stringWidth("衡") + 2;

	/**
	 * Line stride used by setText to decide which lines sit beside the image and by paintText to
	 * step down the lines.
	 */
	public static final int lineHeight = textFont.getHeight();

	/** MIDlet主程序引用 */
	public MainMIDlet midlet = null;

	/** 游戏线程 */
	public Thread thread = null;

	/** 当前画笔对象 */
	public Graphics graphics = null;

	/** 图片槽：已加载的图片槽数量 */
	public static short imageSlot = 0;
	/**
	 * One-based cursor for nextImageSlot; zero means no slot has been handed out since the last
	 * reset.
	 */
	public static short slotCursor = 0;

	/** Dynamically loaded image resources */
	public static SizedImage[] imageSlots = null;

	/**
	 * Screen that paint updates and renders; updateFrame skips the repaint while it is null, but
	 * paint and showNotify use it directly.
	 */
	public Screen screen;

	public static boolean active = true;
	public static boolean shown = false;

	public GameScene gameScene;
	public MainMenuScreen menuScreen;
	public FrameLayout startScreen;

	public IntroScreen introScreen;

	/**
	 * Key state is kept as bitmasks built from toGameKey values: pressed and released bits collect
	 * events since the last paint, held bits stay set until release.
	 */
	private static int heldKeys = 0;
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;
	/**
	 * Snapshot taken by snapshotKeys at the start of each paint; isKeyPressed and isKeyHeld read
	 * only these, so a frame sees a stable set of keys.
	 */
	private static int prevHeldKeys = 0;
	private static int prevPressedKeys = 0;
	private static int prevReleasedKeys = 0;
	/**
	 * While false, every press or release wipes the current key bits instead of recording them.
	 */
	public static boolean keysEnabled = true;

	public TileMap tileMap = null;

	public static NameInput nameInput;

	/** PNG文件头（签名 + IHDR块头）与IEND块，用于拼接bin格式图片 */
	public static final byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10,
			0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66,
			96, -126 };

	/** 已加载的图片数组 */
	public static Image images[] = null;
	/**
	 * Stream and reader kept open across successive loadImageSequence calls and dropped after the
	 * last image.
	 */
	public static InputStream binStream = null;
	public static DataInputStream binReader = null;
	/**
	 * Image count read from the first byte of the sequence file; the starting value only matters
	 * before the first call with index 0.
	 */
	public static int imageFileCount = 20;
	/**
	 * hideNotify moves a pending resumeRequested into resumeFlag, and showNotify turns it back
	 * into resumeRequested, so the request survives the canvas being hidden.
	 */
	public boolean resumeFlag;
	public static boolean resumeRequested = false;
	private int reserved = 0;
	public final boolean fixedFlag;
	/**
	 * These hold the character codes of the keypad keys, '0' to '9', '*' and '#', and never change
	 * after construction.
	 */
	public final int key0;
	public final int key1;
	public final int key2;
	public final int key3;
	public final int key4;
	public final int key5;
	public final int key6;
	public final int key7;
	public final int key8;
	public final int key9;
	public final int keyStar;
	public final int keyPound;

	public static Animation animations[] = null;

	public static Image textureImages[] = null;
	/**
	 * Pool of 55 actors built once by initGame; the first spriteCount entries are active, and
	 * activateSprite and deactivateSprite keep them packed at the front.
	 */
	public static Actor[] sprites = null;
	/**
	 * Maps each scene record to its pool slot, or -1 while the record has no active actor.
	 */
	public static byte[] spriteIndex = null;
	public static byte spriteCount = 0;
	/**
	 * Raw bytes of the current scene: a record count, then records each led by a two-byte size;
	 * byte 2 of a record is its kind, byte 4 its flags and bytes 10 to 17 its bounds.
	 */
	public static byte sceneData[] = null;
	/**
	 * Offset of each record's size prefix in sceneData; the field offsets used elsewhere are
	 * relative to it.
	 */
	public static int[] sceneOffsets = null;
	public static int sceneObjectCount;
	/**
	 * Resource names from the last entry of str.bin; textureImages has one entry per name, and
	 * loadTextureImage uses the same index for both.
	 */
	public static String stringTable[] = null;
	public static String altStrings[];
	/**
	 * One bitmask per addi.bin entry with bit n set when the entry uses an animation of type n.
	 */
	public static long animFlags[];
	public static long lastFlags = 0L;
	public static int pendingCount = 0;
	public static byte chosenTank = 0;
	/**
	 * Pool indices in drawing order, rebuilt by sortSprites on each drawSprites call.
	 */
	public int drawOrder[] = new int[50];
	/**
	 * Table of entry end offsets from the last openIndexedStream call, kept only until
	 * closeStream.
	 */
	private static byte[] indexData;
	private static int indexCount = 0;
	private static int randomSeed;
	public static String texts[];
	public static short shortBufferA[] = new short[300];
	public static short shortBufferB[] = new short[300];
	private static final char wrapChars[] = { '\n', ' ', '-' };
	/**
	 * Wrap results written by setText and read by paintText: line count, start and length pairs,
	 * and how many leading lines are shifted right by indentWidth.
	 */
	private int lineCount;
	private int lineOffsets[];
	private int indentedLineCount;
	private int maxLineWidth;
	public int textWidth;
	public int textHeight;
	public int scrollOffset;
	public int clipHeight;
	public int indentWidth;
	public String text;

	/**
	 * 游戏画布构造函数：初始化游戏资源和加载数据
	 * 
	 * @param midlet
	 *            MIDlet主程序
	 */
	public GameCanvas(MainMIDlet midlet) {
		indentedLineCount = 0;
		maxLineWidth = 0;
		textWidth = 0;
		textHeight = 1;
		scrollOffset = 0;
		clipHeight = 0;
		indentWidth = 0;

		fixedFlag = false;

		key0 = '0';

		key1 = '1';

		key2 = '2';

		key3 = '3';

		key4 = '4';

		key5 = '5';

		key6 = '6';

		key7 = '7';

		key8 = '8';

		key9 = '9';

		keyStar = '*';

		keyPound = '#';

		this.midlet = midlet;

		// The 15 slots are created once and reused; only their images change between loads.
		imageSlots = new SizedImage[15];

		int i = 0;

		for (i = 0; i < imageSlots.length; i++) {
			imageSlots[i] = new SizedImage();
		}

		// The name input is static and made only once, so later canvases share the first one.
		if (nameInput == null) {
			nameInput = new NameInput();
		}

		gameScene = new GameScene(this);
		menuScreen = new MainMenuScreen(this);
		introScreen = new IntroScreen(this);
		startScreen = new FrameLayout(this);

		// The screens are built first and initGame runs next, so the actor pool, texts and
		// animations exist before the intro screen starts.
		initGame();
		Painter.init();
		// The viewport matches the fixed 240 by 320 area that repaint, clipping and frames assume
		// throughout this class.
		Painter.setViewport(0, 0, 240, 320);
		introScreen.start();
		introScreen.transitionTo(null, startScreen);
	}

	/**
	 * 重置图片槽：清除所有图片引用，重置槽计数器
	 * 
	 * @see #loadImage
	 * @see #nextImageSlot
	 */
	public void resetImageSlots() {
		// 从最后一个槽开始逐个清除图片引用
		for (int i = imageSlots.length - 1; i >= 0; i--) {
			// Drops the image references so they can be collected; the slot objects themselves
			// stay in place.
			imageSlots[i].image = null;
		}
		// 重置槽计数器为0
		imageSlot = 0;
		slotCursor = 0;
	}

	/**
	 * 加载图片资源：支持png文件和bin格式文件，放入下一个图片槽
	 * 
	 * @param path
	 *            图片资源路径
	 * @return SizedImage 图片槽对象
	 * @see #nextImageSlot
	 */
	public static SizedImage loadImage(String path) {
		// The suffix picks the reader: names ending in bin use readBinImage, any other name goes
		// to Image.createImage.
		try {
			if (path.endsWith("bin")) {
				imageSlots[imageSlot].image = readBinImage(path);
			} else {
				imageSlots[imageSlot].image = Image.createImage(path);
			}

		} catch (Exception e) {
			// A failed load leaves the slot's old image in place, null after resetImageSlots, and
			// the slot still advances below.
			logMessage(new StringBuffer().append("Image not found").append(
					":= ").append(path).toString());
		}

		// Returns the filled slot and moves to the next one; with 15 slots, callers must reset
		// before a sixteenth load.
		return imageSlots[imageSlot++];
	}

	/**
	 * Builds a PNG in memory from a bin resource laid out as one skipped byte, a short data
	 * length, a short count of bytes to skip, then the image data.
	 */
	public static Image readBinImage(String path) throws IOException {

		byte[] imageBytes = null;
		InputStream inputStream = null;
		inputStream = GameCanvas.class.getResourceAsStream(path);
		Util.skipBytes(inputStream, 1);
		int imgDataLength = Util.readShort(inputStream);
		Util.skipBytes(inputStream, Util.readShort(inputStream));
		// The buffer holds the 16 leading header bytes, the data and the 12 trailing bytes; for
		// 1000 data bytes it is 1028 long, with data at 16 to 1015 and the tail at 1016 to 1027.
		imageBytes = new byte[pngHeader.length + imgDataLength];
		// pngHeader is 28 bytes long, so this copies its first 16 bytes to the front.
		System.arraycopy(pngHeader, 0, imageBytes, 0, pngHeader.length - 12);
		Util.readBytes(inputStream, imageBytes, 16, imgDataLength);
		System.arraycopy(pngHeader, pngHeader.length - 12, imageBytes,
				imageBytes.length - 12, 12);

		Image image = Image.createImage(imageBytes, 0,
				imageBytes.length);

		inputStream.close();
		inputStream = null;

		return image;
	}

	/**
	 * 加载图片序列：每次调用从资源文件读取一张图片，放入名称匹配的图片槽
	 * 
	 * @param resourceName
	 *            图片资源文件名
	 * @param imageNames
	 *            图片名称列表：用于匹配图片槽
	 * @param targetIndex
	 *            当前读取的图片序号
	 * @see #imageFileCount
	 */
	public static void loadImageSequence(String resourceName,
			Vector imageNames, int targetIndex) {
		// Must be called with targetIndex 0, 1, 2 and so on in order, because each call reads the
		// next entry from the same open stream; index 0 opens the stream, the last index closes
		// it.
		try {
			// 初始化资源流（仅首次调用时）
			if (targetIndex == 0) {
				// 获取资源流并读取图片数量
				binStream = GameCanvas.class.getResourceAsStream(
						resourceName);
				binReader = new DataInputStream(binStream);
				imageFileCount = binReader.readByte();
			}
			// 验证索引范围并处理图片加载
			if (targetIndex >= 0 && targetIndex < imageFileCount) {
				// 总长度：16字节头部 + 图片数据 + 12字节IEND块
				short pngDataLength = binReader.readShort();
				// Entries are a short data length, a UTF name and the data; the name gets a
				// leading slash so it can be compared with the names in imageNames.
				String imageName = "/" + binReader.readUTF();
				// The buffer fits the 16-byte head, the image data and the 12-byte IEND tail.
				final byte[] pngBuffer = new byte[pngHeader.length + pngDataLength];
				System
						.arraycopy(pngHeader, 0, pngBuffer, 0,
								pngHeader.length - 12);
				binReader.readFully(pngBuffer, 16, pngDataLength);
				System
						.arraycopy(pngHeader, pngHeader.length - 12, pngBuffer,
								pngBuffer.length - 12, 12);
				// 创建图片并存储到名称匹配的槽

				for (int imageLoop = 0; imageLoop < imageFileCount; imageLoop++) {
					if ((imageName).equals(imageNames.elementAt(imageLoop))) {

						imageSlots[imageLoop].image = Image.createImage(
								pngBuffer, 0, pngBuffer.length);

						imageSlot++;
						break;
					}
				}
			}
			// 清理资源引用（处理最后一张图片时）
			if (targetIndex == imageFileCount - 1) {
				binReader.close();
				binReader = null;
				binStream = null;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 获取下一个图片槽：循环使用图片槽资源
	 * 
	 * @return SizedImage 图片槽对象
	 * @see #loadImage
	 */
	public SizedImage nextImageSlot() {
		// The cursor cycles from 1 to imageSlot + 1; with imageSlot 2 the calls return slots 0, 1,
		// 2, then 0 again.
		if (++slotCursor > imageSlot + 1) {

			slotCursor = 1;
		}

		return imageSlots[slotCursor - 1];
	}

	public void showNotify() {

		// Hidden or not, active ends up true.
		if (active) {

		} else {
			active = true;
		}

		shown = true;
		// Clears key bits so a key held while hidden does not stay pressed once the canvas is
		// shown again.
		clearKeys();

		// Carries a resume request saved by hideNotify back into resumeRequested.
		if (resumeFlag) {
			resumeRequested = true;
		}

		// Reopens the pause menu when the game scene is shown again while in play (state 8).
		if ((gameScene != null) && screen.equals(gameScene)
				&& gameScene.state == 8) {
			gameScene.openPauseMenu();
		}
	}

	public void hideNotify() {
		if (active) {
			active = false;
		}

		// Both notifications set shown to true.
		shown = true;
		clearKeys();

		// The pending resume request is parked in resumeFlag while hidden, so showNotify can
		// restore it.
		if (resumeRequested) {
			resumeFlag = resumeRequested;
			resumeRequested = false;
		}
	}

	/**
	 * 绘制回调：MIDP系统调用此方法绘制游戏画面
	 * 
	 * @param graphics
	 *            画笔对象：用于绘制游戏界面元素
	 */
	public void paint(Graphics graphics) {
		// Screen.graphics is replaced on every paint, so screens must draw only during update or
		// render.
		graphics.setFont(textFont);
		// 设置当前画笔并传递给Screen类
		this.graphics = graphics;
		Screen.graphics = this.graphics;
		// 处理键盘输入帧周期
		snapshotKeys();
		// 调用当前Screen的更新和渲染方法
		screen.update();
		screen.render();
	}

	/**
	 * 启动游戏线程：初始化并启动游戏主循环线程
	 * 
	 * @see #run
	 */
	public void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	public void stopThread() {
		thread = null;
	}

	/**
	 * 游戏主循环：控制游戏逻辑更新和重绘
	 * 
	 * @see #updateFrame
	 */
	public void run() {
		// The loop runs until stopThread clears thread; the current frame still finishes.
		long startTime = 0L;
		try {
			while (thread != null) {
				// 记录帧开始时间
				startTime = System.currentTimeMillis();
				// The cooldown drops by one per frame, about one step every 60 ms.
				if (GameScene.missileCooldown > 0) {
					GameScene.missileCooldown--;
				}

				// 更新游戏
				updateFrame();

				// 计算本帧耗时，不足60毫秒则等待剩余时间
				long timeSlice = System.currentTimeMillis() - startTime;
				// A frame of 25 ms waits 35 ms; one of 60 ms or more only yields, which also keeps
				// the wait time at 1 ms or more, since wait(0) would block until notified.
				if (timeSlice >= 60L) {
					Thread.yield();
				} else {
					synchronized (this) {
						this.wait(60L - timeSlice);
					}
				}
			}
		} catch (InterruptedException ex) {
			logException(ex);
		}
	}

	/**
	 * 更新游戏画面：重绘游戏界面
	 * 
	 * @see #paint
	 */
	public void updateFrame() {
		if (screen == null) {
			return;
		}
		// 刷新画面
		repaint(0, 0, 240, 320);
		// serviceRepaints returns only after the pending paint has run, so each update and render
		// happens inside this thread's frame timing.
		serviceRepaints();
		// 如果收到退出请求，处理应用程序退出
		if (exitRequested) {
			if (resumeRequested) {
			}

			stopThread();
			midlet.notifyDestroyed();
		}
	}

	/**
	 * 键按下事件处理：将MIDP按键码转换为游戏键码
	 * 
	 * @param keyCode
	 *            MIDP按键代码
	 */
	public final void keyPressed(int keyCode) {
		int key = toGameKey(keyCode);
		pressKey(key);
	}

	/**
	 * 记录按键按下
	 */
	public void pressKey(int key) {
		if (!keysEnabled) {
			clearKeys();
			return;
		}
		// A press sets both the one-frame pressed bit and the held bit.
		pressedKeys |= key;
		heldKeys |= key;
	}

	/**
	 * 记录按键释放
	 */
	public void releaseKey(int key) {
		if (!keysEnabled) {
			clearKeys();
			return;
		}
		// Releasing any key while the player exists stops its movement and passes the key to the
		// game scene before the release is recorded.
		if (Actor.player != null && gameScene != null) {
			Actor.player.velocityX = 0;
			Actor.player.velocityY = 0;
			gameScene.onKeyDown(key);
		}
		// The released bit lasts one frame; the held bit is cleared at once.
		releasedKeys |= key;
		heldKeys &= ~key;
	}

	/**
	 * 键释放事件处理：将MIDP按键码转换为游戏键码并清除对应状态位
	 * 
	 * @param keyCode
	 *            MIDP按键代码
	 */
	public final void keyReleased(int keyCode) {
		int key = toGameKey(keyCode);
		releaseKey(key);
	}

	/**
	 * Only the current bits are cleared; the last snapshot stays readable until the next paint
	 * replaces it.
	 */
	public static final void clearKeys() {
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	/**
	 * Pressed and released bits last one frame, held bits carry over; a key pressed and released
	 * between two paints reads as pressed but not held in the next frame.
	 */
	private static final void snapshotKeys() {
		prevPressedKeys = pressedKeys;
		prevHeldKeys = heldKeys;
		prevReleasedKeys = releasedKeys;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	/**
	 * key may combine several masks; the result is true if any of them was pressed.
	 */
	public static final boolean isKeyPressed(int key) {
		return (prevPressedKeys & key) != 0;
	}

	public static final boolean isKeyHeld(int key) {
		return (prevHeldKeys & key) != 0;
	}

	/**
	 * Turns a MIDP key code into a single-bit mask, or 0 for unknown keys; 4096 is bit 12, for
	 * example.
	 */
	private int toGameKey(int keyCode) {
		// 左软键
		if (keyCode == -6) {
			return 32768;
		}
		// 右软键
		if (keyCode == -7) {
			return 65536;
		}
		// Digit keys are matched before game actions, and digits 2, 4, 5, 6 and 8 return the same
		// bits as up, left, fire, right and down, so either key triggers the same action.
		switch (keyCode) {
			case GameCanvas.KEY_NUM0:
				return 131072;
			case GameCanvas.KEY_NUM1:
				return 262144;
			case GameCanvas.KEY_NUM2:
				return 4096;
			case GameCanvas.KEY_NUM3:
				return 1048576;
			case GameCanvas.KEY_NUM4:
				return 1024;
			case GameCanvas.KEY_NUM5:
				return 16384;
			case GameCanvas.KEY_NUM6:
				return 2048;
			case GameCanvas.KEY_NUM7:
				return 16777216;
			case GameCanvas.KEY_NUM8:
				return 8192;
			case GameCanvas.KEY_NUM9:
				return 67108864;
			case GameCanvas.KEY_STAR:
				return 134217728;
			case GameCanvas.KEY_POUND:
				return 268435456;
		}
		int gameAction;
		try {
			// getGameAction throws IllegalArgumentException for a code that is not a valid key,
			// which is treated as no key.
			gameAction = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (gameAction) {
			case GameCanvas.UP:
				return 4096;
			case GameCanvas.LEFT:
				return 1024;
			case GameCanvas.RIGHT:
				return 2048;
			case GameCanvas.DOWN:
				return 8192;
			case GameCanvas.FIRE:
				return 16384;
		}
		return 0;
	}

	/**
	 * 日志记录：将日志消息输出到控制台
	 */
	public static void logMessage(String message) {
		System.out.println(message);
	}

	/**
	 * 异常记录：打印异常堆栈信息
	 * 
	 */
	public static void logException(Exception ex) {
		ex.printStackTrace();
	}

	public void initGame() {
		// All actors are made here and reused; activation and deactivation only rebind them to
		// scene records.
		sprites = new Actor[55];
		for (int i0 = 0; i0 < sprites.length; i0++) {
			sprites[i0] = new Actor(this);
		}
		tileMap = new TileMap();
		loadStartupData();
	}

	/**
	 * Order matters: loadTexts(-1) fills stringTable and sizes textureImages, and loadAnimations
	 * must run before loadAnimFlags, which reads animations[].type. An exception stops the
	 * remaining loads and is only printed.
	 */
	private void loadStartupData() {
		try {
			loadTexts(-1);
			loadAnimations();
			loadAnimFlags();
			loadStaticTexts();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateSprites() {
		int i1 = 0;
		while (i1 < sceneObjectCount) {
			// Records that have become visible and have no actor get one before the update pass.
			if (spriteIndex[i1] == -1 && isSpriteVisible(i1)) {
				activateSprite(i1);
			}
			i1++;
		}
		GameScene.radarDotCount = spriteCount;
		// 倒序更新：更新过程中可能有精灵被移除
		i1 = spriteCount - 1;
		while (i1 >= 0) {
			sprites[i1].update();
			// Radar entries follow pool slots: x, y and a marker that is 1 for kinds 11 and 25,
			// else 0.
			GameScene.radarDots[i1][0] = sprites[i1].x;
			GameScene.radarDots[i1][1] = sprites[i1].y;
			GameScene.radarDots[i1][2] = 0;
			if (sprites[i1].kind == 11 || sprites[i1].kind == 25) {
				GameScene.radarDots[i1][2] = 1;
			}
			i1--;
		}
		// The camera moves after all actors have moved, using their new positions.
		tileMap.updateCamera(true);
	}

	/**
	 * Returns the actor bound to a scene record, binding the next free pool slot if there is none;
	 * indexes outside the scene give null. At most 55 actors can be active at once.
	 */
	public static Actor activateSprite(int index) {
		if (index >= 0 && index < sceneObjectCount) {
			if (spriteIndex[index] == -1) {
				// Sets bit 16 of the record's flag byte, the bit isSpriteVisible requires.
				sceneData[sceneOffsets[index] + 4] |= 16;
				Actor actor = sprites[spriteCount];
				actor.selfIndex = (short) spriteCount;
				actor.sceneIndex = index;
				spriteIndex[index] = spriteCount;
				// chosenTank only fills byte 2, the kind, of records where it is still zero (the hero).
				if (chosenTank != 0
						&& sceneData[sceneOffsets[index] + 2] == 0) {
					sceneData[sceneOffsets[index] + 2] = chosenTank;
				}

				// The actor reads its starting state from its record.
				actor.loadState(sceneData, sceneOffsets[index]);
				spriteCount++;
				return actor;
			} else {
				return sprites[spriteIndex[index]];
			}
		} else {
			return null;
		}
	}

	/**
	 * Swap-remove: with 5 active actors, removing slot 1 moves the actor from slot 4 into slot 1,
	 * fixes its indexes and parks the removed actor at slot 4.
	 */
	public void deactivateSprite(Actor actor) {
		int index = actor.sceneIndex;
		spriteIndex[index] = -1;
		// State goes back into the record before unbinding, so a later activateSprite resumes from
		// it.
		actor.saveState(sceneData, sceneOffsets[index]);
		spriteCount--;
		if (actor.selfIndex != spriteCount) {
			short slot = actor.selfIndex;
			sprites[slot] = sprites[spriteCount];
			sprites[slot].selfIndex = slot;
			spriteIndex[sprites[slot].sceneIndex] = (byte) slot;
			sprites[spriteCount] = actor;
		}

		actor.reset();
	}

	/**
	 * Flag byte 4 decides visibility: bit 16 clear means hidden, bit 8 set means always shown;
	 * otherwise the camera needs a focus and the record's bounds must overlap the view.
	 */
	public boolean isSpriteVisible(int index) {
		int offset = sceneOffsets[index];
		byte flags = sceneData[offset + 4];
		if ((flags & 16) == 0) {
			return false;
		} else if ((flags & 8) != 0) {
			return true;
		} else if (TileMap.focus == null) {
			return false;
		} else {
			int left = Util.readShortAt(sceneData, offset + 10);
			int top = Util.readShortAt(sceneData, offset + 12);
			// The compare is inclusive: with cameraX 100 and viewWidth 240, a left edge of 340
			// still counts, while a right edge of 90 fails the check below.
			if (TileMap.cameraX + TileMap.viewWidth >= left
					&& TileMap.cameraY + TileMap.viewHeight >= top) {
				int right = Util.readShortAt(sceneData, offset + 14);
				int bottom = Util.readShortAt(sceneData, offset + 16);
				return TileMap.cameraX <= right && TileMap.cameraY <= bottom;
			} else {
				return false;
			}
		}
	}

	public void sortSprites() {
		// drawOrder restarts from pool order on each call, so no order is carried between frames.
		for (int i1 = 0; i1 < spriteCount; i1++) {
			drawOrder[i1] = i1;
		}
		// Bubble sort by y, with actors having flags[5] set moved ahead of ones without.
		for (int i2 = 0; i2 < spriteCount; i2++) {
			// Each of spriteCount passes walks from the end toward the front, so lower y values
			// move to the front and are drawn first.
			for (int i3 = spriteCount - 1; i3 > 0; i3--) {
				if (sprites[drawOrder[i3]].y < sprites[drawOrder[i3 - 1]].y
						|| sprites[drawOrder[i3]].flags[5] && !sprites[drawOrder[i3 - 1]].flags[5]) {
					swapDrawOrder(i3, i3 - 1);
				}
			}
		}
	}

	public void swapDrawOrder(int first, int second) {
		int tmp = drawOrder[first];
		drawOrder[first] = drawOrder[second];
		drawOrder[second] = tmp;
	}

	public void drawSprites() {
		this.sortSprites();
		int i1 = 0;

		// First pass draws in sorted order everything but kinds 14, 20 and 16.
		while (i1 < spriteCount) {
			if (sprites[drawOrder[i1]].kind != 14
					&& sprites[drawOrder[i1]].kind != 20
					&& sprites[drawOrder[i1]].kind != 16) {
				sprites[drawOrder[i1]].draw(graphics, TileMap.cameraX,
						TileMap.cameraY);
			}

			i1++;
		}

		i1 = 0;

		// Kinds 14 and 20 are drawn afterwards in pool order, on top of the rest; kind 16 is drawn
		// by neither pass.
		while (i1 < spriteCount) {
			if (sprites[i1].kind == 14 || sprites[i1].kind == 20) {
				sprites[i1].draw(graphics, TileMap.cameraX, TileMap.cameraY);
			}

			i1++;
		}
	}

	/**
	 * Indexed files start with a short entry count and a table of 4-byte end offsets counted from
	 * the end of the table; entry -1 means the last entry. With ends 100, 250 and 400, entry 2
	 * starts after 250 bytes.
	 */
	private InputStream openIndexedStream(String path, int entry)
			throws IOException {
		InputStream in = GameCanvas.class.getResourceAsStream(path);
		indexCount = Util.readShort(in);
		indexData = new byte[indexCount * 4];
		Util.readBytes(in, indexData, 0, indexCount * 4);
		int skip = 0;
		if (entry == -1) {
			entry = indexCount - 1;
		}

		if (entry > 0) {
			skip = Util.readIntAt(indexData, (entry - 1) * 4);
		}

		// Skipped by reading, since a buffered stream's skip() may stop short of the count.
		Util.skipBytes(in, skip);
		return in;
	}

	/**
	 * Uses the table kept by openIndexedStream, so it must be called before closeStream; with ends
	 * 100, 250 and 400, entry 2 is 150 bytes long.
	 */
	private int getIndexedLength(int entry) {
		int start = 0;
		if (entry > 0) {
			start = Util.readIntAt(indexData, (entry - 1) * 4);
		}

		int end = Util.readIntAt(indexData, entry * 4);
		return end - start;
	}

	private void closeStream(InputStream in) throws Exception {
		in.close();
		indexData = null;
	}

	public void loadAnimFlags() throws Exception {
		InputStream in = openIndexedStream("/addi.bin", 0);
		// Each entry lists animation indexes; every animation type must be below 64 to fit in the
		// long mask.
		int count = Util.readByte(in);
		animFlags = new long[count];

		for (int i = 0; i < count; i++) {
			int animCount = Util.readByte(in);

			for (int j = 0; j < animCount; j++) {
				int animIndex = Util.readByte(in);
				long bit = 1L << animations[animIndex].type;
				animFlags[i] |= bit;
			}
		}

		closeStream(in);
	}

	public void loadAnimations() throws Exception {
		InputStream in = openIndexedStream("/anim.bin", 0);
		getIndexedLength(0);
		int count = Util.readShort(in);
		animations = new Animation[count];
		for (int i = 0; i < count; i++) {
			animations[i] = new Animation();
			animations[i].load(in);
		}
		closeStream(in);
	}

	public void loadMap(int index) throws Exception {
		InputStream in = openIndexedStream("/map.bin", index);
		getIndexedLength(index);
		tileMap.loadMap(in);
		closeStream(in);
	}

	public void loadTexts(int index) throws Exception {
		DataInputStream in = new DataInputStream(openIndexedStream(
				"/str.bin", index));
		// The count is an unsigned byte, so an entry holds at most 255 strings.
		int count = in.readUnsignedByte();
		System.out.println(new StringBuffer()
				.append("loadTexts Count:=    ").append(count).toString());
		int i;
		// Entry -1, the last entry, fills stringTable and sizes textureImages to match; any other
		// entry replaces altStrings.
		if (index == -1) {
			stringTable = new String[count];
			textureImages = new Image[count];
			for (i = 0; i < count; i++) {
				stringTable[i] = in.readUTF();
				System.out.println(stringTable[i]);
			}
		} else {
			altStrings = new String[count];
			for (i = 0; i < count; i++) {
				altStrings[i] = in.readUTF();
				System.out.println(altStrings[i]);
			}
		}
		closeStream(in);
	}

	public void loadScene(int index) throws Exception {
		InputStream in = openIndexedStream("/scn.bin", index);
		int length = getIndexedLength(index);
		sceneData = new byte[length];
		Util.readBytes(in, sceneData, 0, length);
		closeStream(in);
		int offset = 0;
		int i;
		// With 2 records where the first is 20 bytes, the offsets are 2 and 24; each step moves
		// past the size prefix and the record.
		sceneObjectCount = Util.readShortAt(sceneData, 0);
		sceneOffsets = new int[sceneObjectCount];
		spriteIndex = new byte[sceneObjectCount];
		// Every record starts unbound; spriteCount is not touched here but by resetScene.
		for (i = 0; i < sceneObjectCount; i++) {
			spriteIndex[i] = -1;
		}
		offset += 2;

		for (i = 0; i < sceneObjectCount; i++) {
			sceneOffsets[i] = offset;
			int size = Util.readShortAt(sceneData, offset);
			offset += 2;
			offset += size;
		}
	}

	/**
	 * Images are cached by string id; an id whose png and bin loads both fail returns its index
	 * with the entry still null.
	 */
	public static int loadTextureImage(int stringId) {
		int index = stringId;
		System.out.println(new StringBuffer()
				.append("loadImage stringID = : ").append(stringId).toString());
		if (textureImages[index] != null) {
			return index;
		} else {
			String fileName = null;

			try {
				fileName = new StringBuffer().append("/").append(stringTable[stringId])
						.toString();
				System.out.println(new StringBuffer().append(
						"loadImage fn = : ").append(fileName).toString());
				textureImages[index] = Image.createImage(fileName);
			} catch (Exception e) {
				System.out.println("load png error");
			}

			if (textureImages[index] == null) {
				try {
					// The bin name replaces the last three characters of the png name, so a name
					// ending in png becomes the same name ending in bin.
					fileName = new StringBuffer().append("/")
							.append(stringTable[stringId].substring(0,
									stringTable[stringId].length() - 3)).append(
									"bin").toString();
					textureImages[index] = readBinImage(fileName);
				} catch (Exception e) {
					System.out.println("load bin error");
				}
			}

			return index;
		}
	}

	public static int getImageWidth(int index) {
		return textureImages[index].getWidth();
	}

	public static void releaseImage(int index) {
		if (textureImages[index] != null) {
			textureImages[index] = null;
		}

		System.out.println("release image:" + index);
	}

	public void prepareAnimation(int index, int unused) {
		long baseFlags = animFlags[index];
		// The entry's mask is widened with bits 23, 26, 27, 28 and 29, so those images are loaded
		// for every entry.
		long flags = baseFlags | 67108864L | 8388608L | 134217728L | 268435456L
				| 536870912L;
		if (chosenTank != 0) {
			// With chosenTank set, bit 0 is replaced by bit chosenTank; chosenTank must stay below 31
			// since the shift is on int.
			flags &= -2L;
			flags |= 1 << chosenTank;
		}

		lastFlags = flags;
		// Bit i of the mask loads image i, so textureImages must reach past the highest set bit.
		for (int i = 0; i < 64; i++) {
			if ((flags & 1L) != 0L) {
				loadTextureImage(i);
			}

			flags >>= 1;
		}
	}

	public void releaseAllImages() {
		if (textureImages == null) {
			return;
		}

		for (int i = 0; i < textureImages.length; i++) {
			releaseImage(i);
		}

	}

	public void resetScene() {
		altStrings = null;
		sceneData = null;
		if (spriteIndex != null) {
			for (int i = 0; i < spriteIndex.length; i++) {
				spriteIndex[i] = -1;
			}
		}
		spriteCount = 0;
		GameScene.spriteCount = 0;
		// Images are released last, after scene data and bindings are cleared.
		releaseAllImages();
	}

	/**
	 * 绘制三角形箭头
	 * 
	 * @param g
	 *            画笔
	 * @param direction
	 *            箭头方向
	 * @param center_x
	 *            箭头顶点坐标
	 * @param center_y
	 *            箭头顶点坐标
	 * @param size
	 *            箭头尺寸
	 * @param color
	 *            箭头颜色
	 */
	public static void drawTriangleArrow(Graphics g, int direction,
			int center_x, int center_y, int size, int color) {
		// Directions outside 0 to 3 leave all points at 0 and draw nothing visible.
		int p1_x = 0;
		int p1_y = 0;
		int p2_x = 0;
		int p2_y = 0;
		int p3_x = 0;
		int p3_y = 0;

		switch (direction) {
			case 0:
				// 等腰直角朝上
				p1_x = center_x;
				p1_y = center_y;
				p2_x = center_x - size - 1;
				p2_y = center_y + size + 1;
				p3_x = center_x + size + 1;
				p3_y = center_y + size + 1;
				break;
			case 1:
				// 等腰直角朝下
				p1_x = center_x - size;
				p1_y = center_y;
				p2_x = center_x + size;
				p2_y = center_y;
				p3_x = center_x;
				p3_y = center_y + size;
				break;
			case 2:
				// 等腰直角朝左
				p1_x = center_x;
				p1_y = center_y;
				p2_x = center_x + size;
				p2_y = center_y - size;
				p3_x = center_x + size;
				p3_y = center_y + size;
				break;
			case 3:
				// 等腰直角朝右
				p1_x = center_x;
				p1_y = center_y - size;
				p2_x = center_x;
				p2_y = center_y + size;
				p3_x = center_x + size;
				p3_y = center_y;
				break;
			default:
				break;
		}

		// 用完颜色后重新设置回去
		int oldColor = g.getColor();
		g.setColor(color);
		g.fillTriangle(p1_x, p1_y, p2_x, p2_y, p3_x, p3_y);
		g.setColor(oldColor);
	}

	public static int nextRandom() {
		// The seed stays in 20 to 255: from 0 it gives 25, then 50, and 235 wraps to 24. The
		// result repeats it in both low bytes, so seed 25 gives 6425, and as a colour that is red
		// 0, green 25, blue 25.
		randomSeed = (randomSeed + 5) % 236 + 20;
		return (randomSeed << 8 | randomSeed);
	}

	private void loadStaticTexts() {
		try {
			DataInputStream in = new DataInputStream(getClass()
					.getResourceAsStream("/txt.bin"));
			// txt.bin is a short count followed by UTF strings; any failure is ignored, leaving
			// texts null or partly filled.
			short count = in.readShort();
			texts = new String[count];
			for (int i = 0; i < count; i++) {
				String txt = in.readUTF();
				texts[i] = txt;
			}
			in.close();
		} catch (Exception e) {

		}
	}

	public static String getText(int index) {
		return texts[index];
	}

	// 文本分行：计算每行的起止位置，图片旁边的行留出图片宽度
	public void setText(String s, int width, int height, Image img) {
		scrollOffset = 0;
		text = s;
		int maxw = 0;

		// With an image, lines beside it are narrowed by its width plus 4 pixels.
		indentWidth = img != null ? img.getWidth() + 4 : 0;
		int iht = img != null ? img.getHeight() : 0;
		lineCount = 0;
		indentedLineCount = 0;
		maxLineWidth = indentWidth;

		int lineW = 0;
		int l = 0;
		int byteStart = 0;
		int byteEnd = 0;

		int len = text.length();

		lineOffsets = new int[20];
		while (byteStart < len) {
			// A line is indented while its top is above the image's bottom edge.
			boolean indent = lineHeight * lineCount < iht;
			int lineLimit = width;
			if (indent) {
				lineLimit = width - indentWidth;
				indentedLineCount++;
			}
			int pieces = 0;
			byteEnd = len;
			l = byteStart;

			while (byteStart < len) {
				int len2;
				len2 = len;
				// Each attempt takes the rest of the paragraph, up to the next newline or the end
				// of the text.
				for (int i = byteStart; i < len; i++) {
					if (text.charAt(i) == '\n') {
						len2 = i;
						break;
					}
				}

				lineW = textFont.substringWidth(text, l, len2 - l);

				if (lineW < lineLimit) {
					byteEnd = len2;
					byteStart = len2;
					pieces++;
				} else {
					if (pieces == 0) {
						// 整段放不下时按字符截断
						int i;
						// A paragraph too wide for one line is cut at the first character that
						// would reach the limit; with 12-pixel characters and a limit of 100, the
						// line takes 8 characters, 96 pixels, with no regard to word breaks.
						for (i = l; textFont.substringWidth(text, l, i - l + 1) < lineLimit; i++) {
						}

						byteEnd = i;
						byteStart = i;
						pieces++;
					}
					break;
				}
				if (byteEnd < len && text.charAt(byteEnd) == '\n')
					break;

				while (byteStart < len && text.charAt(byteStart) != '\n') {
					byteStart++;
				}
			}

			// The stored width is measured again from the final line range.
			lineW = textFont.substringWidth(text, l, byteEnd - l);

			if (indent) {
				maxLineWidth = Math.max(maxLineWidth, lineW + indentWidth);
				maxw = Math.max(maxw, lineW + indentWidth);
			} else {
				maxw = Math.max(maxw, lineW);
			}
			// The array may be replaced while growing, so the result is assigned back.
			lineOffsets = setLineRange(lineOffsets, lineCount, l, byteEnd - l);
			lineCount++;

			// The newline itself is skipped so the next line starts after it.
			if (byteStart < len && text.charAt(byteStart) == '\n') {
				byteStart++;
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {

			}
		}

		textWidth = maxw;
		// Height is at least the image height; clipHeight is the visible part, and scrollOffset
		// can range from 0 to textHeight minus clipHeight.
		textHeight = Math.max(lineCount * lineHeight, iht);
		clipHeight = Math.min(textHeight, height);
	}

	public int[] setLineRange(int[] lineOffsets, int lineCount, int offset,
			int length) {
		if (lineOffsets.length <= lineCount << 1) {
			int[] arr = new int[lineOffsets.length + 10];
			System.arraycopy(lineOffsets, 0, arr, 0, lineOffsets.length);
			lineOffsets = arr;
		}
		lineOffsets[lineCount << 1] = offset;
		lineOffsets[(lineCount << 1) + 1] = length;
		return lineOffsets;
	}

	public void paintText(Graphics g, int left, int top, Image img) {
		// The image is drawn with its top cut off by scrollOffset and disappears once scrolled
		// past.
		if (img != null && scrollOffset < img.getHeight()) {
			Painter.drawImageClipped(left, top, img.getWidth(), img.getHeight()
					- scrollOffset, 0, scrollOffset, img, g);
		}

		g.setClip(left, top, 240, clipHeight);

		int sy = -this.scrollOffset;

		g.setColor(0xffffff);
		for (int i = 0; i < lineCount; i++) {
			if (sy <= -lineHeight) {
				sy += lineHeight;
				continue;
			}
			g.drawSubstring(text, lineOffsets[i << 1],
					lineOffsets[(i << 1) + 1],
					left + (i < indentedLineCount ? indentWidth : 0), top + sy,
					Graphics.LEFT | Graphics.TOP);
			sy += lineHeight;

			if (sy > clipHeight) {
				break;
			}
		}

		// The clip is reset to the whole screen so later drawing is not confined to the text box.
		g.setClip(0, 0, 240, 320);

		// The colour comes from nextRandom, so it changes with every paint.
		int col = GameCanvas.nextRandom();
		// The down arrow shows while text remains below, the up arrow once the text has scrolled.
		if (scrollOffset < textHeight - clipHeight) {
			drawTriangleArrow(g, 1, 118, top + clipHeight + 1, 5, col);
		}

		if (scrollOffset > 0) {
			drawTriangleArrow(g, 0, 118, top - 2 - 5, 5, col);
		}
	}

	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		// The inner fill is inset 2 pixels, leaving a 2-pixel black border.
		g.fillRect(x, y, w, h);
		g.setColor(0x364B3E);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
	}

	public static final void drawProgressBar(Graphics gc, int cur, int total,
			int x, int y, int w, int h) {
		gc.setClip(0, 0, 240, 320);
		if (total > 0) {
			gc.setColor(0x000000);
			gc.drawRect(x, y, w, h);
			// drawRect covers w+1 by h+1 pixels, so the fill area is shifted in by 1 and narrowed
			// by 2 in width and 1 in height.
			x++;
			y++;
			w--;
			h--;
			w--;
			// With w 102 the inner width is 100; cur 30 of total 60 fills 50 pixels with green
			// 127, so the bar turns from red toward yellow as it fills.
			int tmp = cur * w / total;
			if (tmp > w) {
				tmp = w;
			}
			if (tmp < 0) {
				tmp = 0;
			}

			gc.setColor(0xff, 0xff * tmp * 1 / w, 0);
			gc.fillRect(x, y, tmp, h);
		}

	}

	public static byte[] readRecord(String name) {
		RecordStore f = null;
		byte[] rms_data = null;
		try {
			// Only record 1 is read; a missing store throws a RecordStoreException and gives null,
			// and the finally block closes the store on every path, early returns included.
			f = RecordStore.openRecordStore(name, false);
			if (f != null) {
				if (f.getNumRecords() < 1) {
					return null;
				} else {
					rms_data = f.getRecord(1);
					return rms_data;
				}
			} else {
				return null;
			}
		} catch (RecordStoreException RMSE) {
			return null;
		} catch (Exception e) {
			logMessage("readRMSData has error on rmsId: " + name + " with: "
					+ e);
		} finally {
			try {
				if (f != null) {
					f.closeRecordStore();
				}
			} catch (Exception e) {
				logMessage("readRMSData has error on rmsId: " + name + " with: "
						+ e);
			}
		}
		return null;
	}

	public static void writeRecord(String name, byte[] rms_data) {
		RecordStore f = null;
		try {
			f = RecordStore.openRecordStore(name, true);
			// A new store has no records, so an empty one is added first, taking id 1, and
			// setRecord then overwrites it.
			if (f.getNumRecords() < 1) {
				f.addRecord(null, 0, 0);
			}
			f.setRecord(1, rms_data, 0, rms_data.length);
		} catch (RecordStoreException RMSE) {
			logMessage("writeRMSData has error on rmsId: " + name + " with: "
					+ RMSE);
		} catch (Exception e) {
			logMessage("writeRMSData has error on rmsId: " + name + " with: "
					+ e);
		} finally {
			try {
				if (f != null) {
					f.closeRecordStore();
				}
			} catch (Exception e) {
				logMessage("writeRMSData has error on rmsId: " + name + " with: "
						+ e);
			}
		}
	}
}
