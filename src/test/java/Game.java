import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts MainMIDlet in MicroEmulator's headless device and drives it
 * frame by frame: the canvas thread is stopped and each frame is one paint, as the thread does.
 */
public class Game {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    public final GameCanvas canvas;
    public final Graphics g;

    private Game(String rms) throws InterruptedException {
        // The device is 240 by 320, the same size as the offscreen image the frames are painted
        // into, so layout matches.
        Headless.main(new String[] {"--rms", rms, "--usesystemclassloader", "--resizableDevice", "240", "320", "MainMIDlet"});
        canvas = MainMIDlet.instance.canvas;
        // Frames paint into this offscreen image rather than the device screen.
        g = Image.createImage(240, 320).getGraphics();
        // The thread is read before stopping it and then joined, so none of its own paints run
        // alongside the frames driven here.
        Thread loop = canvas.thread;
        canvas.stopThread();
        loop.join();
    }

    /** Starts the program and runs it to the title list. */
    public static Game start() throws InterruptedException {
        return start("memory");
    }

    /** The same with the record store kept in memory or in files (under user.home). */
    public static Game start(String rms) throws InterruptedException {
        Game game = new Game(rms);
        return game.until(game.canvas.menuScreen, 100);
    }

    /** New game: the first tank, the story stage (5) loaded, its opening dialog shown. */
    public static Game story() throws InterruptedException {
        // The first fire opens the tank choice and the second takes the first tank. The frames let
        // the intro begin before waiting for the stage.
        Game game = start().fire().fire().frames(12);
        return game.until(game.canvas.gameScene, 80);
    }

    /** Starts the program, then saves the given stage in slot 0 with the program's own save. */
    public static Game startWithSave(int n) throws InterruptedException {
        Game game = start();
        // saveProgress writes stage 5 as 0, so startWithSave(5) leaves a save of stage 0.
        GameScene.stage = n;
        GameScene.saveSlot = 0;
        GameScene.saveProgress();
        return game;
    }

    /** Choose stage with a save up to the given stage: that stage loaded, its dialog shown. */
    public static Game stage(int n) throws InterruptedException {
        Game game = startWithSave(n);
        // Right twice reaches item 2, choose stage. Fire opens the tank choice, fire again takes a
        // tank, and the frames bring up the stage list.
        game.right().right().fire().fire().frames(12);
        // The stage list starts at entry 0 and wraps past the saved stage, so n ups stop on stage
        // n.
        for (int i = 0; i < n; i++) {
            game.up();
        }
        game.fire();
        return game.until(game.canvas.gameScene, 80);
    }

    /** Continue with a save of the given stage: that stage loaded, its dialog shown. */
    public static Game continued(int n) throws InterruptedException {
        Game game = startWithSave(n);
        // Right once reaches item 1, continue.
        game.right().fire();
        return game.until(game.canvas.gameScene, 80);
    }

    /** In play: the hero taken near the top, the boss met and killed, until its death's dialog. */
    public Game killBoss(int kind) {
        // The hero starts at y 1880. At 400 the boss comes into range.
        Actor.player.y = 400;
        // At most 5 rounds of 30 frames. Each round confirms the dialog the boss's arrival may
        // open.
        for (int i = 0; i < 5 && actor(kind) == null; i++) {
            frames(30).play();
        }
        // The boss's dialog can open after it becomes active, so the dialogs are confirmed once
        // more. If no boss appeared, the next line throws.
        play();
        actor(kind).health = 0;
        return frames(40);
    }

    /** The purchase stand-in set paid by this test's own call, then the dialogs confirmed into play. */
    public Game play() {
        PayManager.getInstance().setPaid(true);
        // At most 10 presses, stopping at state 8, play. Each press costs two frames.
        for (int i = 0; i < 10 && canvas.gameScene.state != 8; i++) {
            softLeft();
        }
        return this;
    }

    /** Holds a key for n frames, then releases it. */
    public Game hold(int keyCode, int n) {
        // Press and release are separate events, so the key stays down for the n frames between
        // them.
        serially(() -> canvas.keyPressed(keyCode));
        frames(n);
        serially(() -> canvas.keyReleased(keyCode));
        return frames(1);
    }

    /** The active actor of the given kind, or null. */
    public static Actor actor(int kind) {
        // Only the first spriteCount entries are active. The first match wins.
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            if (GameCanvas.sprites[i].kind == kind) {
                return GameCanvas.sprites[i];
            }
        }
        return null;
    }

    public Game frames(int n) {
        for (int i = 0; i < n; i++) {
            // As GameCanvas.run's loop: the bomb cooldown counts down, then a frame is painted.
            if (GameScene.missileCooldown > 0) {
                GameScene.missileCooldown--;
            }
            // Painting on the event thread keeps a frame from running alongside a key event.
            serially(() -> canvas.paint(g));
        }
        return this;
    }

    /** Runs r on the device's event thread, after the paints it has pending, as its events run. */
    public void serially(Runnable r) {
        // A one-element array carries the throwable out of the lambda, whose captured locals must
        // be effectively final.
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs r only after the repaints already queued, keeping paints and events in
        // device order.
        Display.getDisplay(MainMIDlet.instance).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            // Blocks until r has run. If the event thread never runs it, this waits forever.
            done.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Runtime exceptions pass through unchanged. Errors such as failed assertions, and checked
        // exceptions, come back wrapped.
        if (thrown[0] instanceof RuntimeException) {
            throw (RuntimeException) thrown[0];
        } else if (thrown[0] != null) {
            throw new IllegalStateException(thrown[0]);
        }
    }

    /** Presses and releases a key with the code the device gives, a frame each. */
    public Game key(int keyCode) {
        serially(() -> canvas.keyPressed(keyCode));
        frames(1);
        serially(() -> canvas.keyReleased(keyCode));
        return frames(1);
    }

    /** The device's code for a game action such as Canvas.LEFT. */
    public int action(int gameAction) {
        // The code comes from the canvas, because key codes for game actions differ between
        // devices.
        return canvas.getKeyCode(gameAction);
    }

    public Game left() { return key(action(Canvas.LEFT)); }
    public Game right() { return key(action(Canvas.RIGHT)); }
    public Game up() { return key(action(Canvas.UP)); }
    public Game down() { return key(action(Canvas.DOWN)); }
    public Game fire() { return key(action(Canvas.FIRE)); }
    public Game softLeft() { return key(SOFT_LEFT); }
    public Game softRight() { return key(SOFT_RIGHT); }

    /** Runs frames until the current screen is the given one, at most n frames. */
    public Game until(Screen screen, int n) {
        // After n frames this returns even if the screen was not reached, so callers check the
        // screen themselves.
        for (int i = 0; i < n && canvas.screen != screen; i++) {
            frames(1);
        }
        return this;
    }
}
