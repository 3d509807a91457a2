/*
 * Runs a vehicle the player boards and drives. update is a state machine: 0 sets up, 141 waits
 * until the player's hit box meets the tank's, 142 drives with steering, thrust, bounces and a
 * countdown, 143 refills the countdown and goes back to 142, 144 hands control back, and 146 holds
 * still. collide pushes the tank out of wall segments and leaves a bounce in static fields that
 * the next update reads and clears. render draws the body by fuel and a rotated turret on each
 * side.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Player-steered vehicle: states, steering, thrust, turret drawing and wall bounces. */
public final class Tank extends Sprite implements Camera {
  /**
   * Zeroed at the start of each update and set only while key 5 is held; drawTurret animates the
   * turret only when it is nonzero.
   */
  private int speed;
  /**
   * Facing for thrust and turret rotation, kept in [0, ANGLE_360) by setAngle; heading below is
   * the direction of travel.
   */
  private int angle;
  private int heading;
  /**
   * Static, so shared by every Tank: collide sets them and update clears bounced at its end.
   */
  static boolean bounced;
  static int kickX;
  static int kickY;
  static int timer;
  static int maxTimer;
  /**
   * Starts at 20 and drops by one per hard bounce outside slow motion; at 0 that bounce sends the
   * tank to state 146.
   */
  private int fuel;
  /**
   * drawTurret runs twice per render, so this clock gains twice frameMillis a frame.
   */
  private static int animTime;
  private static int animFrame;

  public static Sprite create(int type, int param, short[] def) {
    Tank tank = new Tank();
    tank.create(type, def);
    Sprite.register(tank, 1);
    return tank;
  }

