/*
 * Plays loaded stages through Game and checks the rules seen in play: the story stage's start, the
 * purchase dialog, moving and turning, gun, missiles and bomb, scoring, pickups and the boss. Most
 * tests reach GameScene state 8 through Game.play, which marks the purchase paid and confirms the
 * open dialogs. The positions, kinds and text numbers checked come from the stage that was loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A stage loaded and played: GameScene state 8. */
@RunWith(FreshRunner.class)
public class StageTest {
    @Test
    public void stageLoadsWithHeroAndMap() throws Exception {
        Game game = Game.story();
        // The hero starts at y 1880 and the camera at 1600, so the hero appears 280 pixels below
        // the top of the view.
        assertEquals(12, game.canvas.gameScene.state);
        assertEquals(GameCanvas.getText(10), game.canvas.text);
        assertEquals(0, Actor.player.kind);
        assertEquals(1880, Actor.player.y);
        assertSame(Actor.player, TileMap.focus);
        assertEquals(120, TileMap.mapRows);
        assertNotNull(GameCanvas.textureImages[TileMap.tilesetIndex]);
        assertEquals(1600, TileMap.cameraY);
    }

    @Test
    public void unpaidPurchaseKeepsTheDialog() throws Exception {
        // Without the paid flag, the left soft key shows text 65 and the scene stays in dialog
        // state 12. It reaches state 8 only after play() sets the flag.
        Game game = Game.story().softLeft();
        assertEquals(GameCanvas.getText(65), game.canvas.text);
        game.softLeft().fire();
        assertEquals(12, game.canvas.gameScene.state);
        game.play();
        assertEquals(8, game.canvas.gameScene.state);
    }

    @Test
    public void arrowsMoveAndTurnTheTank() throws Exception {
        Game game = Game.story().play();
        // Holding up for 40 frames turns the hero to direction 4 and moves it more than 100
        // pixels, with the camera following. After the key is released, vertical velocity is back
        // to 0.
        game.hold(game.action(Canvas.UP), 40);
        assertEquals(4, Actor.player.direction);
        assertTrue(Actor.player.y < 1880 - 100);
        assertTrue(TileMap.cameraY < 1600);
        assertEquals(0, Actor.player.velocityY);
        assertEquals(0, Actor.player.sequence);
        int x = Actor.player.x;
        // Five frames of left turn the hero to direction 6 and move it at least 16 pixels.
        game.hold(game.action(Canvas.LEFT), 5);
        assertEquals(6, Actor.player.direction);
        assertTrue(Actor.player.x <= x - 16);
        assertEquals(2, Actor.player.sequence);
    }

    @Test
    public void gunAndMissilesMakeShots() throws Exception {
        Game game = Game.story().play();
        // KEY_NUM5 fires in mode 0, the gun, and four frames let the shot travel above the hero.
        // After KEY_NUM7 the mode is 1 and a missile is among the sprites.
        game.key(Canvas.KEY_NUM5).frames(4);
        assertEquals(0, GameScene.fireMode);
        assertTrue(GameScene.spriteCount > 0);
        assertEquals(GameScene.gunShotType, GameScene.sprites[0].type);
        assertTrue(GameScene.sprites[0].friendly);
        assertTrue(GameScene.sprites[0].baseY < Actor.player.y);
        game.key(Canvas.KEY_NUM7);
        assertEquals(1, GameScene.fireMode);
        boolean missile = false;
        for (int i = 0; i < GameScene.spriteCount; i++) {
            missile |= GameScene.sprites[i].type == GameScene.missileShotType;
        }
        assertTrue(missile);
    }

    @Test
    public void bombClearsShotsAndDamagesEnemies() throws Exception {
        Game game = Game.story().play();
        Actor enemy = Game.actor(3);
        game.key(Canvas.KEY_NUM5).frames(4);
        // The star key leaves 1 bomb, marks the bomb active and removes every shot at once. Over
        // 40 frames the bomb ends, and the kind-3 enemy found earlier reaches health 0 and is
        // removed.
        game.key(Canvas.KEY_STAR);
        assertEquals(1, GameScene.bombs);
        assertTrue(GameScene.bombActive);
        assertEquals(0, GameScene.spriteCount);
        game.frames(40);
        assertTrue(!GameScene.bombActive);
        assertEquals(0, enemy.health);
        assertNull(Game.actor(3));
    }

    @Test
    public void killingAnEnemyAddsPoints() throws Exception {
        Game game = Game.stage(1).play();
        assertEquals(8, game.canvas.gameScene.state);
        assertNotNull(Game.actor(3));
        // Sixty frames after one press of 5 the kind-3 enemy is gone, and its points go into
        // stageScores at the current stage's index, 1.
        game.key(Canvas.KEY_NUM5).frames(60);
        assertNull(Game.actor(3));
        assertEquals(50, GameScene.stageScores[1]);
    }

    @Test
    public void pickupsChangeHealthBombsAndWeapons() throws Exception {
        Game game = Game.story().play();
        // Placing the hero on the pickup at (60, 1820) raises health from 10 to 40. The one at x
        // 180 on the same row brings the bombs to 3.
        Actor.player.health = 10;
        Actor.player.x = 60;
        Actor.player.y = 1820;
        game.frames(2);
        assertEquals(40, Actor.player.health);
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            // activateSprite called with an active sprite's scene index returns that same object.
            assertSame(GameCanvas.sprites[i], GameCanvas.activateSprite(GameCanvas.sprites[i].sceneIndex));
        }
        Actor.player.x = 180;
        game.frames(2);
        assertEquals(3, GameScene.bombs);
    }

    @Test
    public void bossDeathClearsTheStage() throws Exception {
        Game game = Game.stage(0).play();
        // At y 400 the boss, kind 4, appears within 30 frames and opens text 11. Once its health
        // is set to 0, text 17 appears within 40 frames.
        Actor.player.y = 400;
        game.frames(30);
        Actor boss = Game.actor(4);
        assertNotNull(boss);
        assertEquals(12, game.canvas.gameScene.state);
        assertEquals(GameCanvas.getText(11), game.canvas.text);
        game.play();
        boss.health = 0;
        game.frames(40);
        assertEquals(12, game.canvas.gameScene.state);
        assertEquals(GameCanvas.getText(17), game.canvas.text);
    }
}
