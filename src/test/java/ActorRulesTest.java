/*
 * Checks Actor against hand-built data: a 19-byte scene record read and written back, health
 * changes, sequence chaining, the collision box under mirroring and box overlap. animation()
 * builds its animation byte for byte in Animation.load's format, and DrawingRulesTest reuses it;
 * actor() sets it on an actor playing sequence 0. FreshRunner gives each test fresh statics, so
 * setting Actor.lowHealth here reaches no other test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Actor: its scene record, damage, frame chaining, collision box and overlap. */
@RunWith(FreshRunner.class)
public class ActorRulesTest {
    /**
     * Frames 0 and 1 (box -8, -4, 6, 10 and 0, 0, 0, 5); sequence 0 shows frame 0 for 2 updates
     * and chains to 1; sequence 1 shows frames 1, 0 and chains to 5 (past the last: the last);
     * sequence 2 shows frame 1 and chains to 3 (the number of sequences: removal).
     */
    static Animation animation() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 2});
        out.writeShort(0); out.writeShort(0); out.writeShort(8); out.writeShort(8);
        // Corner -4, -4 centres the 8 by 8 frame; the next four bytes are frame 0's box.
        out.write(new byte[] {-4, -4, -8, -4, 6, 10});
        out.writeShort(8); out.writeShort(0); out.writeShort(8); out.writeShort(8);
        out.write(new byte[] {-4, -4, 0, 0, 0, 5});
        out.write(3);
        // Sequence 0 has one step, frame 0 for 2 updates, chains to 1 and has motion 1, 2, 3, 4;
        // sequence 1 follows with two steps and chains to 5; sequence 2 chains to 3, the sequence
        // count.
        out.write(new byte[] {1, 0, 2, 1, 1, 2, 3, 4});
        out.write(new byte[] {2, 1, 1, 0, 1, 5, 0, 0, 0, 0});
        out.write(new byte[] {1, 1, 1, 3, 0, 0, 0, 0});
        Animation animation = new Animation();
        animation.load(new ByteArrayInputStream(bytes.toByteArray()));
        return animation;
    }

    /** An actor playing sequence 0 of animation(). */
    private static Actor actor(GameCanvas canvas) throws Exception {
        Actor actor = new Actor(canvas);
        actor.template = animation();
        actor.setSequence(0, true);
        return actor;
    }

    @Test
    public void sceneRecordRoundTripsThroughLoadAndSaveState() throws Exception {
        GameCanvas canvas = Game.start().canvas;
        // Byte 2 is the kind, byte 3 the sequence and byte 4 the flags (1, 2, 16 and 32 stand for
        // flags 0, 1, 4 and 5); the shorts at 6 and 8 are x and y, and byte 18 is the health.
        byte[] record = {0, 17, 3, 1, 1 | 16 | 32, 1, 0, 100, 0, (byte) 200, 0, 90, 0, (byte) 180, 0, 110, 0, (byte) 220, 40};
        Actor actor = new Actor(canvas);
        actor.loadState(record, 0);
        assertEquals(3, actor.kind);
        assertEquals(1, actor.sequence);
        assertTrue(actor.flags[0] && actor.flags[4] && actor.flags[5] && !actor.flags[1]);
        assertEquals(100, actor.x);
        assertEquals(200, actor.y);
        assertEquals(40, actor.health);
        actor.x = 120;
        actor.y = 150;
        actor.health = 7;
        actor.sequence = 2;
        actor.flags[1] = true;
        actor.saveState(record, 0);
        // The four shorts from offset 10 move with the actor: the first and third by the x change
        // of +20 (90 to 110), the second and fourth by the y change of -50 (180 to 130).
        assertArrayEquals(new byte[] {0, 17, 3, 2, 1 | 2 | 16 | 32, 1, 0, 120, 0, (byte) 150, 0, 110, 0, (byte) 130, 0, (byte) 130, 0, (byte) 170, 7}, record);
        Actor again = new Actor(canvas);
        again.loadState(record, 0);
        assertEquals(120, again.x);
        assertEquals(7, again.health);
        assertTrue(again.flags[1]);
    }

    /**
     * A loss of 30 takes 20 and a loss of 1 takes nothing, while a gain of 30 is added whole;
     * invulnerability blocks a loss unless the actor is attacking; health stops at 0;
     * Actor.lowHealth stays set at 25 and clears at 26.
     */
    @Test
    public void changeHealthScalesDamageAndSparesTheInvulnerable() throws Exception {
        Actor actor = new Actor(Game.start().canvas);
        actor.health = 50;
        actor.changeHealth(-30);
        assertEquals(30, actor.health);
        actor.changeHealth(-1);
        assertEquals(30, actor.health);
        actor.changeHealth(30);
        assertEquals(60, actor.health);
        actor.invulnerable = true;
        actor.changeHealth(-30);
        assertEquals(60, actor.health);
        actor.attacking = true;
        actor.changeHealth(-30);
        assertEquals(40, actor.health);
        actor.invulnerable = false;
        actor.health = 5;
        actor.changeHealth(-30);
        assertEquals(0, actor.health);
        Actor.lowHealth = true;
        actor.health = 20;
        actor.changeHealth(5);
        assertTrue(Actor.lowHealth);
        actor.changeHealth(1);
        assertFalse(Actor.lowHealth);
    }

    /**
     * Sequence 0 holds its frame for 2 updates, so only the second call chains to 1; sequence 1
     * steps once per update, and its chain to 5 lies past the last sequence, so it lands on 2;
     * sequence 2 chains to 3, the sequence count, which kills the actor.
     */
    @Test
    public void advanceFrameChainsSequencesAndRemovesAtTheEnd() throws Exception {
        Actor actor = actor(Game.start().canvas);
        actor.advanceFrame();
        assertEquals(0, actor.sequence);
        actor.advanceFrame();
        assertEquals(1, actor.sequence);
        actor.advanceFrame();
        assertEquals(1, actor.frameIndex);
        actor.advanceFrame();
        assertEquals(2, actor.sequence);
        assertFalse(actor.dead);
        actor.advanceFrame();
        assertTrue(actor.dead);
    }

    /**
     * Flag 0 mirrors left to right (-8..6 becomes -6..8) and flag 1 also flips top to bottom
     * (-4..10 becomes -10..4).
     */
    @Test
    public void boundingBoxIsMirroredAndFlipped() throws Exception {
        Actor actor = actor(Game.start().canvas);
        assertArrayEquals(new byte[] {-8, -4, 6, 10}, actor.computeBoundingBox());
        actor.flags[0] = true;
        assertArrayEquals(new byte[] {-6, -4, 8, 10}, actor.computeBoundingBox());
        actor.flags[1] = true;
        assertArrayEquals(new byte[] {-6, -10, 8, 4}, actor.computeBoundingBox());
    }

    @Test
    public void touchingBoxesOverlapAndAGapOrAZeroWidthBoxDoesNot() throws Exception {
        GameCanvas canvas = Game.start().canvas;
        Actor a = actor(canvas);
        Actor b = actor(canvas);
        a.computeBoundingBox();
        // At x 14, b's left edge 14 - 8 = 6 meets a's right edge 6, and touching counts; at 15 a
        // pixel of gap remains.
        b.x = 14;
        assertTrue(a.overlapsActor(b));
        b.x = 15;
        assertFalse(a.overlapsActor(b));
        b.x = 0;
        b.y = 14;
        assertTrue(a.overlapsActor(b));
        b.y = 0;
        // Sequence 2 shows frame 1, whose box has no width, so there is no overlap even at the
        // same spot.
        b.setSequence(2, true);
        assertFalse(a.overlapsActor(b));
    }
}