  @Override
  public final void update() {
    try {
      speed = 0;
      preUpdate();
      switch (state) {
        case 0:
          setState(141);
          fuel = 20;
          angle = GameCanvas.ANGLE_270;
          break;
        case 141:
          // When the two hit box centres overlap, the player is snapped to the tank.
          // GameCanvas.paused is set, this tank becomes GameCanvas.boardedTank, and the timer restarts
          // at 30000.
          if (Sprite.overlaps(GameCanvas.player.worldBox(GameCanvas.player.hitBox), worldBox(hitBox))) {
            GameCanvas.player.onEvent(this, 39, 0, 0, 0);
            GameCanvas.player.moveTo(posX, posY);
            setState(142);
            addFlags(1024);
            // timer is static, so boarding any tank restarts the one countdown all tanks share.
            timer = 30000;
            fuel = 20;
            angle = GameCanvas.ANGLE_270;
            GameCanvas.paused = true;
            GameCanvas.boardedTank = this;
          }
          break;
        case 142: {
          // The kick gives the wall's axis; angles from ANGLE_90 to ANGLE_270 are shifted by
          // ANGLE_180 so opposite kicks give the same axis, and with axis 0 a heading h reflects
          // to -h.
          if (Tank.bounced) {
            int axisAngle;
            if ((axisAngle = GameCanvas.computeAngle(Tank.kickX, Tank.kickY)) >= GameCanvas.ANGLE_90 && axisAngle <= GameCanvas.ANGLE_270) {
              axisAngle -= GameCanvas.ANGLE_180;
            }
            int vel = this.velocity;
            int relAngle = axisAngle - this.heading;
            // cos(ANGLE_90 - x) is sin x, so this is the speed across the axis; only impacts at or
            // above SLIP_THRESHOLD cost fuel.
            int cos = GameCanvas.cosLookup(GameCanvas.ANGLE_90 - relAngle);
            if (Math.abs(vel * cos) >> 8 >= Updatable.SLIP_THRESHOLD) {
              if (!Ship.slowMotion) {
                this.fuel--;
              }
              if (this.fuel <= 0) {
                this.setState(146);
              }
            }
            // Reflect the heading about the bounce direction.
            this.heading = axisAngle + axisAngle - this.heading;
            this.updatePosition();
          }
          // Key 3 wins when both are held; each turn moves angle by 10.
          if (GameCanvas.isKeyHeld(3)) {
            turnLeft(10);
          } else if (GameCanvas.isKeyHeld(4)) {
            turnRight(10);
          }
          if (GameCanvas.isKeyHeld(5)) {
            // Multiplying before dividing keeps integer precision. A frameMillis of 500 gives
            // half of THRUST.
            speed = Updatable.THRUST * GameCanvas.frameMillis / 1000;
            // Thrust pushes along angle, then velocity and heading come from the summed vector.
            // Only velocity is capped; updatePosition below rebuilds velX and velY from it,
            // applying the cap.
            int dx = this.speed * GameCanvas.cosLookup(this.angle) >> 8;
            int dy = this.speed * GameCanvas.cosLookup(GameCanvas.ANGLE_90 - this.angle) >> 8;
            this.velX += dx;
            this.velY += dy;
            this.velocity = Sprite.magnitude(this.velX, this.velY);
            this.heading = GameCanvas.computeAngle(this.velX, this.velY);
            if (this.velocity > Updatable.MAX_SPEED) {
              this.velocity = Updatable.MAX_SPEED;
            }
          }
          // Added every frame; the clamp keeps velocity non-negative so updatePosition never
          // points the tank backwards.
          this.velocity += Updatable.ACCEL * GameCanvas.frameMillis / 1000;
          if (this.velocity < 0) {
            this.velocity = 0;
          }
          updatePosition();
          Sprite.maxFrameTime = (1L << 40);
          setFrame(0);
          GameCanvas.player.moveTo(posX, posY);
          if (!Ship.slowMotion) {
            Tank.timer -= GameCanvas.frameMillis;
          }
          if (Tank.timer <= 0) {
            setState(146);
          }
          break;
        }
        // Steering still works while stopped. At frameMillis 50 the timer gains 250: 29900 with
        // maxTimer 30000 becomes 30150, is clamped, and the next frame returns to 142.
        case 143:
          resetMotion();
          GameCanvas.player.moveTo(posX, posY);
          if (GameCanvas.isKeyHeld(3)) {
            turnLeft(10);
          } else if (GameCanvas.isKeyHeld(4)) {
            turnRight(10);
          }
          // The timer refills at five times frameMillis, capped at maxTimer. Once full, the
          // tank returns to state 142 at RESET_SPEED with heading ANGLE_360.
          if (Tank.timer < Tank.maxTimer) {
            Tank.timer += GameCanvas.frameMillis * 5;
            if (Tank.timer > Tank.maxTimer) {
              Tank.timer = Tank.maxTimer;
            }
          } else {
            Tank.timer = Tank.maxTimer;
            setState(142);
            effects.play(264);
            this.velocity = Updatable.RESET_SPEED;
            heading = GameCanvas.ANGLE_360;
          }
          break;
        case 144:
          // This unpauses, clears GameCanvas.boardedTank and resets the player to state 0 with flags 1024 and
          // 4096. It then moves to state 145, which no case handles.
          resetMotion();
          GameCanvas.paused = false;
          GameCanvas.boardedTank = null;
          GameCanvas.player.setState(0);
          GameCanvas.player.addFlags(1024);
          GameCanvas.player.addFlags(4096);
          setState(145);
          break;
        case 146:
          resetMotion();
          GameCanvas.player.moveTo(posX, posY);
          break;
        case 147:
          GameCanvas.player.setState(20);
          break;
        default:
          break;
      }
      // Cleared after every update, so one flagged bounce is handled at most once.
      if (Tank.bounced) {
        Tank.bounced = false;
      }
      Tank.spawnSmoke(posX + Updatable.OFFSET_X, posY + Updatable.OFFSET_Y);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void spawnSmoke(int x, int y) {
    // Only on ticks that are multiples of 15; the new object stays in Sprite.spawned.
    if (GameCanvas.animTick % 15 == 0) {
      Sprite.spawned = GameCanvas.createObject(61, 13, x, y);
      Sprite.spawned.anim.setAnimation(9, -1);
      Sprite.spawned.velY = Updatable.SMOKE_SPEED_Y;
      Sprite.spawned.velX = Updatable.SMOKE_SPEED_X;
      Sprite.spawned.phase = GameCanvas.randomRange(0, 400);
      Sprite.spawned.updateHitBox();
    }
  }

  @Override
  public final void resetMotion() {
    super.resetMotion();
    speed = 0;
    velocity = 0;
  }

  /**
   * The cosine of heading drives velX and the cosine of its complement drives velY. The arithmetic
   * shift floors, so small negative products become -1, not 0.
   */
  private void updatePosition() {
    velX = this.velocity * GameCanvas.cosLookup(heading) >> 8;
    velY = this.velocity * GameCanvas.cosLookup(GameCanvas.ANGLE_90 - heading) >> 8;
  }

  @Override
  public final void render() {
    // Fuel picks the body frame, left to right: fuel 10 gives 2 + 80 / 20 + 1 = 7, fuel 0 gives
    // 11. Full fuel, 146 and 147 keep the current animation.
    if (state != 146 && state != 147 && fuel < 20) {
      int frameOffset = 2 + 8 * (20 - fuel) / 20 + 1;
      anim.setAnimation(frameOffset, -1);
    }
    super.render();
    // Turrets sit at the hit box's left and right x, converted by roundFixed and shifted by camera
    // and sway, at the tank's y.
    int leftX = GameCanvas.roundFixed(posX + hitBox[0]) - GameCanvas.cameraX;
    int leftY = GameCanvas.roundFixed(posY) - GameCanvas.cameraY - GameCanvas.swayOffset;
    this.drawTurret(leftX, leftY);
    int rightX = GameCanvas.roundFixed(posX + hitBox[2]) - GameCanvas.cameraX;
    int rightY = GameCanvas.roundFixed(posY) - GameCanvas.cameraY - GameCanvas.swayOffset;
    this.drawTurret(rightX, rightY);
  }

  private void drawTurret(int x, int y) {
    int spriteId = 11;
    int keyColor = -65281;
    Tank.animTime += GameCanvas.frameMillis;
    if (speed != 0) {
      spriteId = 12;
      // A tick lasts 62 ms: a 2-tick frame holds 124 ms, passed on the second render at
      // frameMillis 50. After the last frame, index and clock restart at 0.
      int frameTime = anim.frames.ticksFor(12, Tank.animFrame) * 62;
      if (Tank.animTime >= frameTime) {
        Tank.animTime -= frameTime;
        if (Tank.animFrame < anim.frames.frameCount(12) - 1) {
          Tank.animFrame++;
        } else {
          Tank.animFrame = 0;
          Tank.animTime = 0;
        }
      }
    } else {
      Tank.animFrame = 0;
    }
    // Paint the current turret frame onto a key-coloured image.
    Font2 frames = anim.frames;
    int frameIndex = frames.frameOf(spriteId, Tank.animFrame);
    int frameWidth = frames.frameWidth(frameIndex);
    int frameHeight = frames.frameHeight(frameIndex);
    // A fresh image each call, filled with keyColor so pixels the sprite leaves uncovered can be
    // cleared below.
    Image img = Image.createImage(frameWidth, frameHeight);
    Graphics g = img.getGraphics();
    g.setColor(keyColor);
    g.fillRect(0, 0, frameWidth, frameHeight);
    int[] frameRect = new int[4];
    frames.getOffsets(frameRect, spriteId, Tank.animFrame, 0, 0, rotation & 3);
    frames.drawSprite(g, spriteId, Tank.animFrame, -frameRect[0], -frameRect[1], rotation & 3, 0, 0);
    int[] offsets = new int[4];
    anim.frames.getOffsets(offsets, spriteId, Tank.animFrame, 0, 0, rotation & 3);
    int w = img.getWidth();
    int h = img.getHeight();
    int wh = Math.max(w, h);
    // Square buffer of the larger side; getRGB fills the first w * h entries in rows of w, and the
    // rest stay 0.
    int[] data = new int[wh * wh];
    img.getRGB(data, 0, w, 0, 0, w, h);
    // Key-coloured pixels become transparent.
    for (int xx = 0; xx < w; ++xx) {
      for (int yy = 0; yy < h; ++yy) {
        // The key is compared with full alpha (MicroEmulator's Graphics lacks getDisplayColor; its
        // images keep 24-bit colour).
        if (data[xx + yy * w] == (keyColor | 0xff000000)) {
          data[xx + yy * w] = 0;
        }
      }
    }
    int[] outTransformOffset = new int[4];
    // The shift applies to the sum: offsets 4 and 10 give 7. top = -h puts the image's bottom at
    // y; the start angle ANGLE_270 rotates by -ANGLE_90.
    int centerX = offsets[2] + offsets[0] >> 1;
    int top = -h;
    int rotAngle = GameCanvas.ANGLE_180 - angle;
    int pivotX = -offsets[0];
    int pivotY = -offsets[1];
    int[] rotated = GameCanvas.rotateImage(data, wh, wh, pivotX, pivotY, rotAngle, outTransformOffset);
    Graphics gTurret = GameCanvas.screenGraphics;
    // Adding the rotation offset less the pivot keeps the pivot in place; outTransformOffset[2]
    // serves as both scan length and width.
    int drawX = x + centerX + (outTransformOffset[0] - pivotX);
    int drawY = y + top + (outTransformOffset[1] - pivotY);
    GameCanvas.drawPixelsRGB(gTurret, rotated, 0, outTransformOffset[2], drawX, drawY, outTransformOffset[2], outTransformOffset[3], true, true, 0);
  }

  /**
   * % keeps the sign of its left side, so negatives are raised first: -10 becomes ANGLE_360 - 10,
   * and ANGLE_360 + 5 becomes 5.
   */
  public final void setAngle(int value) {
    angle = value;
    while (angle < 0) {
      angle += GameCanvas.ANGLE_360;
    }
    angle %= GameCanvas.ANGLE_360;
  }

  private void turnRight(int amount) {
    setAngle(angle + 10);
  }

  private void turnLeft(int amount) {
    setAngle(angle - 10);
  }

  /**
   * Hit index i reads two consecutive points from pathPoints: index 1 uses features[2] to
   * features[5].
   */
  @Override
  final boolean collide(Sprite mover, Sprite path, int seg) {
    // super.collide decides the result; the rest only nudges offX and offY. Points in pathPoints
    // are relative to path.posX and posY, and seg must leave base + 3 in range.
    boolean result = super.collide(mover, path, seg);
    boolean moved = false;
    short featureType = path.params[7];
    int[] features;
    if ((features = GameCanvas.pathPoints[featureType]).length >= 4) {
      int base = seg << 1;
      int x1 = features[base];
      int y1 = features[base + 1];
      int x2 = features[base + 2];
      int y2 = features[base + 3];
      int edgeY = 0;
      boolean hasDir = false;
      int hitX = 0;
      int hitY = 0;
      boolean hasCorner = false;
      int left = this.bounds[0];
      int right = this.bounds[2];
      // When offY is zero, the first edge test is skipped.
      if (offY < 0) {
        edgeY = this.bounds[1];
        hasDir = true;
      } else if (offY > 0) {
        edgeY = this.bounds[3];
        hasDir = true;
      }
      // Test the wall segment against the leading horizontal edge.
      if (hasDir && GameCanvas.segmentIntersect(x1 + path.posX, y1 + path.posY, x2 + path.posX, y2 + path.posY,
          left, edgeY, right, edgeY) == 1) {
        // A crossing counts only if a wall endpoint lies inside the box; the first endpoint wins
        // when both do.
        if (Sprite.contains(x1 + path.posX, y1 + path.posY, this.bounds)) {
          hitX = x1 + path.posX;
          hitY = y1 + path.posY;
          hasCorner = true;
        } else if (Sprite.contains(x2 + path.posX, y2 + path.posY, this.bounds)) {
          hitX = x2 + path.posX;
          hitY = y2 + path.posY;
          hasCorner = true;
        }
        if (hasCorner) {
          // Edge 100 and corner 96 lower offY by 4. updateBox refreshes bounds, so the vertical
          // test uses the moved box.
          offY += hitY - edgeY;
          updateBox();
          moved = true;
          Tank.bounced = true;
          Tank.kickX = 100;
          Tank.kickY = 0;
        }
      }
      int top = this.bounds[1];
      int bottom = this.bounds[3];
      hasDir = false;
      hasCorner = false;
      if (offX < 0) {
        // left equals right, so the segment tested below is the vertical edge from top to bottom.
        left = right = this.bounds[0];
        hasDir = true;
      } else if (offX > 0) {
        left = right = this.bounds[2];
        hasDir = true;
      }
      // Test the wall segment against the leading vertical edge.
      if (hasDir && GameCanvas.segmentIntersect(x1 + path.posX, y1 + path.posY, x2 + path.posX, y2 + path.posY,
          left, top, right, bottom) == 1) {
        if (Sprite.contains(x1 + path.posX, y1 + path.posY, this.bounds)) {
          hitX = x1 + path.posX;
          hasCorner = true;
        } else if (Sprite.contains(x2 + path.posX, y2 + path.posY, this.bounds)) {
          hitX = x2 + path.posX;
          hasCorner = true;
        }
        if (hasCorner) {
          // Edge 50 and corner 53 raise offX by 3; kick (0, 100) marks a vertical-edge bounce,
          // (100, 0) a horizontal one.
          offX += hitX - left;
          updateBox();
          moved = true;
          Tank.bounced = true;
          Tank.kickX = 0;
          Tank.kickY = 100;
        }
      }
    }
    return result;
  }
}
