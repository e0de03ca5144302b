/*
 * Projectiles and short-lived effects that move in a straight line and paint themselves by type.
 * spawn() fixes the type, launch point, speed and heading, and must run before update() or draw()
 * use the object. Each tick, update() tests the object against the sprites in GameCanvas and
 * damages the first one it hits. It then applies lifetime rules and recomputes the position from
 * the launch point with the fixed-point sine and cosine in Util. draw() reads the shared image
 * sheets and the GameScene.frameBoxes table, and it uses the TileMap camera to place the picture.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject
{
  /**
   * Selects the row of GameScene.frameBoxes and the case in draw(); columns 2 and 3 of that row
   * set width and height.
   */
  public int type;
  public int speed;
  /**
   * World position of the object's centre; hitTest and draw both subtract the half sizes from it
   * to reach the box edges.
   */
  public int baseX;
  public int baseY;
  /**
   * Launch point; update rebuilds the position from here each tick instead of adding a step, so
   * rounding never builds up.
   */
  public int startX;
  public int startY;
  /**
   * Camera-relative position; update leaves TileMap.offsetX out, and draw adds it only while
   * painting.
   */
  public int screenX;
  public int screenY;
  public int angle;
  /**
   * Distance along the heading, frame times speed.
   */
  public int age;
  /**
   * Number of update calls since spawn; it is also the lifetime clock.
   */
  public int frame;
  public int width;
  public int height;
  public int halfWidth;
  public int halfHeight;
  public boolean alive;
  public boolean friendly;
  /**
   * Draw-call counter for the animated types; draw sets it back to 0 when it reaches 100.
   */
  public int animTick;
  /**
   * Holds screenX across draw so the painting offset doesn't reach update's explosion coordinates.
   */
  public int prevScreenX;

  /**
   * Revives the object and takes its size from the type's frameBoxes row. The half sizes round
   * down, so a width of 7 gives a halfWidth of 3. This method doesn't set screenX or screenY;
   * update or draw computes them first.
   */
  public void spawn(int type, boolean friendly, int startX, int startY, int speed, int angle)
  {
    alive = true;
    this.type = type;
    this.friendly = friendly;
    this.startX = startX;
    this.startY = startY;
    this.baseX = startX;
    this.baseY = startY;
    this.speed = speed;
    this.angle = angle;
    this.width = GameScene.frameBoxes[type][2];
    this.height = GameScene.frameBoxes[type][3];
    this.halfWidth = (this.width >> 1);
    this.halfHeight = (this.height >> 1);
    this.frame = 0;
    this.age = 0;
  }

  /**
   * Overlap test between the object's centred box and an inclusive rectangle, so touching edges
   * count. For example, baseX 100 with halfWidth 3 spans 97..103, which hits a box whose minX is
   * 103.
   */
  public boolean hitTest(int minX, int minY, int maxX, int maxY) {
    if ((this.baseX - this.halfWidth <= maxX) && 
      (this.baseX + this.halfWidth >= minX) && 
      (this.baseY - this.halfHeight <= maxY) && 
      (this.baseY + this.halfHeight >= minY)) {
      return true;
    }
    return false;
  }

  /**
   * Runs one tick in a fixed order. First it tests collisions using last tick's position, then it
   * checks lifetime on the frame count before this tick's increment, then it moves. A hit only
   * clears alive; the object still moves during this tick.
   */
  public void update() {
    // Walks from the last sprite down and stops at the first hit, so one shot damages at most one
    // sprite per tick.
    for (int i = GameCanvas.spriteCount - 1; i >= 0; i--) {
      // friendly shots only hit non-hero sprites, hostile shots only the hero
      if (((!this.friendly) || (GameCanvas.sprites[i] == Actor.player)) && ((this.friendly) || (GameCanvas.sprites[i] != Actor.player))) {
        continue;
      }
      // The returned offsets are relative to the sprite's x and y; indices 0 to 3 are added as
      // left, top, right and bottom.
      byte[] boxOff = GameCanvas.sprites[i].computeBoundingBox();
      int X1 = GameCanvas.sprites[i].x + boxOff[0];
      int Y1 = GameCanvas.sprites[i].y + boxOff[1];
      int X2 = GameCanvas.sprites[i].x + boxOff[2];
      int Y2 = GameCanvas.sprites[i].y + boxOff[3];
      // While missileShotType is 6 every target box is widened by 7 pixels and moved up 3.
      if (GameScene.missileShotType == 6)
      {
        X1 -= 4;
        X2 += 3;
        Y1 -= 3;
        Y2 -= 3;
        System.out.println("双筒导弹发射中");
      }
      // Sprites of kind 11 or 25 are never hit, and the loop goes on to the next sprite.
      if (((!hitTest(X1, Y1, X2, Y2)) || (GameCanvas.sprites[i].kind == 11) || 
        (GameCanvas.sprites[i].kind == 25))) {
        continue;
      }
      // Damage depends only on this object's type. The explosion goes at world coordinates rebuilt
      // from screen plus camera, 7 pixels below the centre.
      this.alive = false;
      GameCanvas.sprites[i].changeHealth(-Actor.lookupDamage(this.type));
      GameScene.addExplosion(3, this.screenX + TileMap.cameraX, this.screenY + TileMap.cameraY + 7);
      break;
    }

    // These tests read frame before the increment below. An object that survives 21 updates is
    // therefore cleared on the 22nd.
    if (this.frame > 20) {
      this.alive = false;
    }
    // Type 2 has a shorter life and is cleared once frame passes 6.
    if ((this.frame > 6) && (this.type == 2)) {
      this.alive = false;
    }
    // A friendly type 4 ends after frame 8 with an explosion; the other expiry rules end silently.
    if ((this.friendly) && (this.type >= 4)) {
      if (this.type == 4) {
        if (this.frame > 8)
        {
          this.alive = false;
          GameScene.addExplosion(3, this.screenX + TileMap.cameraX, this.screenY + TileMap.cameraY + 7);
        }
      }
    }
    // Take speed 5 and angle 90 on frame 2: age becomes 10, and cos 90 is 0, so baseX stays at
    // startX. Then 10*1024>>10 = 10 moves baseY 10 above startY, because screen y grows downward.
    this.age = (++this.frame * this.speed);
    this.baseX = (this.startX + cosScaled(this.age, this.angle));
    this.baseY = (this.startY - sinScaled(this.age, this.angle));
    this.screenX = (this.baseX - TileMap.cameraX);
    this.screenY = (this.baseY - TileMap.cameraY);
    // Clears the object once it is more than 30 pixels outside a 240 by 320 view.
    if ((this.screenX < -30) || (this.screenX > 270) || (this.screenY < -30) || (this.screenY > 350)) {
      this.alive = false;
    }
  }

  /**
   * Picks a Painter transform from the heading. t always ends at 20, so each test matches the axis
   * angle or 20 degrees either side, and later tests override earlier ones. For example, angle 200
   * gives TURN_LEFT through 200-20=180, and any angle that matches nothing returns 0, the same as
   * 90.
   */
  public int getFlipFlags()
  {
    int t = 33;
    t = t > 20 ? 20 : t;
    int transform = 0;
    if ((this.angle == 90) || (this.angle + t == 90) || (
      this.angle - t == 90)) {
      transform = 0;
    }
    if ((this.angle == 270) || (this.angle + t == 270) || (
      this.angle - t == 270)) {
      transform = Painter.FLIP_Y;
    }
    if ((this.angle == 180) || (this.angle + t == 180) || (
      this.angle - t == 180)) {
      transform = Painter.TURN_LEFT;
    }
    if ((this.angle == 0) || (this.angle + t == 0) || (
      this.angle - t == 0)) {
      transform = Painter.TURN_RIGHT;
    }
    return transform;
  }

  /**
   * Paints the object by type, centred on its screen position plus TileMap.offsetX; type 8 and
   * types outside 0..20 draw nothing. screenY keeps the value recomputed here, but screenX is
   * restored at the end.
   */
  public void draw(Graphics g)
  {
    this.prevScreenX = this.screenX;
    this.screenX = (this.baseX - TileMap.cameraX + TileMap.offsetX);
    this.screenY = (this.baseY - TileMap.cameraY);
    switch (this.type) {
    case 0:
    case 1:
    case 2:
    case 3:
      // Shots with a single frame take their rectangle from frameBoxes and turn it with
      // getFlipFlags.
      Painter.drawSpriteFlipped(this.screenX - this.halfWidth, 
        this.screenY - this.halfHeight, 
        this.width, this.height, 
        GameScene.frameBoxes[this.type][0], 
        GameScene.frameBoxes[this.type][1], 
        GameScene.imgBullet.image, 
        g, getFlipFlags());
      break;
    case 4:
      // Cycles through three frames, each shown for two draw calls; the second and third use fixed
      // rectangles in place of the frameBoxes row.
      this.animTick += 1;
      if ((this.animTick % 6 == 0) || (this.animTick % 6 == 1)) {
        Painter.drawImageClipped(this.screenX - this.halfWidth, 
          this.screenY - this.halfHeight, 
          this.width, this.height, 
          GameScene.frameBoxes[this.type][0], 
          GameScene.frameBoxes[this.type][1], 
          GameScene.imgMissile.image, g);
      }
      else if ((this.animTick % 6 == 2) || (this.animTick % 6 == 3)) {
        Painter.drawImageClipped(this.screenX - this.halfWidth, 
          this.screenY - this.halfHeight, 
          6, 3, 14, 4, 
          GameScene.imgMissile.image, g);
      }
      else if ((this.animTick % 6 == 4) || (this.animTick % 6 == 5)) {
        Painter.drawImageClipped(this.screenX - this.halfWidth, 
          this.screenY - this.halfHeight, 
          3, 5, 20, 2, 
          GameScene.imgMissile.image, g);
      }
      break;
    case 5:
    case 6:
      this.animTick += 1;
      int tAngle = getFlipFlags();
      int left = 0;
      int up = 0;

      if (tAngle == 0) {
        left = 0;
        up = this.height;
      }
      else if (tAngle == Painter.FLIP_Y) {
        left = 0;
        up = -10;
      }
      else if (tAngle == Painter.TURN_LEFT) {
        left = this.width;
        up = 0;
      }
      else {
        left = -10;
        up = 0;
      }
      // Both types use a fixed 23-pixel-high piece of the bullet sheet turned by the heading. Type
      // 5 draws it 7 wide; type 6 draws it 17 wide, shifted 6 left and 2 up.
      if (this.type == 5)
      {
        Painter.drawSpriteFlipped(this.screenX - this.halfWidth, 
          this.screenY - this.halfHeight, 
          7, 23, 25, 0, 
          GameScene.imgBullet.image, g, 
          getFlipFlags());
      }
      if (this.type == 6)
      {
        Painter.drawSpriteFlipped(this.screenX - this.halfWidth - 6, 
          this.screenY - this.halfHeight - 2, 
          17, 23, 25, 0, 
          GameScene.imgBullet.image, g, 
          getFlipFlags());
      }
      break;
    case 7:
      Painter.drawImageClipped(this.screenX - this.halfWidth, 
        this.screenY - this.halfHeight, 
        this.width, this.height, 
        GameScene.frameBoxes[this.type][0], 
        GameScene.frameBoxes[this.type][1], 
        GameScene.imgTarget.image, g);
      break;
    case 9:
      // Alternates each draw call between the frameBoxes frame and the one 8 pixels further along
      // the sheet.
      this.animTick += 1;
      if (this.animTick % 2 == 0) {
        Painter.drawImageClipped(this.screenX - this.halfWidth, 
          this.screenY - this.halfHeight, 
          this.width, this.height, 
          GameScene.frameBoxes[this.type][0], 
          GameScene.frameBoxes[this.type][1], 
          GameScene.imgButtons.image, g);
      }
      else if (this.animTick % 2 == 1) {
        Painter.drawImageClipped(this.screenX - this.halfWidth, 
          this.screenY - this.halfHeight, 
          this.width, this.height, 
          GameScene.frameBoxes[this.type][0] + 8, 
          GameScene.frameBoxes[this.type][1], 
          GameScene.imgButtons.image, g);
      }
      break;
    case 10:
      Painter.drawImageClipped(this.screenX - this.halfWidth, 
        this.screenY - this.halfHeight, 
        this.width, this.height, 
        GameScene.frameBoxes[this.type][0], 
        GameScene.frameBoxes[this.type][1], 
        GameScene.imgButtons.image, g);
      break;
    case 11:
      Painter.drawImageClipped(this.screenX - this.halfWidth, 
        this.screenY - this.halfHeight, 
        this.width, this.height, 
        GameScene.frameBoxes[this.type][0], 
        GameScene.frameBoxes[this.type][1], 
        GameScene.imgButtons.image, g);
      break;
    case 12:
      // Draws the body, then a second piece 5 wide and 11 high directly above it, one pixel in
      // from the left edge.
      Painter.drawImageClipped(this.screenX - this.halfWidth, 
        this.screenY - this.halfHeight, 
        this.width, this.height, 
        GameScene.frameBoxes[this.type][0], 
        GameScene.frameBoxes[this.type][1], 
        GameScene.imgTarget.image, g);
      Painter.drawImageClipped(this.screenX - this.halfWidth + 1, 
        this.screenY - this.halfHeight - 11, 
        5, 11, 25, 4, 
        GameScene.imgTarget.image, g);
      break;
    case 13:
      Painter.drawImageClipped(this.screenX - this.halfWidth, 
        this.screenY - this.halfHeight, 
        this.width, this.height, 
        GameScene.frameBoxes[this.type][0], 
        GameScene.frameBoxes[this.type][1], 
        GameScene.imgSpark.image, g);
      break;
    case 14:
      Painter.drawImageClipped(this.screenX - this.halfWidth, 
        this.screenY - this.halfHeight, 
        this.width, this.height, 
        GameScene.frameBoxes[this.type][0], 
        GameScene.frameBoxes[this.type][1], 
        GameScene.imgButtons.image, g);
      break;
    case 15:
      // Four-phase cycle in which even phases use the frameBoxes frame and odd phases a fixed 11
      // by 12 frame. Headings of 90 or 270 turn phases 2 and 3, headings of 0 or 180 turn phases 0
      // and 3, and any other heading draws nothing.
      this.animTick += 1;
      if ((this.angle == 270) || (this.angle == 90)) {
        if (this.animTick % 4 == 0) {
          Painter.drawSpriteFlipped(this.screenX - this.halfWidth, 
            this.screenY - this.halfHeight, 
            this.width, this.height, 
            GameScene.frameBoxes[this.type][0], 
            GameScene.frameBoxes[this.type][1], 
            GameScene.imgIcon.image, g, 0);
        }
        if (this.animTick % 4 == 1) {
          Painter.drawSpriteFlipped(this.screenX - this.width, 
            this.screenY - this.halfHeight, 11, 
            12, 4, 0, GameScene.imgIcon.image, g, 0);
        }
        if (this.animTick % 4 == 2) {
          Painter.drawSpriteFlipped(this.screenX - this.width, 
            this.screenY - this.halfHeight, 
            this.width, this.height, 
            GameScene.frameBoxes[this.type][0], 
            GameScene.frameBoxes[this.type][1], 
            GameScene.imgIcon.image, g, Painter.TURN_LEFT);
        }
        if (this.animTick % 4 == 3) {
          Painter.drawSpriteFlipped(this.screenX - this.width, 
            this.screenY - this.halfHeight, 11, 
            12, 4, 0, GameScene.imgIcon.image, g, Painter.TURN_LEFT);
        }
      }
      // Vertical headings also reach this line; the break stops them from drawing the horizontal
      // frames as well.
      if ((this.angle != 0) && (this.angle != 180)) {
        break;
      }
      if (this.animTick % 4 == 0) {
        Painter.drawSpriteFlipped(this.screenX - this.width, 
          this.screenY - this.halfHeight, 
          this.width, this.height, 
          GameScene.frameBoxes[this.type][0], 
          GameScene.frameBoxes[this.type][1], 
          GameScene.imgIcon.image, g, Painter.TURN_LEFT);
      }
      if (this.animTick % 4 == 1) {
        Painter.drawSpriteFlipped(this.screenX - this.width, 
          this.screenY - this.halfHeight, 11, 
          12, 4, 0, GameScene.imgIcon.image, g, 0);
      }
      if (this.animTick % 4 == 2) {
        Painter.drawSpriteFlipped(this.screenX - this.width, 
          this.screenY - this.halfHeight, 
          this.width, this.height, 
          GameScene.frameBoxes[this.type][0], 
          GameScene.frameBoxes[this.type][1], 
          GameScene.imgIcon.image, g, 0);
      }
      if (this.animTick % 4 == 3) {
        Painter.drawSpriteFlipped(this.screenX - this.width, 
          this.screenY - this.halfHeight, 11, 
          12, 4, 0, GameScene.imgIcon.image, g, Painter.TURN_LEFT);
      }
      break;
    case 17:
      Painter.drawImageClipped(this.screenX - this.halfWidth, 
        this.screenY - this.halfHeight, 
        this.width, this.height, 
        GameScene.frameBoxes[this.type][0], 
        GameScene.frameBoxes[this.type][1], 
        GameScene.imgTarget.image, g);
      break;
    case 16:
      Painter.drawImageClipped(this.screenX - this.halfWidth, 
        this.screenY - this.halfHeight, 
        this.width, this.height, 
        GameScene.frameBoxes[this.type][0], 
        GameScene.frameBoxes[this.type][1], 
        GameScene.imgTarget.image, g);
      Painter.drawImageClipped(this.screenX - this.halfWidth + 1, 
        this.screenY - this.halfHeight - 11, 
        3, 10, 22, 5, 
        GameScene.imgTarget.image, g);
      break;
    case 18:
      // A fourteen-tick pulse that widens and then narrows. Phases 0, 1, 12 and 13 use a 6-wide
      // strip, phases 2, 3, 10 and 11 an 8-wide strip, phases 4, 5, 8 and 9 the frameBoxes frame,
      // and phases 6 and 7 a 27-wide strip. Each phase stacks its strip 14 times at 17-pixel
      // steps, a column 238 pixels tall.
      this.animTick += 1;
      if ((this.animTick % 14 == 0) || (this.animTick % 14 == 1) || 
        (this.animTick % 14 == 13) || (this.animTick % 14 == 12)) {
        for (int i = 0; i < 14; i++)
          Painter.drawImageClipped(this.screenX - 3, this.screenY - 8 + 
            i * 17, 6, 17, 21, 19, 
            GameScene.imgSpark.image, g);

      }

      if ((this.animTick % 14 == 2) || (this.animTick % 14 == 3) || 
        (this.animTick % 14 == 11) || (this.animTick % 14 == 10)) {
        for (int i = 0; i < 14; i++)
          Painter.drawImageClipped(this.screenX - 4, this.screenY - 8 + 
            i * 17, 8, 17, 13, 19, 
            GameScene.imgSpark.image, g);

      }

      if ((this.animTick % 14 == 4) || (this.animTick % 14 == 5) || 
        (this.animTick % 14 == 9) || (this.animTick % 14 == 8)) {
        for (int i = 0; i < 14; i++)
          Painter.drawImageClipped(this.screenX - this.halfWidth, 
            this.screenY - this.halfHeight + 
            i * 17, this.width, this.height, 
            GameScene.frameBoxes[this.type][0], 
            GameScene.frameBoxes[this.type][1], 
            GameScene.imgSpark.image, g);

      }

      // Only phases 6 and 7 get past this break to the widest strip.
      if ((this.animTick % 14 != 7) && (this.animTick % 14 != 6)) {
        break;
      }
      for (int i = 0; i < 14; i++)
        Painter.drawImageClipped(this.screenX - 14, this.screenY - 8 + 
          i * 17, 27, 17, 0, 2, 
          GameScene.imgSpark.image, g);

      break;
    case 19:
      // Odd ticks draw a fixed 14 by 16 frame centred by hand; even ticks use the frameBoxes
      // frame.
      this.animTick += 1;
      if (this.animTick % 2 == 1) {
        Painter.drawImageClipped(this.screenX - 7, this.screenY - 8, 
          14, 16, 23, 0, 
          GameScene.imgGauge.image, g);
      }
      else {
        Painter.drawImageClipped(this.screenX - this.halfWidth, 
          this.screenY - this.halfHeight, 
          this.width, this.height, 
          GameScene.frameBoxes[this.type][0], 
          GameScene.frameBoxes[this.type][1], 
          GameScene.imgGauge.image, g);
      }
      break;
    case 20:
      Painter.drawImageClipped(this.screenX - this.halfWidth, 
        this.screenY - this.halfHeight, 
        this.width, this.height, 
        GameScene.frameBoxes[this.type][0], 
        GameScene.frameBoxes[this.type][1], 
        GameScene.imgGauge.image, g);
      break;
    default:
      break;
    }

    // Keeps the counter bounded; the 2- and 4-phase cycles divide 100, so they stay in step across
    // the reset.
    if (this.animTick == 100) {
      this.animTick = 0;
    }
    // Restoring screenX keeps offsetX out of update, which adds cameraX back to screenX to place
    // explosions.
    this.screenX = this.prevScreenX;
  }

  /**
   * Draws a three-frame spark roughly centred on the given point, chosen by this object's frame.
   * Frame 3 and later draw nothing, so the spark shows only for frames 0 to 2.
   */
  public void drawHitSpark(int x, int y, Graphics g)
  {
    if (this.frame == 0) {
      Painter.drawImageClipped(x - 5, y - 5, 9, 9, 0, 0, 
        GameScene.imgHitSpark.image, g);
    }
    else if (this.frame == 1) {
      Painter.drawImageClipped(x - 6, y - 5, 11, 9, 9, 0, 
        GameScene.imgHitSpark.image, g);
    }
    else if (this.frame == 2) {
      Painter.drawImageClipped(x - 4, y - 5, 8, 9, 20, 0, 
        GameScene.imgHitSpark.image, g);
    }
  }

  /**
   * Multiplies by the table value and shifts right by 10, which divides by 1024 and rounds toward
   * negative infinity. v of 3 at angle 30 gives 1536>>10 = 1, but at angle 210 it gives -1536>>10
   * = -2. v must stay below about two million so the product fits in an int.
   */
  public static int sinScaled(int v, int angle)
  {
    return v * Util.sin(angle) >> 10;
  }

  /**
   * Same scaling with the cosine; update uses it for the x step.
   */
  public static int cosScaled(int v, int angle) {
    return v * Util.cos(angle) >> 10;
  }
}
