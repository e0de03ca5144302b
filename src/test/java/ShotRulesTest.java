/*
 * Checks GameObject shots and GameScene's static tables. The shot tests cover a shot's size, its
 * hit box, how long it lives and the flip flags its angle selects. The table tests cover the
 * spread-ring fan and the first-free-slot rule of the effect, explosion and bullet tables. The
 * rest cover messages that appear only in story mode and the layout of the save record. Most tests
 * start the program before touching GameScene's static state; the hit-test and flip-flag tests use
 * a lone GameObject.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Shots (GameObject) and GameScene's shot, effect and bullet tables, messages and save. */
@RunWith(FreshRunner.class)
public class ShotRulesTest {
    /**
     * Counts update calls until the shot dies, capped at 100 so that a shot which never ends
     * cannot hang the test.
     */
    private static int updatesAlive(int type, boolean friendly) {
        GameObject shot = new GameObject();
        shot.spawn(type, friendly, 100, 100, 0, 90);
        int n = 0;
        while (shot.alive && n < 100) {
            shot.update();
            n++;
        }
        return n;
    }

    @Test
    public void spawnTakesItsSizeFromTheFrameBoxRow() throws Exception {
        Game.start();
        GameObject shot = new GameObject();
        // Type 1 at (10, 20), speed 4, angle 90: width 5 and height 17 give halves of 2 and 8 by
        // integer division.
        shot.spawn(1, true, 10, 20, 4, 90);
        assertEquals(5, shot.width);
        assertEquals(17, shot.height);
        assertEquals(2, shot.halfWidth);
        assertEquals(8, shot.halfHeight);
        // One update at angle 90 and speed 4 moves the shot up the screen, from y 20 to 16, while
        // x stays 10.
        shot.update();
        assertEquals(10, shot.baseX);
        assertEquals(16, shot.baseY);
    }

    @Test
    public void hitTestCountsTouchingEdges() {
        GameObject shot = new GameObject();
        shot.spawn(0, true, 100, 100, 0, 90);
        // The shot is at (100, 100) and its box spans 97 to 103 on each axis. A box touching that
        // edge counts as a hit; one starting at 104 or ending at 96 does not.
        assertTrue(shot.hitTest(103, 103, 110, 110));
        assertFalse(shot.hitTest(104, 90, 110, 110));
        assertTrue(shot.hitTest(90, 90, 97, 97));
        assertFalse(shot.hitTest(90, 90, 96, 110));
        assertFalse(shot.hitTest(90, 104, 110, 110));
    }

    @Test
    public void shotsEndAfterTheirFrames() throws Exception {
        Game.start();
        for (int i = 0; i < 20; i++) {
            // Each of the 20 four-int explosion slots starts with 6, so the 3 found in slot 0
            // afterwards was written by the friendly type-4 shot when it ended.
            GameScene.explosions[i << 2] = 6;
        }
        // At speed 0, shots end by frame count alone: 22 updates for type 0 and 8 for type 2,
        // while type 4 lives 10 updates when friendly and 22 when not.
        assertEquals(22, updatesAlive(0, true));
        assertEquals(8, updatesAlive(2, false));
        assertEquals(10, updatesAlive(4, true));
        assertEquals(3, GameScene.explosions[0]);
        assertEquals(22, updatesAlive(4, false));
        GameObject shot = new GameObject();
        // At speed 10 the same type-0 shot ends after 14 updates instead of 22, so a moving shot
        // ends sooner than a still one.
        shot.spawn(0, true, 100, 100, 10, 90);
        for (int i = 0; i < 13; i++) {
            shot.update();
        }
        assertTrue(shot.alive);
        shot.update();
        assertFalse(shot.alive);
    }

    @Test
    public void flipFlagsFollowTheAngle() {
        // Angles near 90, including 45, give 0. Angles near 270 give 4, angles near 180 give 16,
        // and angles near 0, including -20, give 8.
        int[][] angleFlags = {{90, 0}, {70, 0}, {110, 0}, {270, 4}, {250, 4}, {180, 16}, {200, 16},
            {0, 8}, {20, 8}, {-20, 8}, {45, 0}};
        GameObject shot = new GameObject();
        for (int[] pair : angleFlags) {
            shot.spawn(0, true, 0, 0, 1, pair[0]);
            assertEquals("angle " + pair[0], pair[1], shot.getFlipFlags());
        }
    }

    /**
     * Reads the angles of the shots spawned so far, then clears the sprite count so that each
     * spawnSpreadRing call starts again at sprite 0.
     */
    private static int[] angles() {
        int[] result = new int[GameScene.spriteCount];
        for (int i = 0; i < result.length; i++) {
            result[i] = GameScene.sprites[i].angle;
        }
        GameScene.spriteCount = 0;
        return result;
    }

