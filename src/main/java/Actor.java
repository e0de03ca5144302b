/*
 * Models one sprite of the game world. loadState reads its kind, animation sequence, flags,
 * position and health from a record, and saveState writes position, flags and health back in the
 * same layout. Each update runs the behaviour chosen by kind: the player, bosses 4–8, pickups,
 * turrets and chasers. advanceFrame then steps the animation, and applyMovement moves the actor,
 * clamps it to the map and pushes it out of solid tiles and other actors. Static fields are shared
 * by every actor: player is read by most enemy code, and lowHealth, respawning, needsMessage and
 * craters carry state between actors and the scene.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
    public int kind = 0;
    public Animation template = null;
    /**
     * Index of the current frame's box in template.frameBoxData. A value of -1 makes
     * computeBoundingBox return an all-zero box, which overlapsBox rejects when that box is passed
     * as the other one.
     */
    private int spriteFrame;
    public int sequence;
    /**
     * Sequence that advanceFrame chains to when the current one ends, loaded from
     * template.nextSequences. Several kinds also set it directly, and kinds 13, 18 and 22 read it
     * as a once-only marker.
     */
    private int nextSequence;
    public int frameIndex;
    /**
     * Counts updates spent on the current frame; advanceFrame moves on when it reaches that
     * frame's duration.
     */
    private byte frameTimer;
    public byte direction = 4;
    /**
     * Direction index 0–7 passed to spawnSpreadRing. Kinds 7 and 14 step it round on each shot,
     * and kinds 17 and 21 pick it from the player's position.
     */
    public int cycleIndex = 0;
    /**
     * Passed to world.isSpriteVisible. An actor without flags[3] is deactivated on the first
     * update where this index is not visible.
     */
    public int sceneIndex = 0;
    /**
     * This actor's slot in GameCanvas.sprites, skipped by the collision scans so an actor never
     * collides with itself; reset sets it to -1.
     */
    public short selfIndex = 0;
    /** If true, remove this actor at a safe time */
    public boolean dead = false;
    public int x = 0;
    public int y = 0;
    private int scratchX = 0;
    private int scratchY = 0;
    public int velocityX = 0;
    public int velocityY = 0;
    public int accelX = 0;
    public int accelY = 0;
    /** Sprite flags: 0-Reversed, 1-Inverted, 2-Dying, 3-Always updated, 4-Visible, 5-No collisions */
    public boolean[] flags = null;
    /**
     * Extra bytes copied from the record. Byte 0 is the starting health, and saveState writes the
     * current health back into it.
     */
    private byte[] extraData = null;
    public byte aiState = 0;
    public byte animPhase = 0;
    public int health;
    public int[][] collisionTable = new int[0][];
    /**
     * Set by loadState when a kind 0–2 record is loaded. Enemy and pickup code dereferences it, so
     * a player must be loaded before those actors update.
     */
    public static Actor player = null;
    public static Actor explosionActor = null;
    public static Actor enemyBulletActor = null;
    public static Actor smokeActor = null;
    public static Actor bombActor = null;
    public static Actor bombActor2 = null;
    public static Actor rivalActor = null;
    public GameCanvas world = null;
    public boolean attacking = false;
    /** Invulnerable for a while after respawning, drawn flashing */
    public boolean invulnerable = false;
    public int[] pathBuffer = new int[4];
    /**
     * Scratch results of the last resolveTileX or resolveTileY: the tile flags probed at two
     * corners of the leading edge and at the actor's own x.
     */
    public int hitLeft;
    public int hitRight;
    public int hitDown;
    /**
     * boxSide indexes boundingBox (0 left, 1 top, 2 right, 3 bottom). dirStep is added to the tile
     * index so the edge lands on the entered tile's right or bottom border when moving left or up,
     * and on its left or top border otherwise. dirOffset is the ±2 pixel probe past the edge.
     */
    public int boxSide;
    public int dirStep;
    public int dirOffset;
    /**
     * General per-kind counter. Most update branches increment it, and setBehavior, damage in
     * changeHealth and each kind's cycle limit reset it.
     */
    public int stateTimer;
    public static boolean lowHealth = false;
    /**
     * Last value chosen by lookupDamage; it is static, so all actors share it.
     */
    public static int shotDamage;
    private boolean hurt = false;
    /**
     * Set when the player respawns. While it is true the player's update returns early, so the
     * player neither animates nor moves, and draw shows the pulse.
     */
    public static boolean respawning = false;
    public int roll;
    public int speed;
    public int choice;
    public int targetOffsetX;
    public int targetOffsetY;
    public int flipState;
    /**
     * Per-actor update counter, incremented before any early return, so it also counts updates
     * where the actor is dead or off screen. It wraps to 0 at one million; kind 8 wraps it after
     * 220.
     */
    public int tick = 0;
    public static boolean gameOver = false;
    public static boolean needsMessage = false;
    /**
     * Counts boss death updates; the boss is marked dead once this passes 25.
     */
    private int deathTicks = 0;
    private int spare = 0;
    /**
     * Left, top, right and bottom offsets from x and y for the current frame, mirrored by flags 0
     * and 1. Each computeBoundingBox call replaces the array.
     */
    public byte[] boundingBox = new byte[4];
    /**
     * Thirty {x, y} slots filled by addCrater and drawn by drawCraters; a slot whose y is 0 is
     * free.
     */
    public static int[][] craters = new int[30][2];
    public final int maxHealth = 50;

    public Actor(GameCanvas world) {
        this.world = world;
        flags = new boolean[8];
    }

    public void loadState(byte[] data, int offset) {
        // Record layout read here: two bytes skipped, then kind, sequence, a flag byte and the
        // extra-data length, then x and y as shorts, four more shorts, and the extra bytes.
        int pos = offset + 2;
        kind = data[pos++];
        template = GameCanvas.animations[kind];
        sequence = data[pos++];
        byte flagBits = data[pos++];
        flags[0] = (flagBits & 1) != 0;
        flags[1] = (flagBits & 2) != 0;
        flags[2] = (flagBits & 4) != 0;
        flags[3] = (flagBits & 8) != 0;
        // Bit 16 (visible) is not read, so every loaded actor starts with flags[4] true.
        if (!flags[4]) {
            flags[4] = true;
        }
        flags[5] = (flagBits & 32) != 0;
        byte extraLength = data[pos++];
        x = Util.readShortAt(data, pos);
        pos += 2;
        y = Util.readShortAt(data, pos);
        // The four shorts after y are read and discarded here; saveState later rewrites them
        // shifted by how far the actor moved.
        Util.readShortAt(data, pos + 2);
        Util.readShortAt(data, pos + 4);
        Util.readShortAt(data, pos + 6);
        Util.readShortAt(data, pos + 8);
        pos += 10;
        if (extraLength > 0) {
            extraData = new byte[extraLength];
            System.arraycopy(data, pos, extraData, 0, extraLength);
            // Masked with 255 so the byte reads as 0 to 255 rather than a negative value.
            health = extraData[0] & 255;
        }
        // sequence was just assigned this same value, so without force setSequence would return at
        // once and load neither the first frame nor the motion values.
        setSequence(sequence, true);
        // Kinds 0–2 are the player: the tile map focuses on this actor and the static player
        // reference points to it.
        if (kind == 0 || kind == 1 || kind == 2) {
            world.tileMap.setFocus(this, false);
            player = this;
            player.direction = 4;
        } else if (kind == 4 || kind == 5 || kind == 6 || kind == 7 || kind == 8) {
            switch (kind) {
                case 4 -> health = 500;
                case 5 -> health = 750;
                case 6 -> health = 1000;
                case 7 -> health = 1250;
                case 8 -> health = 1500;
            }
            // needsReload guards the stage intro text so it is shown once, however many boss
            // records load.
            if (!world.gameScene.needsReload) {
                world.gameScene.needsReload = true;
                world.gameScene.showMessage(GameCanvas.getText(11 + GameScene.stage), 0);
            }
        }
        // Kind 20 is made non-colliding whatever bit 32 of the record said.
        if (kind == 20) {
            flags[5] = true;
        }
    }

    /**
     * The behaviour number is also the sequence to play. When the sequence actually changes,
     * loadSequenceParams replaces the velocities set here with the template's motion values, so
     * the zeroing only stands when the sequence was already current. speed and the stateTimer
     * restart stand in both cases.
     */
    public void setBehavior(int behavior) {
        switch (behavior) {
            case 0, 2, 3 -> {
                velocityX = 0;
                velocityY = 0;
            }
            case 1 -> speed = Util.randomRange(1, 2);
        }
        stateTimer = 0;
        setSequence(behavior, false);
    }

    /**
     * Indexes not listed, such as 8, leave shotDamage as it was and return the previous value.
     */
    public static int lookupDamage(int index) {
        switch (index) {
            case 0 -> shotDamage = 10;
            case 1 -> shotDamage = 25;
            case 2 -> shotDamage = 13;
            case 3 -> shotDamage = 25;
            case 4 -> shotDamage = 25;
            case 5 -> shotDamage = 50;
            case 6 -> shotDamage = 50;
            case 7 -> shotDamage = 5;
            case 9 -> shotDamage = 10;
            case 10 -> shotDamage = 10;
            case 11 -> shotDamage = 15;
            case 12 -> shotDamage = 20;
            case 13 -> shotDamage = 5;
            case 14 -> shotDamage = 5;
            case 15 -> shotDamage = 15;
            case 16 -> shotDamage = 10;
            case 17 -> shotDamage = 20;
            case 18 -> shotDamage = 30;
            case 19 -> shotDamage = 25;
            case 20 -> shotDamage = 20;
        }
        return shotDamage;
    }

    /**
     * Damage is scaled to two thirds with integer division, which truncates toward zero: -30
     * becomes -20 and -1 becomes 0. Healing is applied in full.
     */
    public void changeHealth(int amount) {
        // Invulnerability blocks both damage and healing unless attacking is set, which the health
        // pickup sets around its call.
        if (!invulnerable || invulnerable && attacking) {
            health += amount < 0 ? amount * 2 / 3 : amount;
        }
        // The hurt flash is set only for damage taken while alive and not invulnerable. Resetting
        // stateTimer makes the player update clear it after 10 more updates.
        if (health > 0 && amount < 0 && !invulnerable) {
            hurt = true;
            stateTimer = 0;
        }
        if (health < 0) {
            health = 0;
        }
        // lowHealth is static and shared. It is set at 20 health or less and cleared only above 25,
        // so health between 21 and 25 keeps the current state.
        if (health > 25 && lowHealth) {
            lowHealth = false;
        }
    }

    public void update() {
        if (tick < 1_000_000) {
            tick++;
        } else {
            tick = 0;
        }
        // A dead actor is taken out of play on its next update and does nothing else. A boss, or
        // any actor while needsMessage is set, also shows text 17 plus the stage index. Returning
        // here skips advanceFrame and applyMovement.
        if (dead) {
            setDying(true);
            if (kind == 4 || kind == 5 || kind == 6 || kind == 7 || kind == 8 || needsMessage) {
                world.gameScene.showMessage(GameCanvas.getText(17 + GameScene.stage), 1);
                needsMessage = false;
            }
            return;
        }
        // Actors that are not always-updated are deactivated as soon as their sceneIndex is not
        // visible.
        if (!(flags[3] || world.isSpriteVisible(sceneIndex))) {
            setDying(false);
            return;
        }
        // Each case runs the behaviour of one kind; kinds with no case still animate and move
        // below.
        switch (kind) {
            // Player. Every return in this branch leaves update, so respawning and game-over
            // states skip animation and movement too.
            case 0, 1, 2 -> {
                stateTimer++;
                if (respawning) {
                    if (stateTimer > 20) {
                        respawning = false;
                    }
                    return;
                }
                if (health <= 20) {
                    lowHealth = true;
                }
                // With no lives left, the game-over text is shown and update returns on each later
                // call while health stays 0. Otherwise the player respawns in place, with health
                // and upgrades reset.
                if (health <= 0) {
                    GameScene.addExplosion(0, x, y);
                    if (GameScene.lives <= 0) {
                        gameOver = true;
                        world.gameScene.showMessage(GameCanvas.getText(35), 2);
                        return;
                    }
                    invulnerable = true;
                    stateTimer = 0;
                    // Respawn restores full health (maxHealth) and resets the bomb and
                    // direction upgrades. After this, the player is invulnerable until stateTimer
                    // passes 30.
                    health = maxHealth;
                    lowHealth = false;
                    GameScene.gunShotType = 0;
                    GameScene.gunShotCount = 1;
                    GameScene.missileShotType = 4;
                    GameScene.missileShotCount = 1;
                    GameScene.bombs = 2;
                    GameScene.lives--;
                    respawning = true;
                    player.direction = 4;
                    player.setSequence(8, false, true);
                }
                // After a respawn stateTimer counts from 0. respawning ends on the update where it
                // reaches 21, and invulnerable ends once it passes 30, so the player can move but
                // cannot be hurt for about ten updates.
                if (stateTimer > 10) {
                    hurt = false;
                }
                if (stateTimer > 30) {
                    invulnerable = false;
                }
            }
            // Kind 12 touching the player destroys itself and deals 30 damage, which changeHealth
            // scales to 20. On death the sequence chooses between an effect 15 pixels up (0–3) and
            // a crater 4 pixels up (7–9); other sequences get only the explosion.
            case 12 -> {
                if (overlapsActor(player)) {
                    health = 0;
                    player.changeHealth(-30);
                }
                if (health <= 0) {
                    dead = true;
                    GameScene.addExplosion(2, x, y);
                    switch (sequence) {
                        case 0, 1, 2, 3 -> GameScene.addEffect(x, y - 15);
                        case 7, 8, 9 -> addCrater(x, y - 4);
                        default -> {
                            /* no-op */
                        }
                    }
                    addPoints(50);
                }
            }
            // Same death handling as kind 12, without the contact damage.
            case 3 -> {
                if (health <= 0) {
                    dead = true;
                    GameScene.addExplosion(2, x, y);
                    switch (sequence) {
                        case 0, 1, 2, 3 -> GameScene.addEffect(x, y - 15);
                        case 7, 8, 9 -> addCrater(x, y - 4);
                        default -> {
                            /* no-op */
                        }
                    }
                    addPoints(50);
                }
            }
            // Bosses. animPhase 3 marks the death animation and stops every attack pattern below.
            // animPhase 0 and 1 also drive movement in applyMovement, and flipState toggles once
            // per cycle.
            case 4, 5, 6, 7, 8 -> {
                if (animPhase != 3) {
                    // Kind 4 runs a 101-update cycle on stateTimer: phase 0 for the first 39
                    // updates, then phase 1 from 40 until the counter passes 100 and restarts at
                    // 0.
                    if (kind == 4) {
                        stateTimer++;
                        if (stateTimer < 40) {
                            animPhase = 0;
                        } else {
                            animPhase = 1;
                            if (stateTimer == 91) {
                                flipState = flipState == 0 ? 1 : 0;
                            }
                            if (stateTimer > 100) {
                                stateTimer = 0;
                            }
                        }
                        // Attack schedule by stateTimer: mirrored pairs at 1, 7 and 13, a second
                        // mirrored pair at 30 and 40, and an eight-way burst (index 0–7) at 60, 80
                        // and 100.
                        if (stateTimer < 14) {
                            if (stateTimer % 6 == 1) {
                                GameScene.spawnSpreadRing(this, 9, 0, 1, 6, -25, -25);
                            }
                            if (stateTimer % 6 == 1) {
                                GameScene.spawnSpreadRing(this, 9, 0, 1, 6, 25, -25);
                            }
                        } else if (stateTimer > 20 && stateTimer < 50) {
                            if (stateTimer % 10 == 0) {
                                GameScene.spawnSpreadRing(this, 11, 0, 1, 6, -8, -30);
                                GameScene.spawnSpreadRing(this, 11, 0, 1, 6, 8, -30);
                            }
                        } else if (stateTimer > 50 && stateTimer % 20 == 0) {
                            for (int i = 0; i < 8; i++) {
                                GameScene.spawnSpreadRing(this, 13, 0 + i, 1, 7, 0, -50);
                            }
                        }
                    }
                    // Kind 5 cycles stateTimer through 1–121. animPhase stays 0 through 80,
                    // because the 50–80 range sets nothing, and is 1 until the reset.
                    if (kind == 5) {
                        stateTimer++;
                        if (stateTimer < 50) {
                            animPhase = 0;
                        } else if (stateTimer > 80) {
                            animPhase = 1;
                            if (stateTimer == 81) {
                                flipState = flipState == 0 ? 1 : 0;
                            }
                            if (stateTimer > 120) {
                                stateTimer = 0;
                            }
                        }
                        // Attacks here use tick, not stateTimer: in the last 14 updates of every
                        // 50, two rings fire on each update.
                        if (tick % 50 > 35) {
                            GameScene.spawnSpreadRing(this, 17, 0, 1, 10, 0, -30);
                            GameScene.spawnSpreadRing(this, 17, 0, 1, 10, 0, -25);
                        }
                        // tick only wraps at one million, so this opening pattern runs only in the
                        // actor's first 59 updates. After 60, every 15th update fires one of two
                        // eight-way bursts chosen by Util.randomRange(1, 2).
                        if (tick < 60) {
                            if (tick % 10 == 0) {
                                GameScene.spawnSpreadRing(this, 16, 0, 1, 6, -17, -20);
                                GameScene.spawnSpreadRing(this, 16, 0, 1, 6, 17, -20);
                            }
                            if (tick % 20 == 0) {
                                GameScene.spawnSpreadRing(this, 12, 0, 1, 6, -30, -40);
                                GameScene.spawnSpreadRing(this, 12, 0, 1, 6, 30, -40);
                            }
                        } else if (tick > 60 && tick % 15 == 0) {
                            choice = Util.randomRange(1, 2);
                            if (choice == 1) {
                                for (int i = 0; i < 8; i++) {
                                    GameScene.spawnSpreadRing(this, 9, 0 + i, 1, 7, 0, -30);
                                }
                            } else {
                                for (int i = 0; i < 8; i++) {
                                    GameScene.spawnSpreadRing(this, 13, 0 + i, 1, 7, 0, -30);
                                }
                            }
                        }
                    }
                    // Kind 6 cycles stateTimer through 1–141, with phase 0 below 60. The type 18
                    // ring is spawned only at tick 21 and left alone for ticks 21–33; on every
                    // other update each type 18 sprite in GameScene.sprites is flagged not alive.
                    if (kind == 6) {
                        stateTimer++;
                        if (stateTimer < 60) {
                            animPhase = 0;
                        } else {
                            animPhase = 1;
                            if (stateTimer == 101) {
                                flipState = flipState == 0 ? 1 : 0;
                            }
                            if (stateTimer > 140) {
                                stateTimer = 0;
                            }
                        }
                        if (tick % 80 > 20 && tick < 34) {
                            if (tick % 80 == 21) {
                                GameScene.spawnSpreadRing(this, 18, 0, 1, 0, 0, -50);
                            }
                        } else {
                            for (int i = GameScene.spriteCount - 1; i >= 0; i--) {
                                if (GameScene.sprites[i].type == 18) {
                                    GameScene.sprites[i].alive = false;
                                }
                            }
                        }
                        // Eight-way bursts fire every 25 and every 36 updates; at common multiples
                        // such as 900 both fire.
                        if (tick % 25 == 0) {
                            for (int i = 0; i < 8; i++) {
                                GameScene.spawnSpreadRing(this, 13, 0 + i, 1, 7, 0, -45);
                            }
                        }
                        if (tick % 36 == 0) {
                            for (int i = 0; i < 8; i++) {
                                GameScene.spawnSpreadRing(this, 15, 0 + i, 1, 7, 0, -45);
                            }
                        }
                    }
                    // Kind 7 holds phase 0 until stateTimer reaches 100, toggles flipState at 201
                    // and restarts after 240.
                    if (kind == 7) {
                        stateTimer++;
                        if (stateTimer < 100) {
                            animPhase = 0;
                        } else {
                            if (stateTimer == 201) {
                                flipState = flipState == 0 ? 1 : 0;
                            }
                            animPhase = 1;
                            if (stateTimer > 240) {
                                stateTimer = 0;
                            }
                        }
                        // In updates 8–19 of every 20, a ring fires at multiples of 15 and a
                        // mirrored pair fires at multiples of 10.
                        if (tick % 20 > 7) {
                            if (tick % 15 == 0) {
                                GameScene.spawnSpreadRing(this, 12, 0, 1, 6, 0, 0);
                            }
                            if (tick % 10 == 0) {
                                GameScene.spawnSpreadRing(this, 16, 0, 1, 6, -14, -34);
                                GameScene.spawnSpreadRing(this, 16, 0, 1, 6, 14, -34);
                            }
                        }
                        // During the first 25 of every 50 updates, every third update steps
                        // cycleIndex round 0–7 and fires in that direction, giving a rotating
                        // stream.
                        if (tick % 50 < 25 && tick % 3 == 1) {
                            cycleIndex = cycleIndex < 7 ? cycleIndex + 1 : 0;
                            GameScene.spawnSpreadRing(this, 13, cycleIndex, 1, 6, 0, -18);
                        }
                    }
                    // Kind 8 uses tick itself as its cycle, resetting it once it passes 220.
                    // During 141–159, aiState 2 fires three stacked type 20 rings on every update
                    // and stands still in applyMovement. Otherwise each type 20 sprite is flagged
                    // not alive, and aiState 1 makes the boss chase the player horizontally.
                    if (kind == 8) {
                        tick = tick > 220 ? 0 : tick;
                        if (tick == 101) {
                            flipState = flipState == 0 ? 1 : 0;
                        }
                        if (tick > 140 && tick < 160) {
                            aiState = 2;
                            GameScene.spawnSpreadRing(this, 20, 0, 1, 10, 0, -44);
                            GameScene.spawnSpreadRing(this, 20, 0, 1, 10, 0, -20);
                            GameScene.spawnSpreadRing(this, 20, 0, 1, 10, 0, 4);
                        } else {
                            for (int i = GameScene.spriteCount - 1; i >= 0; i--) {
                                if (GameScene.sprites[i].type == 20) {
                                    GameScene.sprites[i].alive = false;
                                }
                            }
                            aiState = 1;
                        }
                        // Further attacks: side pairs at ticks 0, 15, 30 and 45; wider pairs at
                        // multiples of 10 when tick % 100 exceeds 60; the widest pairs every 8
                        // updates between 100 and 160.
                        if (tick < 50 && tick % 15 == 0) {
                            GameScene.spawnSpreadRing(this, 19, 0, 1, 6, 49, -34);
                            GameScene.spawnSpreadRing(this, 19, 0, 1, 6, -49, -34);
                        }
                        if (tick % 100 > 60 && tick % 10 == 0) {
                            GameScene.spawnSpreadRing(this, 11, 0, 2, 6, 59, -53);
                            GameScene.spawnSpreadRing(this, 11, 0, 2, 6, -59, -53);
                        }
                        if (tick > 100 && tick < 160 && tick % 8 == 0) {
                            GameScene.spawnSpreadRing(this, 9, 0, 3, 6, 66, -69);
                            GameScene.spawnSpreadRing(this, 9, 0, 3, 6, -66, -69);
                        }
                    }
                }
                // Below 50 health the boss chains to sequence 1 when its current sequence ends.
                if (health < 50) {
                    nextSequence = 1;
                }
                // The death animation gives 5000 points on its first update only, then six
                // explosion particles per update. On the 26th update dead is set, and the next
                // update removes the boss.
                if (health <= 0) {
                    if (deathTicks == 0) {
                        addPoints(5000);
                    }
                    animPhase = 3;
                    spawnParticles(6);
                    deathTicks++;
                    if (deathTicks > 25) {
                        dead = true;
                        deathTicks = 0;
                    }
                }
            }
            // Kind 11 pickups take effect on touching the player, then remove themselves whatever
            // their sequence.
            case 11 -> {
                if (overlapsActor(player)) {
                    switch (sequence) {
                        // Health pickup: health over maxHealth is cut back to it and
                        // points are awarded instead.
                        case 0 -> {
                            // attacking lets the heal through changeHealth even while the player
                            // is invulnerable.
                            player.attacking = true;
                            player.changeHealth(30);
                            player.attacking = false;
                            // Example: at 40 health the pickup gives 70, which is cut to 50 and
                            // awards 2500 points; at 20 health it gives exactly 50 and no bonus.
                            if (player.health > player.maxHealth) {
                                player.health = player.maxHealth;
                                addPoints(2500);
                            }
                        }
                        case 1 -> GameScene.bombs++;
                        case 2 -> {
                            GameScene.gunShotCount = 1;
                            GameScene.gunShotType = 1;
                        }
                        case 3 -> {
                            GameScene.gunShotCount = 1;
                            GameScene.gunShotType = 3;
                        }
                        // Taking this pickup while gunShotType is already 2 is worth 2000 points.
                        case 4 -> {
                            GameScene.gunShotCount = 3;
                            if (GameScene.gunShotType == 2) {
                                addPoints(2000);
                            }
                            GameScene.gunShotType = 2;
                        }
                        default -> {
                            /* no-op */
                        }
                    }
                    dead = true;
                }
            }
            // Kind 13 fires an eight-way burst every 40 updates while at 30 health or more. Below
            // 30 it switches to sequence 1 once, with a 1000 point bonus, and at 0 it leaves a
            // crater at its own position.
            case 13 -> {
                stateTimer++;
                if (health >= 30) {
                    if (stateTimer % 40 == 0) {
                        for (int i = 0; i < 8; i++) {
                            GameScene.spawnSpreadRing(this, 7, 0 + i, 1, 5, 0, -14);
                        }
                    }
                } else if (health > 0) {
                    // The bonus and effect happen only once, since nextSequence stays 1 afterwards.
                    if (nextSequence != 1) {
                        GameScene.addExplosion(0, x, y);
                        addPoints(1000);
                    }
                    nextSequence = 1;
                } else {
                    GameScene.addExplosion(2, x, y);
                    addCrater(x, y);
                    dead = true;
                }
            }
            // Kind 14 steps aiState through a 96-update cycle (10, 12, 9, 11) that applyMovement
            // turns into a fixed path. At exactly 15, 50, 65 and 95 aiState keeps its previous
            // value. While aiState is 12 it fires a rotating ring every 4 updates.
            case 14 -> {
                stateTimer++;
                if (stateTimer < 15) {
                    aiState = 10;
                } else if (stateTimer > 15 && stateTimer < 50) {
                    aiState = 12;
                    if (stateTimer % 4 == 0) {
                        cycleIndex = cycleIndex < 7 ? cycleIndex + 1 : 0;
                        GameScene.spawnSpreadRing(this, 9, cycleIndex, 1, 4, 0, -18);
                    }
                } else if (stateTimer > 50 && stateTimer < 65) {
                    aiState = 9 ;
                } else if (stateTimer > 65 && stateTimer < 95) {
                    aiState = 11;
                }
                if (stateTimer > 95) {
                    stateTimer = 0;
                }
                if (health <= 0) {
                    addPoints(2500);
                    dead = true;
                    GameScene.addExplosion(5, x, y);
                }
            }
            // Kinds 15 and 19 are chasers. A player within 20 pixels horizontally, with a y within
            // 35 of this actor's y minus 15, kills this actor without hurting the player.
            case 15, 19 -> {
                if (Math.abs(x - player.x) <= 20 && Math.abs(y - 15 - player.y) <= 35 && health > 0) {
                    health = 0;
                }
                // The sequence doubles as the state: 0 idle, 1 chasing, 2 waiting. setBehavior
                // switches between them and restarts stateTimer.
                switch (sequence) {
                    case 0 -> {
                        roll = Util.randomInt(100);
                        // From idle, with the player within 15 pixels to the right, a roll below
                        // 20 from Util.randomInt(100) switches to state 2; with the player
                        // anywhere else, a roll below 10 starts chasing.
                        if (Math.abs(x - player.x) <= 15 && x < player.x) {
                            if (roll < 20) {
                                setBehavior(2);
                            }
                        } else if (roll < 10) {
                            setBehavior(1);
                        }
                    }
                    case 1 -> {
                        // The horizontal chase keeps within 15 pixels of the player's x and may
                        // stop once inside that band.
                        if (x < player.x - 15) {
                            velocityX = speed;
                        } else if (x > player.x + 15) {
                            velocityX = -speed;
                        } else if (Util.randomInt(100) < 5) {
                            velocityX = 0;
                        }
                        // Vertically the chaser holds a band 70 to 100 pixels above the player:
                        // closer than 70 it moves up, inside the band it may stop, and anywhere
                        // else velocityY is +speed. When both velocities are 0 it drops back to
                        // idle.
                        if (y < player.y && y >= player.y - 100) {
                            if (y > player.y - 70) {
                                velocityY = -speed;
                            } else if (Util.randomInt(100) < 5) {
                                velocityY = 0;
                            }
                        } else {
                            velocityY = speed;
                        }
                        if (velocityX == 0 && velocityY == 0) {
                            setBehavior(0);
                        }
                    }
                    case 2 -> {
                        if (stateTimer > 30) {
                            setBehavior(0);
                        }
                    }
                    default -> {
                        /* no-op */
                    }
                }
                stateTimer++;
                // Except in sequence 5, kind 15 drops an enemy bullet and kind 19 fires a ring at
                // ticks 0, 4 and 8 of every 50.
                if (sequence != 5) {
                    if (kind == 15) {
                        if (tick % 50 < 12 && tick % 4 == 0) {
                            world.gameScene.addEnemyBullet(x, y);
                        }
                    } else if (tick % 50 < 12 && tick % 4 == 0) {
                        GameScene.spawnRing(this, 7, 5, 0, 1);
                    }
                }
                // Health 0 in states 0–2 gives 100 points and switches to sequence 3. The sequence
                // < 3 test keeps this to a single time, and the actor is not marked dead here.
                if (health <= 0 && sequence < 3) {
                    addPoints(100);
                    setSequence(3, false);
                }
            }
            // Kinds 17 and 21 aim at the player. Each update the relative position picks a facing
            // sequence for nextSequence and a direction for cycleIndex, and every 20 updates a
            // ring fires that way. cycleIndex is 0 with the player below, 2 to the right, 4 above
            // and 6 to the left, with the odd values between them.
            case 17, 21 -> {
                stateTimer++;
                if (stateTimer == 100) {
                    stateTimer = 0;
                }
                if (health > 0) {
                    if (x == player.x) {
                        if (y > player.y) {
                            nextSequence = 3;
                            cycleIndex = 4;
                        } else {
                            nextSequence = 0;
                            cycleIndex = 0;
                        }
                    }
                    if (y == player.y) {
                        if (x > player.x) {
                            nextSequence = 7;
                            cycleIndex = 6;
                        } else {
                            nextSequence = 6;
                            cycleIndex = 2;
                        }
                    }
                    // Integer division means a quotient above 2 needs a ratio of at least 3. With
                    // the player 10 left and 35 up, 35 / 10 = 3 picks straight up; at 25 up, both
                    // quotients (2 and 0) fail, so the diagonal is chosen. The strict comparisons
                    // keep both differences non-zero.
                    if (x > player.x && y > player.y) {
                        if ((y - player.y) / (x - player.x) > 2) {
                            nextSequence = 3;
                            cycleIndex = 4;
                        } else if ((x - player.x) / (y - player.y) > 2) {
                            nextSequence = 7;
                            cycleIndex = 6;
                        } else {
                            nextSequence = 5;
                            cycleIndex = 5;
                        }
                    }
                    if (x < player.x && y > player.y) {
                        if ((y - player.y) / (player.x - x) > 2) {
                            nextSequence = 3;
                            cycleIndex = 4;
                        } else if ((player.x - x) / (y - player.y) > 2) {
                            nextSequence = 6;
                            cycleIndex = 2;
                        } else {
                            nextSequence = 4;
                            cycleIndex = 3;
                        }
                    }
                    if (x > player.x && y < player.y) {
                        if ((player.y - y) / (x - player.x) > 2) {
                            nextSequence = 0;
                            cycleIndex = 0;
                        } else if ((x - player.x) / (player.y - y) > 2) {
                            nextSequence = 7;
                            cycleIndex = 6;
                        } else {
                            nextSequence = 2;
                            cycleIndex = 7;
                        }
                    }
                    if (x < player.x && y < player.y) {
                        if ((player.y - y) / (player.x - x) > 2) {
                            nextSequence = 0;
                            cycleIndex = 0;
                        } else if ((player.x - x) / (player.y - y) > 2) {
                            nextSequence = 6;
                            cycleIndex = 2;
                        } else {
                            nextSequence = 1;
                            cycleIndex = 1;
                        }
                    }
                    if (tick % 20 == 0) {
                        GameScene.spawnSpreadRing(this, 9, cycleIndex, 1, 6, targetOffsetX, targetOffsetY);
                    }
                }
                if (health <= 0) {
                    addPoints(1000);
                    dead = true;
                    GameScene.addExplosion(1, x, y);
                    GameScene.addEffect(x, y);
                }
            }
            // Kind 18 fires every 20 updates above 30 health. The first update at 30 or below
            // plays an explosion and chains to sequence 3, and at 0 health it is destroyed for
            // 1500 points.
            case 18 -> {
                stateTimer++;
                if (health > 30 && tick % 20 == 0) {
                    GameScene.spawnSpreadRing(this, 10, 0, 3, 5, 0, -10);
                }
                if (health > 30) {
                    /* no-op */
                } else if (health > 0) {
                    // The effect fires only on the first update below 31 health, because nextSequence is
                    // then 3.
                    if (nextSequence != 3) {
                        GameScene.addExplosion(4, x, y);
                    }
                    nextSequence = 3;
                } else {
                    addPoints(1500);
                    dead = true;
                    GameScene.addExplosion(4, x, y);
                }
            }
            // Kind 20 waits with aiState 2 for stateTimer 1–59, then chases with aiState 1 until
            // the counter passes 150, drawing a new speed on each update.
            case 20 -> {
                stateTimer++;
                if (stateTimer < 60) {
                    aiState = 2;
                } else {
                    aiState = 1;
                    speed = Util.randomRange(1, 2);
                    if (stateTimer > 150) {
                        stateTimer = 0;
                    }
                }
                // Fires during ticks 0–29 of every 60: a mirrored pair at multiples of 15 and a
                // closer pair at multiples of 6.
                if (tick % 60 < 30) {
                    if (tick % 15 == 0) {
                        GameScene.spawnSpreadRing(this, 12, 0, 1, 7, -15, -20);
                        GameScene.spawnSpreadRing(this, 12, 0, 1, 7, 15, -20);
                    }
                    if (tick % 6 == 0) {
                        GameScene.spawnSpreadRing(this, 14, 0, 1, 5, 5, -10);
                        GameScene.spawnSpreadRing(this, 14, 0, 1, 5, -5, -10);
                    }
                }
                if (health <= 0) {
                    addPoints(2000);
                    dead = true;
                    GameScene.addExplosion(3, x, y - 20);
                    GameScene.addExplosion(3, x, y);
                    GameScene.addEffect(x, y - 10);
                    // In story mode needsMessage makes this actor's next update, which sees dead,
                    // show the stage text; addPoints scores nothing in that mode.
                    if (MainMenuScreen.storyMode) {
                        needsMessage = true;
                    }
                    spawnParticles(1);
                }
            }
            case 22 -> {
                stateTimer++;
                if (health > 30 && tick % 20 == 0) {
                    GameScene.spawnSpreadRing(this, 10, 0, 5, 5, 0, -10);
                }
                // Once nextSequence is 3, this branch no longer short-circuits and health above 30 falls
                // through.
                if (health > 30 && nextSequence != 3) {
                    /* no-op */
                } else if (health > 0) {
                    if (nextSequence != 3) {
                        GameScene.addExplosion(3, x, y);
                    }
                    nextSequence = 3;
                } else {
                    addPoints(1500);
                    dead = true;
                    GameScene.addExplosion(3, x, y);
                }
            }
            // Kind 25 pickups set the missile type on contact and remove themselves whatever their
            // sequence.
            case 25 -> {
                if (overlapsActor(player)) {
                    switch (sequence) {
                        case 0 -> {
                            GameScene.missileShotCount = 1;
                            GameScene.missileShotType = 5;
                        }
                        case 1 -> {
                            GameScene.missileShotCount = 1;
                            GameScene.missileShotType = 6;
                        }
                        default -> {
                            /* no-op */
                        }
                    }
                    dead = true;
                }
            }
        }
        // Animation runs before movement, so the box applyMovement computes comes from the frame
        // just chosen.
        advanceFrame();
        applyMovement();
    }

    /**
     * Spawns count explosions whose kind and offsets come from Util.randomInt, shifted 25 left and
     * 40 up from the actor.
     */
    private void spawnParticles(int count) {
        for (int i = 0; i < count; i++) {
            int kindRoll = Util.randomInt(5);
            int offsetX = Util.randomInt(55);
            int offsetY = Util.randomInt(40);
            GameScene.addExplosion(kindRoll, x + offsetX - 25, y + offsetY - 40);
        }
    }

    /**
     * Returns the first actor, scanning from the last slot down, whose box overlaps this one,
     * skipping ignored and any actor with flags[5]. Kind 19 finds nothing, kind 15 skips kinds 15
     * and 19, and every other kind skips kind 15. A non-colliding actor returns null at once.
     */
    public Actor findCollider(Actor ignored) {
        if (flags[5]) {
            return null;
        }
        for (int i = GameCanvas.spriteCount - 1; i >= 0; i--) {
            if (i != selfIndex && !GameCanvas.sprites[i].flags[5] && kind != 19 && (kind != 15 || GameCanvas.sprites[i].kind != 19) && GameCanvas.sprites[i].kind != 15) {
                Actor other = GameCanvas.sprites[i];
                if (other != ignored && overlapsActor(other)) {
                    return other;
                }
            }
        }
        return null;
    }

    /**
     * Stops horizontal movement at a solid tile (flag 1). The probes sit on the leading edge just
     * inside the top and bottom of the box, and at the actor's own x just inside the bottom. On a
     * hit, x is snapped so the edge lies on a 16-pixel tile border.
     */
    public void resolveTileX(boolean movingLeft) {
        if (movingLeft) {
            boxSide = 0;
            dirStep = 1;
            dirOffset = -2;
        } else {
            boxSide = 2;
            dirStep = 0;
            dirOffset = 2;
        }
        hitLeft = TileMap.getTileFlag(x + boundingBox[boxSide], y + boundingBox[1] + 1);
        hitRight = TileMap.getTileFlag(x + boundingBox[boxSide], y + boundingBox[3] - 1);
        hitDown = TileMap.getTileFlag(x, y + boundingBox[3] - 1);
        if (hitLeft == 1 || hitRight == 1 || hitDown == 1) {
            // Example moving left, with a left offset of -8 at x 37: the edge at 29 is in tile 1,
            // dirStep makes that 2, the border is 32 and x becomes 40. Moving right, with a right
            // offset of 8 at x 55: the edge at 63 is in tile 3, the border is 48 and x becomes 40.
            x = ((x + boundingBox[boxSide] >> 4) + dirStep << 4) - boundingBox[boxSide];
            // Corner slide: if the tile 2 pixels past the top corner is open, the actor shifts up
            // 2 pixels; otherwise, if the one past the bottom corner is open, it shifts down 2.
            // Either shift is then checked against other actors.
            if (TileMap.getTileFlag(x + boundingBox[boxSide] + dirOffset, y + boundingBox[1]) != 1) {
                y -= 2;
                resolveActorY(true);
            } else if (TileMap.getTileFlag(x + boundingBox[boxSide] + dirOffset, y + boundingBox[3]) != 1) {
                y += 2;
                resolveActorY(false);
            }
        }
    }

    /**
     * Vertical counterpart of resolveTileX. It probes the top or bottom edge near both sides and
     * at x, snaps y to a tile border, and slides 2 pixels sideways round an open corner.
     */
    public void resolveTileY(boolean movingUp) {
        if (movingUp) {
            boxSide = 1;
            dirStep = 1;
            dirOffset = -2;
        } else {
            boxSide = 3;
            dirStep = 0;
            dirOffset = 2;
        }
        hitLeft = TileMap.getTileFlag(x + boundingBox[0] + 1, y + boundingBox[boxSide]);
        hitRight = TileMap.getTileFlag(x + boundingBox[2] - 1, y + boundingBox[boxSide]);
        hitDown = TileMap.getTileFlag(x, y + boundingBox[boxSide]);
        if (hitLeft == 1 || hitRight == 1 || hitDown == 1) {
            // Example moving down, with a bottom offset of 0 at y 70: the edge is in tile 4, so y
            // becomes 64.
            y = ((y + boundingBox[boxSide] >> 4) + dirStep << 4) - boundingBox[boxSide];
            if (TileMap.getTileFlag(x + boundingBox[0], y + boundingBox[boxSide] + dirOffset) != 1) {
                x -= 2;
                resolveActorX(true);
            } else if (TileMap.getTileFlag(x + boundingBox[2], y + boundingBox[boxSide] + dirOffset) != 1) {
                x += 2;
                resolveActorX(false);
            }
        }
    }

    /**
     * Pushes this actor out of the first overlapping actor horizontally, leaving a 3-pixel gap;
     * the player keeps its velocity and other kinds stop. Pairs where both kinds are 15 or 19 are
     * skipped, and only the first overlap found is handled.
     */
    public void resolveActorX(boolean movingLeft) {
        if (flags[5]) {
            return;
        }
        for (int i = GameCanvas.spriteCount - 1; i >= 0; i--) {
            if (i != selfIndex && !GameCanvas.sprites[i].flags[5] && (kind != 19 && kind != 15 || GameCanvas.sprites[i].kind != 19 && GameCanvas.sprites[i].kind != 15)) {
                Actor other = GameCanvas.sprites[i];
                if (overlapsActor(other)) {
                    // Example moving right, at x 100 with a right offset of 8, into an actor at
                    // 110 with a left offset of -8: x becomes 110 - 8 - 8 - 3 = 91, so the right
                    // edge at 99 sits three short of 102.
                    if (!movingLeft && x < other.x) {
                        x = other.x + other.boundingBox[0] - boundingBox[2] - 3;
                        if (this != player) {
                            velocityX = 0;
                        }
                        nudgeAlongY(other);
                    } else if (movingLeft && x > other.x) {
                        x = other.x + other.boundingBox[2] - boundingBox[0] + 3;
                        if (this != player) {
                            velocityX = 0;
                        }
                        nudgeAlongY(other);
                    }
                    // Player-against-boss contact calls changeHealth(-1), which changes no
                    // health after scaling but makes the player flash as hurt.
                    if (areFactionsOpposed(other.kind, kind)) {
                        player.changeHealth(-1);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Vertical counterpart of resolveActorX, with the same filters, the same 3-pixel gap and a
     * single handled overlap.
     */
    public void resolveActorY(boolean movingUp) {
        if (flags[5]) {
            return;
        }
        int i = GameCanvas.spriteCount - 1;
        while (i >= 0) {
            Actor other = GameCanvas.sprites[i];
            if (i == selfIndex || other.flags[5] || (kind == 19 || kind == 15) && (other.kind == 19 || other.kind == 15) || !overlapsActor(other)) {
                i--;
                continue;
            }
            if (!movingUp && y < other.y) {
                y = other.y + other.boundingBox[1] - boundingBox[3] - 3;
                if (this != player) {
                    velocityY = 0;
                }
                nudgeAlongX(other);
            } else if (movingUp && y > other.y) {
                y = other.y + other.boundingBox[3] - boundingBox[1] + 3;
                if (this != player) {
                    velocityY = 0;
                }
                nudgeAlongX(other);
            }
            if (areFactionsOpposed(other.kind, kind)) {
                player.changeHealth(-1);
            }
            break;
        }
    }

    /**
     * Places this actor 3 pixels clear of the right side (toRight) or left side of the first
     * collider other than ignored; it does nothing when there is none. Called after a nudge so
     * that sliding past one actor does not leave this one inside another.
     */
    public void alignX(Actor ignored, boolean toRight) {
        Actor other = findCollider(ignored);
        if (other != null) {
            if (toRight) {
                x = other.x + other.boundingBox[2] - boundingBox[0] + 3;
            } else {
                x = other.x + other.boundingBox[0] - boundingBox[2] - 3;
            }
        }
    }

    public void alignY(Actor ignored, boolean below) {
        Actor other = findCollider(ignored);
        if (other != null) {
            if (below) {
                y = other.y + other.boundingBox[3] - boundingBox[1] + 3;
            } else {
                y = other.y + other.boundingBox[1] - boundingBox[3] - 3;
            }
        }
    }

    /**
     * Runs after a vertical push. If this actor's left edge is within half its width of the
     * other's right edge, it slides 2 pixels right, rechecks tiles and clears any third actor; the
     * mirrored case slides left. Example: a width of 16 gives a half of 8, so edges 5 apart
     * trigger the slide.
     */
    public void nudgeAlongX(Actor other) {
        if (velocityY == 0) {
            return;
        }
        int halfWidth = boundingBox[2] - boundingBox[0] >> 1;
        if (Math.abs(x + boundingBox[0] - (other.x + other.boundingBox[2])) <= halfWidth) {
            x += 2;
            resolveTileX(false);
            alignX(other, false);
        } else if (Math.abs(x + boundingBox[2] - (other.x + other.boundingBox[0])) <= halfWidth) {
            x -= 2;
            resolveTileX(true);
            alignX(other, true);
        }
    }

    /**
     * Counterpart of nudgeAlongX for a horizontal push. It slides 2 pixels down or up when this
     * actor's top or bottom is within half its height of the other's bottom or top.
     */
    public void nudgeAlongY(Actor other) {
        if (velocityX == 0) {
            return;
        }
        int halfHeight = boundingBox[3] - boundingBox[1] >> 1;
        if (Math.abs(y + boundingBox[1] - (other.y + other.boundingBox[3])) <= halfHeight) {
            y += 2;
            resolveTileY(false);
            alignY(other, false);
        } else if (Math.abs(y + boundingBox[3] - (other.y + other.boundingBox[1])) <= halfHeight) {
            y -= 2;
            resolveTileY(true);
            alignY(other, true);
        }
    }

    /**
     * True when one kind is a player kind (0–2) and the other is in 4–7; kind 8 is outside the
     * range.
     */
    private boolean areFactionsOpposed(int firstKind, int secondKind) {
        return firstKind >= 0 && firstKind <= 2 && secondKind >= 4 && secondKind <= 7 || secondKind >= 0 && secondKind <= 2 && firstKind >= 4 && firstKind <= 7;
    }

    /**
     * Sets velocities for kinds whose movement is computed, then moves, clamps to the map and
     * resolves collisions. Vertical collisions are resolved before horizontal ones, each only when
     * that velocity is non-zero.
     */
    private void applyMovement() {
        if (kind == 8) {
            if (aiState == 1) {
                velocityX = directionToPlayer();
            } else {
                velocityX = 0;
            }
        }
        // Bosses 4–7 stand still in phase 0 and in the death phase 3, and in phase 1 walk one
        // pixel per update toward the player while keeping velocityY. A boss at 0 health stops.
        if (kind == 4 || kind == 5 || kind == 6 || kind == 7) {
            if (health > 0) {
                switch (animPhase) {
                    case 0 -> {
                        velocityX = 0;
                        velocityY = 0;
                    }
                    case 1 -> velocityX = directionToPlayer();
                    case 3 -> {
                        velocityX = 0;
                        velocityY = 0;
                    }
                    default -> {
                        /* no-op */
                    }
                }
            } else {
                velocityX = 0;
                velocityY = 0;
            }
        }
        // Kinds 18 and 22 in sequence 0 or 3 descend 2 pixels per update until y passes player.y -
        // 70. In other sequences they move 2 pixels sideways toward the player and stop within 30.
        if (kind == 18 || kind == 22) {
            if (health > 0) {
                if (sequence == 0 || sequence == 3) {
                    if (y > player.y - 70) {
                        velocityY = 0;
                    } else {
                        velocityY = 2;
                    }
                } else if (Math.abs(x - player.x) > 30) {
                    if (x > player.x) {
                        velocityX = -2;
                    } else {
                        velocityX = 2;
                    }
                } else {
                    velocityX = 0;
                    velocityY = 0;
                }
            } else {
                velocityX = 0;
                velocityY = 0;
            }
        }
        if (kind == 16) {
            /* no-op */
        }
        // Kind 20 in aiState 1 chases with the same rules as the chasers' state 1.
        if (kind == 20 && aiState == 1) {
            if (x < player.x - 15) {
                velocityX = speed;
            } else if (x > player.x + 15) {
                velocityX = -speed;
            } else if (Util.randomInt(100) < 5) {
                velocityX = 0;
            }
            if (y < player.y && y >= player.y - 100) {
                if (y > player.y - 70) {
                    velocityY = -speed;
                } else if (Util.randomInt(100) < 5) {
                    velocityY = 0;
                }
            } else {
                velocityY = speed;
            }
        }
        // Kind 14 maps aiState to fixed velocities: 10 moves down-right, 9 up-right, 11 left, and
        // any other value (12 while firing) stands still.
        if (kind == 14) {
            if (aiState == 10) {
                velocityX = 2;
                velocityY = 1;
            } else if (aiState == 9) {
                velocityX = 2;
                velocityY = -1;
            } else if (aiState == 11) {
                velocityX = -2;
                velocityY = 0;
            } else {
                velocityX = 0;
                velocityY = 0;
            }
        }
        // Only downward speed is capped. Acceleration is added after the move, so it takes effect
        // on the next update, where the cap applies again.
        if (velocityY > 12) {
            velocityY = 12;
        }
        x += velocityX;
        y += velocityY;
        velocityX += accelX;
        velocityY += accelY;
        // Actors are kept 10 pixels inside the map, and player kinds are also held above
        // TileMap.maxY + TileMap.viewHeight - 10.
        if (x < 10) {
            x = 10;
        } else if (x > TileMap.mapPixelWidth - 10) {
            x = TileMap.mapPixelWidth - 10;
        }
        if (y < 10) {
            y = 10;
        } else if (y > TileMap.mapPixelHeight - 10) {
            y = TileMap.mapPixelHeight - 10;
        }
        if (kind <= 2 && y > TileMap.maxY + TileMap.viewHeight - 10) {
            y = TileMap.maxY + TileMap.viewHeight - 10;
        }
        // The box must match the current frame and mirroring before any collision test reads
        // boundingBox.
        computeBoundingBox();
        if (velocityY != 0) {
            resolveTileY(velocityY < 0);
            resolveActorY(velocityY < 0);
        }
        if (velocityX != 0) {
            resolveTileX(velocityX < 0);
            resolveActorX(velocityX < 0);
        }
    }

    /**
     * Returns -1 when the player is to the left and 1 otherwise, including equal x; non-boss kinds
     * get 0.
     */
    private int directionToPlayer() {
        if (kind != 4 && kind != 5 && kind != 6 && kind != 7 && kind != 8) {
            return 0;
        }
        if (x - player.x > 0) {
            return -1;
        }
        return 1;
    }

    /**
     * Steps the animation by one update. frameTimings holds two values per frame, and the second
     * is the frame's duration: with a duration of 3, frameTimer reaches 3 on the third call and
     * the frame advances. An out-of-range sequence, such as -1 after reset, does nothing.
     */
    public void advanceFrame() {
        if (sequence < 0 || sequence >= template.frameTimings.length) {
            return;
        }
        frameTimer++;
        if (frameTimer < template.frameTimings[sequence][(frameIndex << 1) + 1]) {
            return;
        }
        frameIndex++;
        if (frameIndex > template.frameCounts[sequence] - 1) {
            // When a sequence finishes, nextSequence is the sequence to chain to. A value equal to the
            // number of sequences means "remove this actor", and larger values fall back to the
            // last sequence.
            if (nextSequence == template.frameTimings.length) {
                dead = true;
                return;
            }
            if (nextSequence >= template.frameTimings.length) {
                nextSequence = template.frameTimings.length - 1;
            }
            setSequence(nextSequence, false);
            // Needed because setSequence returns early when nextSequence is already the current
            // sequence, so a looping sequence would not otherwise restart its frames or reload its
            // motion.
            frameIndex = 0;
        }
        spriteFrame = template.frameAt(sequence, frameIndex);
        frameTimer = 0;
    }

    /**
     * Used both when an actor dies and when it leaves view: it sets dying, clears visible and
     * hands the actor to world.deactivateSprite.
     */
    public void setDying(boolean dying) {
        flags[2] = dying;
        flags[4] = !dying;
        world.deactivateSprite(this);
    }

    /**
     * Writes this actor back into the record loadState read, at the same offsets, leaving kind and
     * the length byte as they are. The four shorts after y are shifted by the distance moved since
     * the stored x and y. extraData must exist whenever the record's length byte is positive.
     */
    public void saveState(byte[] data, int offset) {
        int pos = offset + 3;
        data[pos++] = (byte) sequence;
        byte flagBits = 0;
        if (flags[0]) {
            flagBits++;
        }
        if (flags[1]) {
            flagBits += 2;
        }
        if (flags[2]) {
            flagBits += 4;
        }
        if (flags[3]) {
            flagBits += 8;
        }
        if (flags[4]) {
            flagBits += 16;
        }
        if (flags[5]) {
            flagBits += 32;
        }
        data[pos++] = flagBits;
        byte extraLength = data[pos++];
        if (extraLength > 0) {
            // Only the low 8 bits of health are stored; loadState reads them back as 0–255.
            extraData[0] = (byte) health;
        }
        int oldX = Util.readShortAt(data, pos);
        pos += 2;
        int oldY = Util.readShortAt(data, pos);
        pos -= 2;
        // Coordinates are written high byte first.
        int coord = x;
        data[pos++] = (byte) (coord >> 8);
        data[pos++] = (byte) coord;
        coord = y;
        data[pos++] = (byte) (coord >> 8);
        data[pos++] = (byte) coord;
        int left = Util.readShortAt(data, pos);
        pos += 2;
        int top = Util.readShortAt(data, pos);
        pos += 2;
        int right = Util.readShortAt(data, pos);
        pos += 2;
        int bottom = Util.readShortAt(data, pos);
        pos -= 6;
        // Example: with a stored x of 100 and left of 90, an actor now at 130 gets left written as
        // 90 - 100 + 130 = 120.
        data[pos++] = (byte) (left - oldX + x >> 8);
        data[pos++] = (byte) (left - oldX + x);
        data[pos++] = (byte) (top - oldY + y >> 8);
        data[pos++] = (byte) (top - oldY + y);
        data[pos++] = (byte) (right - oldX + x >> 8);
        data[pos++] = (byte) (right - oldX + x);
        data[pos++] = (byte) (bottom - oldY + y >> 8);
        data[pos++] = (byte) (bottom - oldY + y);
        int i = 0;
        while (i < extraLength) {
            data[pos++] = extraData[i];
            i++;
        }
    }

    /**
     * Blanks the actor for reuse: all eight flags off, no extra data, no motion, no sequence (-1,
     * which advanceFrame ignores) and no slot.
     */
    public void reset() {
        for (int i = 0; i < 8; i++) {
            flags[i] = false;
        }
        if (extraData != null) {
            extraData = null;
        }
        velocityX = 0;
        velocityY = 0;
        accelX = 0;
        accelY = 0;
        sequence = -1;
        nextSequence = -1;
        direction = 4;
        selfIndex = -1;
        dead = false;
    }

    /**
     * Builds a fresh box from the current frame's four bytes (left, top, right, bottom) and stores
     * it in boundingBox. Mirroring swaps and negates a pair: [-4, -20, 10, 0] reversed becomes
     * [-10, -20, 4, 0].
     */
    public byte[] computeBoundingBox() {
        byte[] box = new byte[]{0, 0, 0, 0};
        if (spriteFrame != -1) {
            System.arraycopy(template.frameBoxData, spriteFrame << 2, box, 0, 4);
            int swap = 0;
            if (flags[0]) {
                swap = box[0];
                box[0] = (byte) (-box[2]);
                box[2] = (byte) (-swap);
            }
            if (flags[1]) {
                swap = box[1];
                box[1] = (byte) (-box[3]);
                box[3] = (byte) (-swap);
            }
        }
        boundingBox = box;
        return box;
    }

    /**
     * Refreshes the other actor's boundingBox as a side effect, while this actor's own box is used
     * as last computed.
     */
    public boolean overlapsActor(Actor other) {
        return overlapsBox(other.x, other.y, other.computeBoundingBox(), 0);
    }

    /**
     * Inclusive overlap test of a box at (otherX, otherY) against this actor's box, grown by
     * margin on every side. A box of zero width never overlaps. Example: an actor at x 100 with a
     * right offset of 8 overlaps a box whose left edge is at 108, since touching edges count.
     */
    public boolean overlapsBox(int otherX, int otherY, byte[] box, int margin) {
        if (box[0] == box[2]) {
            return false;
        }
        if (otherX + box[0] <= x + boundingBox[2] + margin && otherY + box[1] <= y + boundingBox[3] + margin) {
            return otherX + box[2] >= x + boundingBox[0] - margin && otherY + box[3] >= y + boundingBox[1] - margin;
        }
        return false;
    }

    public boolean setSequence(int newSequence, boolean force) {
        return setSequence(newSequence, force, true);
    }

    /**
     * Starts newSequence from its first frame and, when loadParams is set, loads its motion values
     * and next sequence. Returns true only when nothing changed, because the sequence was already
     * current and force was not set.
     */
    public boolean setSequence(int newSequence, boolean force, boolean loadParams) {
        if (newSequence == sequence && !force) {
            return true;
        }
        sequence = newSequence;
        frameIndex = 0;
        frameTimer = 0;
        spriteFrame = template.frameAt(sequence, frameIndex);
        if (loadParams) {
            loadSequenceParams();
        }
        return false;
    }

    /**
     * motionTable holds four values per sequence: velocity x, velocity y, acceleration x and
     * acceleration y. Reversed and inverted actors have the matching axis negated.
     */
    public void loadSequenceParams() {
        velocityX = template.motionTable[sequence << 2];
        velocityY = template.motionTable[(sequence << 2) + 1];
        accelX = template.motionTable[(sequence << 2) + 2];
        accelY = template.motionTable[(sequence << 2) + 3];
        nextSequence = template.nextSequences[sequence];
        if (flags[0]) {
            velocityX = -velocityX;
            accelX = -accelX;
        }
        if (flags[1]) {
            velocityY = -velocityY;
            accelY = -accelY;
        }
    }

    public void draw(Graphics g, int cameraX, int cameraY) {
        // Converts the world position to a screen position through the camera, adding
        // TileMap.offsetX horizontally.
        int screenX = x - cameraX + TileMap.offsetX;
        int screenY = y - cameraY;
        if (kind == 0 || kind == 1 || kind == 2) {
            // Flashes by drawing only on odd frames. The shrinking pulse is drawn on the other
            // frames while respawning.
            if (invulnerable || hurt) {
                if (GameScene.frameCount % 2 == 1) {
                    template.drawFrame(g, screenX, screenY, flags[0], flags[1], flags[2], spriteFrame);
                }
            } else {
                template.drawFrame(g, screenX, screenY, flags[0], flags[1], flags[2], spriteFrame);
            }
            if (respawning && GameScene.frameCount % 2 != 1) {
                drawPulse(g, screenX, screenY);
            }
        } else {
            template.drawFrame(g, screenX, screenY, flags[0], flags[1], flags[2], spriteFrame);
        }
    }

    /**
     * Draws two filled discs centred on the player that shrink as stateTimer grows, with diameters
     * 42 - 2t and 32 - 2t. At t = 5 these are 32 and 22, and the outer disc reaches 0 at t = 21,
     * the value at which respawning ends.
     */
    private void drawPulse(Graphics g, int centerX, int centerY) {
        int size = 42;
        g.setClip(0, 0, 240, 320);
        g.setColor(60, 60, 255);
        g.fillArc(centerX + stateTimer - 21, centerY + stateTimer - 21, size - 2 * stateTimer, size - 2 * stateTimer, 0, 360);
        g.setColor(220, 220, 0);
        g.fillArc(centerX + stateTimer - 21 + 5, centerY + stateTimer - 21 + 5, 32 - 2 * stateTimer, 32 - 2 * stateTimer, 0, 360);
    }

    /**
     * Draws each stored crater with its image shifted 12 left and 23 up from the crater's point,
     * skipping any whose screen y falls outside -50 to 320.
     */
    public static void drawCraters(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < craters.length; i++) {
            // A y of 0 marks a free slot, so a crater cannot be stored at y 0.
            if (craters[i][1] != 0) {
                int screenX = craters[i][0] - TileMap.cameraX - 12 + TileMap.offsetX;
                int screenY = craters[i][1] - TileMap.cameraY - 23;
                if (screenY > -50 && screenY < 320) {
                    g.drawImage(GameScene.imgCrater.image, screenX, screenY, 0);
                }
            }
        }
    }

    /**
     * Adds points to the current stage's entry in GameScene.stageScores.
     */
    private void addPoints(int points) {
        // No score is kept in story mode.
        if (MainMenuScreen.storyMode) {
            return;
        }
        int[] scores = GameScene.stageScores;
        int stage = GameScene.stage;
        scores[stage] = scores[stage] + points;
    }

    /**
     * Passing a posY of 0 stores nothing, because the loop tests it before looking at any slot.
     */
    private void addCrater(int posX, int posY) {
        int slot = 0;
        // Takes the first free slot. When all 30 slots are used, the crater is dropped.
        while (posY != 0) {
            if (craters[slot][1] == 0) {
                craters[slot][0] = posX;
                craters[slot][1] = posY;
                posY = 0;
            }
            if (++slot >= craters.length) {
                break;
            }
        }
    }
}