    @Test
    public void spreadRingFansOddAndEvenCounts() throws Exception {
        Actor actor = new Actor(Game.start().canvas);
        actor.x = 100;
        actor.y = 100;
        GameScene.spriteCount = 0;
        // Three shots come out as 70, 110, 90, 20 degrees apart: the side pair is spawned first
        // and the centre last. The centre shot starts 20 above the actor, at y 80.
        GameScene.spawnSpreadRing(actor, 0, 4, 3, 5, 0, 0);
        assertEquals(80, GameScene.sprites[2].startY);
        assertArrayEquals(new int[] {70, 110, 90}, angles());
        // An even count has no centre shot, so the angles come in pairs outward: 80 and 100, then
        // 60 and 120.
        GameScene.spawnSpreadRing(actor, 0, 4, 4, 5, 0, 0);
        assertArrayEquals(new int[] {80, 100, 60, 120}, angles());
        // Each start point lies 20 from the actor along its angle, moved by the last two
        // arguments, +3 in x and -2 in y, as the checks below compute.
        GameScene.spawnSpreadRing(actor, 0, 2, 10, 5, 3, -2);
        int[] ten = angles();
        assertEquals(-5, ten[0]);
        assertEquals(45, ten[9]);
        assertEquals(100 + GameObject.cosScaled(20, -5) + 3, GameScene.sprites[0].startX);
        assertEquals(100 - GameObject.sinScaled(20, -5) - 2, GameScene.sprites[0].startY);
    }

    @Test
    public void effectAndBulletTablesTakeTheFirstFreeSlotAndDropWhenFull() throws Exception {
        GameScene scene = Game.start().canvas.gameScene;
        // Three empty effect slots, with slot 1 made busy by a nonzero second value. The first two
        // adds take slots 0 and 2, and the third finds no room and is dropped.
        GameScene.effectSlots = new int[3][2];
        GameScene.effectSlots[1][1] = 9;
        GameScene.addEffect(5, 7);
        GameScene.addEffect(6, 8);
        GameScene.addEffect(1, 1);
        assertArrayEquals(new int[][] {{5, 7}, {0, 9}, {6, 8}}, GameScene.effectSlots);
        for (int i = 0; i < 20; i++) {
            // For explosions 2 marks a busy slot and 6 a free one; for enemy bullets 0 is busy and
            // 1 is free. Each add therefore goes to slot 1, which is ints 4 to 7.
            GameScene.explosions[i << 2] = i == 0 ? 2 : 6;
            GameScene.enemyBullets[i << 2] = i == 0 ? 0 : 1;
        }
        GameScene.addExplosion(4, 11, 12);
        assertArrayEquals(new int[] {4, 11, 12, 0}, java.util.Arrays.copyOfRange(GameScene.explosions, 4, 8));
        scene.addEnemyBullet(13, 14);
        assertArrayEquals(new int[] {0, 13, 14, 0}, java.util.Arrays.copyOfRange(GameScene.enemyBullets, 4, 8));
        for (int i = 0; i < 20; i++) {
            GameScene.explosions[i << 2] = 2;
            GameScene.enemyBullets[i << 2] = 0;
        }
        // With every slot busy, both adds leave their arrays unchanged.
        int[] hero = GameScene.explosions.clone();
        int[] enemy = GameScene.enemyBullets.clone();
        GameScene.addExplosion(4, 1, 1);
        scene.addEnemyBullet(1, 1);
        assertArrayEquals(hero, GameScene.explosions);
        assertArrayEquals(enemy, GameScene.enemyBullets);
    }

    @Test
    public void storyMessagesFireOnlyInStoryMode() throws Exception {
        Game game = Game.story().play();
        // At y 1690 in the story stage a message opens dialog state 12 with text 36. At the same
        // spot in stage 1, continued rather than story, play goes on in state 8.
        Actor.player.y = 1690;
        game.frames(1);
        assertEquals(12, game.canvas.gameScene.state);
        assertEquals(GameCanvas.getText(36), game.canvas.text);
        Game stage = Game.continued(1).play();
        Actor.player.y = 1690;
        stage.frames(2);
        assertEquals(8, stage.canvas.gameScene.state);
    }

    @Test
    public void saveProgressWritesStageAndSlotAndWrapsTheStoryStage() throws Exception {
        Game.start();
        // The story stage 5 is saved as stage 0 and GameScene.stage is reset to 0. The record
        // holds the stage, then the slot, each as a big-endian int.
        GameScene.stage = 5;
        GameScene.saveSlot = 1;
        GameScene.saveProgress();
        assertEquals(0, GameScene.stage);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.readRecord("hanma")));
        assertEquals(0, in.readInt());
        assertEquals(1, in.readInt());
        GameScene.stage = 3;
        GameScene.saveSlot = 0;
        GameScene.saveProgress();
        in = new DataInputStream(new ByteArrayInputStream(GameCanvas.readRecord("hanma")));
        assertEquals(3, in.readInt());
        assertEquals(0, in.readInt());
    }
}
