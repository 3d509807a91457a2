/**
 * Runs the per-frame behaviour and hit handling for many sprite kinds in one class, choosing a
 * branch by `type` and then by `state`. Each `update` call first runs `preUpdate`, then moves the
 * sprite and sets `Sprite.queryMask` before any `findTarget` or `findNearby` call. It reads
 * results from the shared statics `Sprite.hitSprite` and `Sprite.spawned`, and lowers `cooldown`
 * last. `onEvent` applies incoming hits: it starts `cooldown`, picks a hit or defeat state, and
 * leaves damage totals and states that the next `update` reads. `onStateEvent` event 3 loads stats
 * and the state table and resets `state` to 0, while events 18 and 10 run one-off actions keyed by
 * the state number in `data`.
 */
public final class Player extends Sprite
{
   /**
    * Damage this sprite deals. Event 3 loads it from column 2 of the matching difficulty row. It
    * is passed to every `findTarget` call, given to the player as the hit amount in type 48, and
    * copied into `counters[0]` of the shots and drops spawned for type 9.
    */
   private int attackDamage;
   /**
    * Points added to `GameCanvas.summaryScores[2]` when `onEvent` reaches its defeat branch, or
    * when a type 32 drop ends with `hp` at 0. Event 3 loads it from column 3 of the difficulty
    * row.
    */
   private int scoreValue;

   /**
    * -1 means no hit cooldown is running. `onEvent` sets it to 500 or 10000, and `update` lowers
    * it every frame.
    */
   private int cooldown = -1;

   /**
    * Static, so one flag is shared by every `Player`. Type 32 sets it while dropping in state
    * 5 and clears it once the drop reaches the top edge.
    */
   public static boolean inAttack = false;

   /**
    * Per-frame step. The branches share the statics `Sprite.queryMask`, `Sprite.hitSprite` and
    * `Sprite.spawned`, which other sprites also overwrite, so each branch sets the mask right
    * before searching and uses the results only on the lines that follow. If anything throws, the
    * trace is printed and the rest of this call is skipped for the frame, including the `cooldown`
    * decrement.
    */
   public final void update()
   {
      try
      {
         preUpdate();
         // A type with no case here still gets `preUpdate` and the `cooldown` decrement, but no
         // behaviour.
         switch(type)
         {
            case 4:
               // Velocity is derived from `headingSpeed` and `angle` before the state logic runs,
               // so a change to `angle` made later in the frame only affects motion on the next
               // call.
               setVelocityAlong(headingSpeed, angle);
               // The mask is a shared static, so it is set again here instead of relying on
               // whatever an earlier sprite left in it.
               Sprite.queryMask = 2147483650L;
               Sprite.hitSprite = null;
               // `hitSprite` is cleared each frame and only filled in the listed states. Checks
               // below see null elsewhere.
               if(state == 0 || state == 1 ||
                     state == 150 || state == 12)
                  Sprite.hitSprite = findTarget(attackDamage);
               switch(state)
               {
                  case 0:
                     applyPhysics();

                     // Landing moves the sprite to state 1. Otherwise facing turns back toward the
                     // home column `params[2] << 8`, but only outside a band of `tickerTurnMargin`
                     // on each side, so a small overshoot does not flip it every frame. Example:
                     // `params[2]` 10 gives a home of 2560; with a margin of 512, facing changes
                     // right of 3072 or left of 2048.
                     if(Sprite.justLanded())
                        setState(1);

                     else if(posX > (params[2] << 8) + Updatable.tickerTurnMargin)
                        setFacing(true);
                     else if(posX < (params[2] << 8) - Updatable.tickerTurnMargin)
                        setFacing(false);

                     // `directed` applies the facing set just above, so a turn changes the
                     // direction of travel in the same frame.
                     velX = directed(Updatable.tickerSpeed);
                     break;
                  case 1:
                     resetAnim();
                     // Within `tickerRange` of the player the sprite enters 152. The event 18
                     // handler for 152 in `onStateEvent` pulls `angle` halfway toward `ANGLE_90`.
                     if(isNear(Updatable.tickerRange))
                        setState(152);
                     break;
                  case 150:
                     // The grab needs a hit, `params[11]` equal to 1, and the player check.
                     // Otherwise the sprite drops back to state 12 once it is within
                     // `tickerDropLimit` of the player's bottom edge.
                     if(Sprite.hitSprite != null && params[11] == 1 && GameCanvas.player.touchedPath())
                        setState(151);
                     else if(posY >= (GameCanvas.player.bounds[3] - Updatable.tickerDropLimit))
                        setState(12);
                     break;
                  case 151:
                     // State 151 pins the sprite to the player's `posX` and centre y and copies
                     // the player's facing every frame. This branch never leaves 151, so the
                     // sprite rides with the player until something else changes its state.
                     setFacing(GameCanvas.player.facingLeft());
                     posX = GameCanvas.player.posX;
                     posY = GameCanvas.player.center[1];
                     break;
                  case 12:
                     // `tickerRiseLimit` and `tickerDropLimit` are separate offsets from the
                     // player's bottom edge `bounds[3]`, so the heights at which the sprite leaves
                     // 12 and enters it can differ.
                     if(posY < (GameCanvas.player.bounds[3] - Updatable.tickerRiseLimit))
                        setState(1);
                     break;
                  case 153:
                     // After release, leaving the view sends the sprite to -2, the state this
                     // class also sets when any kind is finished.
                     if(isOutOfView(0))
                        setState(-2);
                     break;
                  default:
                     break;
               }
               break;
            case 8:
               setVelocityAlong(headingSpeed, angle);
               Sprite.queryMask = 2147483650L;
               Sprite.hitSprite = null;
               // Targeting in type 8 runs only when the cooldown is negative, and in state 1
               // only while the player is grounded.
               if((state == 1 && !GameCanvas.player.isAirborne() || state == 172) && cooldown < 0)
                  Sprite.hitSprite = findTarget(attackDamage);
               switch(state)
               {
                  case 0:
                     // Type 8 waits in state 0 until its `bounds` come into view.
                     if(GameCanvas.isInView(bounds))
                        setState(1);
                     break;
                  case 170:
                     // In 170 `alignTo` runs every frame, so the sprite stays lined up with the
                     // player for as long as the state lasts.
                     alignTo(GameCanvas.player, true, false);
                     break;
                  case 172:
                     // Leaving 172 for 170 needs a target found this frame, which the guard above
                     // allows only while `cooldown` is negative. The player must also be airborne
                     // and in state 125.
                     if(Sprite.hitSprite != null && GameCanvas.player.isAirborne() &&
                           GameCanvas.player.state == 125)
                     {
                        setState(170);
                        alignTo(GameCanvas.player, true, false);
                     }
                     break;
                  case 1:
                     // `raiderSpeed` is set without `directed`, so its own sign decides the
                     // direction. A hit or `isNear` moves the sprite to 172, and the span checks
                     // below can still override that with 12.
                     velX = Updatable.raiderSpeed;
                     resetAnim();
                     if(Sprite.hitSprite != null || isNear(Updatable.raiderRange))
                        setState(172);
                     // The patrol span runs from `params[2]` + `params[7]` to that plus `params[9]`,
                     // shifted to position units. If the next step would leave the span, the
                     // sprite waits in 12 until the player is inside it again.
                     if(pushX < 0 && posX + pushX < (params[2] + params[7]) << 8)
                        setState(12);
                     else if(pushX > 0 && posX + pushX > (params[2] + params[7] + params[9]) << 8)
                        setState(12);
                     break;
                  case 12:
                     // With `params[2]` 10, `params[7]` 2 and `params[9]` 6, the span is 3072 to
                     // 4608. The sprite stands still until the player's `posX` lies strictly
                     // between those two values.
                     velX = 0;
                     if(GameCanvas.player.posX > ((params[2] + params[7]) << 8) &&
                           GameCanvas.player.posX < ((params[2] + params[7] + params[9]) << 8))
                        setState(1);
                     break;
                  case 5:
                     velX = 0;
                     break;
                  default:
                     break;
               }
               break;
            case 9:
               Sprite.queryMask = 2147483650L;
               // Type 9 searches every frame in every state. A hit while `hp` is above 0 replaces
               // the whole state switch for that frame: the sprite goes to 188 and the player
               // receives event 37.
               Sprite.hitSprite = findTarget(attackDamage);
               if(Sprite.hitSprite != null && hp > 0)
               {
                  setState(188);
                  GameCanvas.player.onEvent(this, 37, 0, 0, 0);
               }
               else
               {
                  switch(state)
                  {
                     case 0:
                        if(touchedPath())
                           setState(12);
                        break;
                     case 1:
                        // In state 1 the motion is reset on each grounded frame, and the burst
                        // speed is set along the facing.
                        if(onGround())
                        {
                           resetMotion();
                           velX = directed(Updatable.burstSpeed);
                        }
                        break;
                     case 20:
                        // The quotient's parity decides the spawn. With `frameMillis` 50, a
                        // `stateTime` of 100 gives 2 and spawns, while 150 gives 3 and does not.
                        // Each spawn lands at a random point inside `bounds` and plays sound 7.
                        if(stateTime / GameCanvas.frameMillis % 2 == 0)
                        {
                           Sprite.spawned = GameCanvas.createObject(61, 13,
                                 GameCanvas.randomRange(bounds[0], bounds[2]),
                                 GameCanvas.randomRange(bounds[1], bounds[3]));
                           Sprite.spawned.anim.setAnimation(5, 1);
                           Sprite.spawned.updateHitBox();
                           GameCanvas.play(7);
                        }
                        break;
                     case 185:
                        // Fires once per visit. `counters[1]` is 0 only until the first shot,
                        // taken at animation frame 14 or later, and the event 10 handler for 185
                        // sets it back to 0.
                        if(anim.frame >= 14 && counters[1] == 0)
                        {
                           Sprite laser = GameCanvas.createObject(58, 8, 0, 0);
                           laser.posX = posX + directed(Updatable.burstShotOffsetX);
                           laser.posY = posY + Updatable.burstShotOffsetY;
                           laser.velX = directed(Updatable.burstShotSpeedX);
                           laser.velY = Updatable.burstShotSpeedY;
                           laser.anim.setAnimation(5, -1);
                           laser.updateHitBox();
                           laser.addFlags(1024);
                           // The shot carries this sprite's damage in its own `counters[0]`.
                           laser.counters[0] = attackDamage;
                           counters[1]++;
                        }
                        // `counters[0]` collects damage from `onEvent`. Once 250 has been taken,
                        // the attack ends and the sprite returns to state 1.
                        if(counters[0] >= 250)
                        {
                           counters[0] = 0;
                           setState(1);
                        }
                        break;
                     case 187:
                        // In 187 the same 250 damage total moves the sprite to 186, where the
                        // event 10 handler restarts its animation.
                        if(counters[0] >= 250)
                        {
                           counters[0] = 0;
                           setState(186);
                        }
                        // Shakes on the frame before the middle and on the last frame. With 10
                        // frames in the current animation, these are frames 4 and 9.
                        if(anim.frame == (anim.frames.frameCount(anim.current) >> 1) - 1 || anim.frame == anim.frames.frameCount(anim.current) - 1)
                           GameCanvas.startShake(3, 0);
                        break;
                     default:
                        break;
                  }
                  // Runs on every type 9 frame without a hit. The `Ship.target == null` check
                  // keeps a single effect at a time. The effect sits at the top of the view,
                  // offset from `posX` by the left edge of `relativeBox(Sprite.edges)` when the
                  // player is to the left, and by the right edge otherwise.
                  if(Ship.energy <= 100 && Ship.target == null && Ship.timer <= 0)
                     Ship.target = GameCanvas.createEffect(posX + (GameCanvas.player.posX < posX ?
                           relativeBox(Sprite.edges)[0] : relativeBox(Sprite.edges)[2]),
                           GameCanvas.viewRect[1], 3);
               }
               break;
            case 14:
               // A matching cheat code locks input and queues game state 19, the same pair state
               // 200 uses when it leaves the view.
               if(GameCanvas.checkCheatCode())
               {
                  GameCanvas.inputLocked = true;
                  GameCanvas.queueState(19);
               }
               // Written every frame so that a later event 3 can restore this `hp` for type 14.
               Ship.savedHp = hp;
               switch (state)
               {
                  case 0:
                     setState(1);
                     break;
                  case 1:
                     // Key 5 spends one charge from `counters[1]` and starts a 5000-unit timer in
                     // `counters[3]`, but only when no timer is running. While it runs, the effect
                     // held in `target` follows the sprite. With `frameMillis` 50, the timer lasts
                     // 100 frames.
                     if(GameCanvas.isKeyHeld(5) && counters[1] > 0 && counters[3] <= 0)
                     {
                        counters[3] = 5000;
                        counters[1]--;
                        target = GameCanvas.createObject(61, 13, posX, posY);
                        target.anim.setAnimation(6, -1);
                     }
                     if(counters[3] > 0)
                     {
                        counters[3] -= GameCanvas.frameMillis;
                        target.moveTo(posX, posY);
                     }
                     else if(target != null)
                     {
                        // When the timer runs out, the effect is sent to -2 and dropped, so the
                        // next key press can create a new one.
                        target.setState(-2);
                        target = null;
                     }

                     // Keys 3 and 4 set a fixed speed left or right. With neither held, horizontal
                     // motion stops.
                     if(GameCanvas.isKeyHeld(3))
                        velX = -Updatable.spaceSpeedX;
                     else if(GameCanvas.isKeyHeld(4))
                        velX = Updatable.spaceSpeedX;
                     else
                        velX = 0;

                     // `posX` is held between 0 and `Camera.maxX` here, and again after the
                     // acceleration and facing steps below.
                     if(posX > Camera.maxX)
                     {
                        posX = Camera.maxX;
                        velX = 0;
                     }
                     else if(posX < 0)
                     {
                        posX = 0;
                        velX = 0;
                     }

                     applyAcceleration(0, -1);

                     // Facing follows which half of the camera range the sprite is in, not which
                     // key is held.
                     if(posX < Camera.centerX)
                        setFacing(false);
                     else
                        setFacing(true);

                     if(posX > Camera.maxX)
                     {
                        posX = Camera.maxX;
                        velX = 0;
                     }
                     else if(posX < 0)
                     {
                        posX = 0;
                        velX = 0;
                     }

                     // 30 << 10 is 30720 position units. Vertical speed is held at 0 while the
                     // rival (raceRival) is that close to the bottom.
                     if(GameCanvas.raceRival.posY > Camera.maxY - (30 << 10))
                     {
                        velY = 0;
                     }
                     else if(counters[2] > 0)
                     {
                        // `counters[2]` is a boost timer. While it runs, `velY` is raised to at
                        // least `spaceBoostSpeedY`, and the glow comes from that speed: a rounded
                        // value of 24 gives (24 >> 2) / 3 = 2. When the timer reaches 0, the
                        // acceleration switches sign and flag 8 stops toggling.
                        verticalAccel = -Updatable.spaceTurnSpeed;
                        if(velY < Updatable.spaceBoostSpeedY)
                           velY = Updatable.spaceBoostSpeedY;
                        GameCanvas.glowSpeed = (GameCanvas.roundFixed(-velY) >> 2) / 3;
                        counters[2] -= GameCanvas.frameMillis;
                        if(counters[2] <= 0)
                           verticalAccel = Updatable.spaceTurnSpeed;
                        if(GameCanvas.animTick % 2 == 0 && counters[2] > 0)
                           addFlags(8);
                        else
                           clearFlags(8);
                     }
                     else if(GameCanvas.isKeyHeld(2))
                     {
                        // With key 2 held, `velY` is capped at `spaceMaxSpeedY`. The glow is the
                        // rounded speed shifted right by 3, so 24 gives 3.
                        verticalAccel = Updatable.spaceTurnSpeed;
                        if(velY > Updatable.spaceMaxSpeedY)
                           velY = Updatable.spaceMaxSpeedY;
                        GameCanvas.glowSpeed = GameCanvas.roundFixed(-velY) >> 3;
                     }
                     else
                     {
                        // With no input, the sign of the acceleration pulls `velY` back toward
                        // `spaceCruiseSpeedY`. At exactly that speed, neither branch runs and the
                        // previous acceleration is kept.
                        if(velY > Updatable.spaceCruiseSpeedY)
                           verticalAccel = -Updatable.spaceTurnSpeed;
                        else if(velY < Updatable.spaceCruiseSpeedY)
                           verticalAccel = Updatable.spaceTurnSpeed;
                        GameCanvas.glowSpeed = GameCanvas.roundFixed(-velY) >> 3;
                     }

                     // Reaching the top ends the run. If the rival is also at the top, the sprite
                     // moves to 199. Otherwise it moves to 200, and the progress values are taken
                     // once here because the tail skips updating them in 200.
                     if(posY <= 0)
                     {
                        if(GameCanvas.raceRival.posY <= 0)
                           setState(199);
                        else
                        {
                           setState(200);
                           GameCanvas.progressB = posY;
                           GameCanvas.progressA = GameCanvas.raceRival.posY;
                        }
                        if(target != null)
                        {
                           target.setState(-2);
                           target = null;
                        }
                     }
                     break;
                  case 5:
                     // The defeat branch of `onEvent` puts type 14 in 5. Here that schedules 20
                     // through `nextState`, and 20 queues game state 15.
                     if(hp <= 0)
                        nextState = 20;
                     break;
                  case 20:
                     GameCanvas.queueState(15);
                     break;
                  case 199:
                     // States 199 and 200 drift at one eighth of `spaceSpeedX` and one quarter of
                     // the cruise speed until the sprite leaves the view past `viewRect[2]` or
                     // `viewRect[1]`. On each such frame, 199 queues state 15, while 200 locks
                     // input, queues 19 and sets flag 8.
                     velX = Updatable.spaceSpeedX >> 3;
                     velY = Updatable.spaceCruiseSpeedY >> 2;
                     if(bounds[0] > GameCanvas.viewRect[2] || bounds[3] < GameCanvas.viewRect[1])
                        GameCanvas.queueState(15);
                     break;
                  case 200:
                     velX = Updatable.spaceSpeedX >> 3;
                     velY = Updatable.spaceCruiseSpeedY >> 2;
                     if(bounds[0] > GameCanvas.viewRect[2] || bounds[3] < GameCanvas.viewRect[1])
                     {
                        GameCanvas.inputLocked = true;
                        GameCanvas.queueState(19);
                        addFlags(8);
                     }
                     break;
                  default:
                     break;
               }
               // Progress values track both sprites every frame except in states 200 and 197,
               // so the values captured on leaving stay fixed.
               if(state != 200 && state != 197)
               {
                  GameCanvas.progressB = posY;
                  GameCanvas.progressA = GameCanvas.raceRival.posY;
               }
               break;
            case 21:
               switch(state)
               {
                  case 0:
                     setState(1);
                     break;
                  case 1:
                  case 2:
                     if(state == 1)
                     {
                        Sprite.queryMask = 524288L;
                        Sprite nearest;
                        // A nearby sprite matching this mask starts a dash toward the camera
                        // centre at twice `illusionSpeedX`, and `stateTime` restarts so the dash
                        // can be timed.
                        if((nearest = findNearby()) != null)
                        {
                           if(posX > Camera.centerX)
                              velX = -Updatable.illusionSpeedX << 1;
                           else
                              velX = Updatable.illusionSpeedX << 1;
                           stateTime = 0;
                        }
                        else if(velX == 0 && stateTime >= 2000)
                        {
                           // After standing still for 2000 units, the sprite sets off toward the
                           // centre at normal speed.
                           if(posX > Camera.centerX)
                              velX = -Updatable.illusionSpeedX;
                           else
                              velX = Updatable.illusionSpeedX;
                           stateTime = 0;
                        }
                        else if(Math.abs(velX) == Updatable.illusionSpeedX << 1 && stateTime >= 100 ||
                              velX == Updatable.illusionSpeedX && posX >= (Camera.maxX >> 2) * 3 ||
                              velX == -Updatable.illusionSpeedX && posX <= Camera.maxX >> 2)
                        {
                           // A dash stops after 100 units. A normal move stops at three quarters
                           // of `Camera.maxX` going right, or one quarter going left: 3000 or 1000
                           // when `maxX` is 4000.
                           velX = 0;
                           stateTime = 0;
                        }
                     }
                     if(posX > Camera.maxX)
                     {
                        posX = Camera.maxX;
                        velX = 0;
                     }
                     else if(posX < 0)
                     {
                        posX = 0;
                        velX = 0;
                     }
                     if(state == 1)
                        applyAcceleration(0, -1);
                     // Facing changes only past `illusionLeftX` or `illusionRightX`; between them
                     // the last facing stays.
                     if(posX <= Updatable.illusionLeftX)
                        setFacing(false);
                     else if(posX >= Updatable.illusionRightX)
                        setFacing(true);
                     if(posX > Camera.maxX)
                     {
                        posX = Camera.maxX;
                        velX = 0;
                     }
                     else if(posX < 0)
                     {
                        posX = 0;
                        velX = 0;
                     }
                     // Vertical speed is chosen by priority. It is frozen while `cooldown` is
                     // positive. It falls with flag 8 toggling while `counters[0]` runs. It falls
                     // within 61440 (240 << 8) of `Camera.maxY`. It rises when more than 30720
                     // past `viewRect[3]`. Otherwise it climbs.
                     if(cooldown > 0)
                        velY = 0;
                     else if(counters[0] > 0)
                     {
                        velY = Updatable.illusionFallSpeedY;
                        counters[0] -= GameCanvas.frameMillis;
                        if(GameCanvas.animTick % 2 == 0 && counters[0] > 0)
                           addFlags(8);
                        else
                           clearFlags(8);
                     }
                     else if(posY >= Camera.maxY - (240 << 8))
                        velY = Updatable.illusionFallSpeedY;
                     else if(posY > GameCanvas.viewRect[3] + (30 << 10))
                        velY = Updatable.illusionRiseSpeedY;
                     else
                        velY = Updatable.illusionClimbSpeedY;
                     // Reaching `posY` 0 or less removes the sprite.
                     if(posY <= 0)
                        setState(-2);
                     // Touching the menu sprite in state 1 switches to 2 and pushes the sprite
                     // away from it. In state 2 the seeking and acceleration steps above are
                     // skipped.
                     if(state == 1 && Sprite.overlaps(GameCanvas.raceRocket.bounds, bounds))
                     {
                        setState(2);
                        if(GameCanvas.raceRocket.posX < posX)
                           velX = Updatable.illusionRecoilX;
                        else
                           velX = -Updatable.illusionRecoilX;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 23:
               // The partner is looked up by `params[8]` once and kept in `target` for later
               // frames.
               if(target == null)
                  target = GameCanvas.findSprite(params[8]);
               // While the partner is in state 0, this sprite is refilled and `state` is written
               // directly to 0. Otherwise, on every frame with `hp` at or below 0, it acquires
               // `params[7]` and sets `dialogOpen`.
               if(target.state == 0)
               {
                  hp = maxHp;
                  state = 0;
               }
               else if(hp <= 0)
               {
                  GameCanvas.acquireObject(params[7]);
                  GameCanvas.dialogOpen = true;
               }
               break;
            case 25:
               setVelocityAlong(headingSpeed, angle);
               // A frame with the camera locked removes a type 25 sprite, before the state logic
               // runs.
               if(GameCanvas.cameraLocked)
                  setState(-2);
               switch(state)
               {
                  case 0:
                  case 5:
                     // States 0 and 5 fall under physics until landing, then move to 1.
                     applyPhysics();
                     if(Sprite.justLanded())
                        setState(1);
                     break;
                  case 1:
                     if(headingSpeed == 0)
                     {
                        // While stopped, the sprite aims at the player's centre and stores that
                        // point in `counters[0]` and `counters[1]`. It keeps flying at that point
                        // until it has slowed to a stop again.
                        resetAnim();
                        angle = GameCanvas.computeAngle(GameCanvas.player.posX - posX,
                              (GameCanvas.player.bounds[1] + GameCanvas.player.bounds[3] >> 1) - posY);
                        counters[0] = GameCanvas.player.posX;
                        counters[1] = GameCanvas.player.bounds[1] + GameCanvas.player.bounds[3] >> 1;
                     }
                     // Speed grows by `reactorAccel` while neither velocity component points away
                     // from the stored point; a product of zero counts as toward. Otherwise it
                     // shrinks by `reactorDecel`, but not below 0, and it is then capped at
                     // `reactorMaxSpeed`. Example: a point at larger x and smaller y, with `velX`
                     // positive and `velY` negative, gives two non-negative products and speeds
                     // up.
                     if(GameCanvas.roundFixed(counters[0] - posX) * velX >= 0 && GameCanvas.roundFixed(
                           counters[1] - posY) * velY >= 0)
                        headingSpeed += Updatable.reactorAccel;
                     else
                     {
                        headingSpeed -= Updatable.reactorDecel;
                        if(headingSpeed < 0)
                           headingSpeed = 0;
                     }
                     if(headingSpeed >= Updatable.reactorMaxSpeed)
                        headingSpeed = Updatable.reactorMaxSpeed;
                     Sprite.queryMask = 2147483650L;
                     // A hit starts animation 0 once. When it finishes, animation 1 replaces it,
                     // and sound 14 plays on the last frame of animation 0.
                     if(findTarget(attackDamage) != null)
                        anim.setAnimation(0, 1);
                     if(anim.isFinished())
                        anim.setAnimation(1, -1);
                     if(anim.current == 0 && anim.frame == anim.getFrameCount() - 1)
                        GameCanvas.play(14);
                     break;
                  case 20:
                     // State 20 shakes the screen, places an explosion at the centre of `bounds`,
                     // and removes the sprite.
                     GameCanvas.startShake(0, 7);
                     Sprite.spawned = GameCanvas.createObject(61, 13, bounds[0] + bounds[2] >> 1, bounds[1] + bounds[3] >> 1);
                     Sprite.spawned.anim.setAnimation(5, 1);
                     setState(-2);
                     break;
                  default:
                     break;
               }
               break;
            case 32:
               // A hit in state 3, 245, 246 or 4 sends type 32 to 247, unless the player is in
               // state 127.
               if(state == 3 ||
                     state == 245 || state == 246 || state == 4)
               {
                  Sprite.queryMask = 2147483650L;
                  if(GameCanvas.player.state != 127 && findTarget(attackDamage) != null)
                     setState(247);
               }
               switch(state)
               {
                  case 0:
                     // The first frame sets flag 128 and goes to the hover state 12.
                     setState(12);
                     addFlags(128);
                     break;
                  case 3:
                     // In 3, touching the path starts the rise in 245, where the event 10 handler
                     // sets the velocity. Leaving the view without touching returns the sprite to
                     // 12.
                     if(touchedPath())
                        setState(245);
                     else if(isOutOfView(0))
                        setState(12);
                     break;
                  case 246:
                     if(isOutOfView(0))
                        setState(12);
                     break;
                  case 5:
                     inAttack = true;
                     velY = Updatable.turretDropSpeedY;
                     if(GameCanvas.animTick % 2 == 0)
                        addFlags(8);
                     else
                        clearFlags(8);
                     // The drop ends when the bottom edge reaches `viewRect[1]`. With `hp` 0,
                     // the sprite is removed and scored. Otherwise it returns to 12 with both
                     // platform flags cleared.
                     if(bounds[3] <= GameCanvas.viewRect[1])
                     {
                        cooldown = -1;
                        inAttack = false;
                        if(hp == 0)
                        {
                           setState(-2);
                           GameCanvas.summaryScores[2] += scoreValue;
                        }
                        else
                        {
                           setState(12);
                           counters[1] = 0;
                           counters[0] = 0;
                        }
                     }
                     if(hp > 0)
                     {
                        // Spawns at most one platform per side per drop, after 500 time units.
                        // 10240 is 40 << 8 above `viewRect[3]`.
                        if(counters[0] <= 0 && stateTime > 500)
                        {
                           // The left platform spawns at `viewRect[0]` with direction 1, and the
                           // right one at `viewRect[2]` with -1. Each gets this sprite as its
                           // `target`. The flags in `counters[0]` and `counters[1]` are cleared
                           // only when a drop with `hp` left returns to 12.
                           Sprite.spawned = GameCanvas.createPlatform(GameCanvas.viewRect[0], GameCanvas.viewRect[3] - 10240, 1, 0, 3, 200, 0);
                           Sprite.spawned.settle();
                           Sprite.spawned.setState(218);
                           Sprite.spawned.target = this;
                           counters[0] = 1;
                        }
                        if(counters[1] <= 0 && stateTime > 500)
                        {
                           Sprite.spawned = GameCanvas.createPlatform(GameCanvas.viewRect[2], GameCanvas.viewRect[3] - 10240, -1, 0, 3, 200, 0);
                           Sprite.spawned.settle();
                           Sprite.spawned.setState(218);
                           Sprite.spawned.target = this;
                           counters[1] = 1;
                        }
                     }
                     break;
                  case 12:
                     // Hovers at the centre of the `viewRect` rectangle for 3000 time units, then
                     // attacks in state 4.
                     if(stateTime >= 3000)
                        setState(4);
                     else
                     {
                        velY = 0;
                        moveTo(GameCanvas.viewRect[0] + GameCanvas.viewRect[2] >> 1,
                              GameCanvas.viewRect[1] + GameCanvas.viewRect[3] >> 1);
                     }
                     break;
                  case 247:
                     // In 247 the sprite is moved to the player's centre every frame.
                     moveTo(GameCanvas.player.posX, GameCanvas.player.bounds[1] + GameCanvas.player.bounds[3] >> 1);
                     break;
                  default:
                     break;
               }
               break;
            case 37:
               switch(state)
               {
                  case 0:
                     // Turns 6 units per frame. Adding `ANGLE_360` before the modulo keeps the
                     // result non-negative, so an `angle` of 2 becomes `ANGLE_360` - 4.
                     angle = (angle - 6 + GameCanvas.ANGLE_360) % GameCanvas.ANGLE_360;
                     setVelocityAlong(Updatable.fighterTurnSpeed, angle);
                     Sprite.queryMask = 2147483650L;
                     findTarget(attackDamage);
                     break;
                  case 3:
                     // State 3 ends on touching the path, and state 5 ends at once. Both go
                     // through 20, which removes the sprite on its next frame, and the event 18
                     // handler for 20 spawns the explosion.
                     if(touchedPath())
                        setState(20);
                     break;
                  case 5:
                     setState(20);
                     break;
                  case 20:
                     setState(-2);
                     break;
                  default:
                     break;
               }
               break;
            case 38:
               switch(state)
               {
                  case 0:
                     setState(1);
                     break;
                  case 1:
                     applyPhysics();
                     // Turns around past `Sprite.edges[2]` or before `Sprite.edges[0]`. The speed
                     // is `droneSpeedEasy` when `difficulty` is 1 and `droneSpeedHard` otherwise.
                     if(posX > Sprite.edges[2])
                        setFacing(true);
                     else if(posX < Sprite.edges[0])
                        setFacing(false);
                     velX = directed(GameCanvas.difficulty == 1 ?
                           Updatable.droneSpeedEasy : Updatable.droneSpeedHard);
                     Sprite.queryMask = 2147483650L;
                     // On a hit the sprite faces with `true` and enters 250. The event 18 handler
                     // for 250 plays sound 7, and the event 10 handler stops horizontal motion.
                     if(findTarget(attackDamage) != null)
                     {
                        setFacing(true);
                        setState(250);
                     }
                     break;
                  case 20:
                     setState(-2);
                     break;
                  default:
                     break;
               }
               break;
            case 41:
               switch(state)
               {
                  case 0:
                     setState(12);
                     break;
                  case 5:
                     // State 5 restores full `hp` on every frame it lasts.
                     hp = maxHp;
                     break;
                  case 12:
                     Sprite.queryMask = 2147483650L;
                     // After state 8, targeting waits until 500 time units have passed, and it
                     // never targets while the player is resting.
                     if(prevState != 8 || stateTime > 500)
                     {
                        if(!GameCanvas.player.isRestingNow() && findTarget(attackDamage) != null)
                        {
                           setFacing(false);
                           setState(4);
                        }
                     }
                     break;
                  case 20:
                     // State 20 leaves an explosion at the vertical centre of `bounds` and removes
                     // the sprite.
                     Sprite.spawned = GameCanvas.createObject(61, 13, posX, bounds[1] + bounds[3] >> 1);
                     Sprite.spawned.anim.setAnimation(5, 1);
                     Sprite.spawned.updateHitBox();
                     setState(-2);
                     break;
                  default:
                     break;
               }
               break;
            case 47:
               // Type 47 searches in every state except -2 and 177, and ignores the result.
               if(state != -2 && state != 177)
               {
                  Sprite.queryMask = 2147483650L;
                  findTarget(attackDamage);
               }
               switch(state)
               {
                  case 0:
                     // `params[11]` picks the start. With 0, the sprite waits 500 units, then
                     // enters 175. With 1, it runs physics and enters 178 on landing, or 2
                     // otherwise. Any other value stays in 0.
                     if(params[11] == 0)
                     {
                        if(stateTime >= 500)
                           setState(175);
                     }
                     else if(params[11] == 1)
                     {
                        applyPhysics();
                        if(Sprite.justLanded())
                        {
                           setState(178);
                           resetAnim();
                        }
                        else
                           setState(2);
                     }
                     break;
                  case 2:
                     // 177 is scheduled only when 2 was entered from 0.
                     if(prevState == 0)
                        nextState = 177;
                     break;
                  case 20:
                     GameCanvas.startShake(0, 7);
                     setState(-2);
                     break;
                  default:
                     break;
               }
               break;
            case 48:
               // Physics runs in every state. A landing enters 4, except in 20.
               applyPhysics();
               if(Sprite.justLanded())
               {
                  if(state != 20)
                     setState(4);
               }
               updateHitBox();
               if(state == 4)
               {
                  // `frameBox` fills `edges` with box 0 of the current frame, and a box whose left
                  // and right edges are equal is skipped. When the world-space box overlaps the
                  // player's bounds, the player gets event 0 with this sprite's damage.
                  frameBox(0, edges);
                  if(edges[0] != edges[2])
                  {
                     if(Sprite.overlaps(worldBox(edges), GameCanvas.player.bounds))
                        GameCanvas.player.onEvent(this, 0, posX, posY, attackDamage);
                  }
               }
               switch(state)
               {
                  case 0:
                     // After 4000 units in state 0, the sprite moves to 182.
                     if(stateTime >= 4000)
                        setState(182);
                     break;
                  default:
                     break;
               }
               break;
            case 49:
               switch(state)
               {
                  case 0:
                     if(GameCanvas.isInView(bounds))
                     {
                        setState(12);
                        // Coming into view enters 12 and spawns the first child at once, with a
                        // random angle from 0 to `ANGLE_180` also stored in the child's
                        // `counters[0]`. Resetting `stateTime` keeps the spawn check after the
                        // fall-through from firing again this frame.
                        Sprite.spawned = GameCanvas.createObject(65, 35, posX, posY);
                        Sprite.spawned.anim.setAnimation(2, -1);
                        Sprite.spawned.updateHitBox();
                        stateTime = 0;
                        Sprite.spawned.counters[0] = Sprite.spawned.angle = GameCanvas.randomRange(0, GameCanvas.ANGLE_180);
                     }
                     //No break - falls through to state 12.
                  case 12:
                     if(!GameCanvas.isInView(bounds))
                        setState(0);
                     //No break - falls through to the periodic spawn.
                  case 5:
                     // Reached in state 5 and by fall-through from 0 and 12. Each time `stateTime`
                     // passes 1000, another child spawns and the timer restarts.
                     if(stateTime > 1000)
                     {
                        Sprite.spawned = GameCanvas.createObject(65, 35, posX, posY);
                        Sprite.spawned.anim.setAnimation(2, -1);
                        Sprite.spawned.updateHitBox();
                        stateTime = 0;
                        Sprite.spawned.counters[0] = Sprite.spawned.angle = GameCanvas.randomRange(0, GameCanvas.ANGLE_180);
                     }
                     break;
                  case 20:
                     // State 20 ends on leaving the view or touching the path: it shakes, removes
                     // the sprite and leaves three explosions, at the centre and at both ends of
                     // the bottom edge.
                     if(isOutOfView(0) || touchedPath())
                     {
                        GameCanvas.startShake(0, 7);
                        setState(-2);
                        Sprite.spawned = GameCanvas.createObject(61, 13, bounds[0] + bounds[2] >> 1, bounds[1] + bounds[3] >> 1);
                        Sprite.spawned.anim.setAnimation(5, 1);
                        Sprite.spawned = GameCanvas.createObject(61, 13, bounds[0], bounds[3]);
                        Sprite.spawned.anim.setAnimation(5, 1);
                        Sprite.spawned = GameCanvas.createObject(61, 13, bounds[2], bounds[3]);
                        Sprite.spawned.anim.setAnimation(5, 1);
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 51:
               // Runs on the first frame only. It finds the partner by `params[7]`, links the two
               // both ways, and sets the first phase threshold 300 below `maxHp`.
               if(target == null)
               {
                  target = GameCanvas.findSprite(params[7]);
                  target.target = this;
                  counters[0] = maxHp - 300;
               }
               switch(state)
               {
                  case -2:
                     // While in -2, game state 19 is queued again on every frame.
                     GameCanvas.queueState(19);
                     break;
                  case 0:
                     setState(162);
                     break;
                  case 162:
                     resetAnim();
                     break;
                  case 167:
                     // Spawns only when `reachRect` has non-zero width and height and
                     // `counters[6]` is 0. It makes `counters[5]` objects at `reachRect[0]`,
                     // midway between `posY` and `reachRect[3]`, and setting `counters[6]` blocks
                     // more until the animation ends.
                     updateReachRect();
                     if(!(Sprite.reachRect[1] == Sprite.reachRect[3] ||
                           Sprite.reachRect[0] == Sprite.reachRect[2]))
                     {
                        if(counters[6] == 0)
                           for(int idx = 0; idx < counters[5]; idx++)
                           {
                              Sprite.spawned = GameCanvas.createObject(61, 38, Sprite.reachRect[0], posY + Sprite.reachRect[3] >> 1);
                              Sprite.spawned.anim.setAnimation(9, 1);
                              Sprite.spawned.setFacing(facingLeft());
                              Sprite.spawned.velX = 0;
                              Sprite.spawned.velY = 0;
                              Sprite.spawned.updateHitBox();
                              counters[6] = 1;
                           }
                     }
                     // Each finished swing adds to `counters[4]`. Below `counters[3]` swings, the
                     // sprite goes to 166 for another one. Otherwise it returns to 0, spawning
                     // stays blocked, and the `counters[7]` timer starts.
                     if(anim.isFinished())
                     {
                        counters[4]++;
                        counters[6] = 0;
                        if(counters[4] >= counters[3])
                        {
                           counters[6] = 1;
                           counters[7] = 1;
                           setState(0);
                           break;
                        }
                        setState(166);
                     }
                     break;
                  default:
                     break;
               }
               // After the last swing, `counters[7]` counts frames. Once it passes 30, the partner
               // is sent back to state 0.
               if(counters[7] > 0)
                  counters[7]++;
               if(counters[7] > 30)
               {
                  target.setState(0);
                  counters[7] = 0;
               }
               // Phase step for type 51. Each time `hp` falls to the threshold, the threshold
               // drops 300 lower. With `maxHp` 1000, phases start at 700, 400, 100, and so
               // on. `hp` is pinned to the threshold so one large hit cannot skip a phase.
               if(hp <= counters[0])
               {
                  hp = counters[0];
                  counters[0] -= 300;
                  // `counters[1]` counts phases. An even count, such as 0 for the first phase,
                  // picks `ANGLE_LARGE`, and an odd count picks `ANGLE_SMALL`. Swings per phase
                  // are 1 + `counters[1]` / 2, capped at 2, so phases 0 and 1 get one swing and
                  // later phases get two.
                  counters[2] = (counters[1] % 2 != 0) ?
                        Player.ANGLE_SMALL : Player.ANGLE_LARGE;
                  counters[5] = 1;
                  if(counters[5] > 1)
                     counters[3] = 1;
                  counters[3] = 1 + counters[1] / 2;
                  if(counters[3] > 2)
                     counters[3] = 2;
                  counters[4] = 0;
                  counters[6] = 0;
                  counters[7] = 0;
                  counters[1]++;
                  // The partner moves to 284 and this sprite to 163, unless the partner is already
                  // in 284 or 285. The counters and the lower threshold still apply in that case.
                  if(target.state != 284 && target.state != 285)
                  {
                     setFacing(counters[2] == Player.ANGLE_SMALL);
                     target.setState(284);
                     setState(163);
                  }
               }
               break;
            case 52:
               switch(state)
               {
                  case 4:
                     // Every third `animTick` throws one piece of debris along the facing, at a
                     // random speed between `debrisMinSpeed` and `debrisMaxSpeed`, with flags 4096
                     // and 1024.
                     if(GameCanvas.animTick % 3 == 0)
                     {
                        Sprite.spawned = GameCanvas.createObject(61, 39, posX, posY);
                        Sprite.spawned.anim.setAnimation(GameCanvas.randomRange(0, 2), -1);
                        Sprite.spawned.addFlags(4096);
                        Sprite.spawned.addFlags(1024);
                        Sprite.spawned.setFacing(facingLeft());
                        Sprite.spawned.velX = directed(GameCanvas.randomRange(Updatable.debrisMinSpeed, Updatable.debrisMaxSpeed));
                        Sprite.spawned.updateHitBox();
                     }
                     break;
                  case 20:
                     setState(-2);
                     break;
                  default:
                     break;
               }
               break;
            case 65:
               // Type 65 flies at a fixed `bomberTurnSpeed` and only steers `angle`.
               headingSpeed = Updatable.bomberTurnSpeed;
               setVelocityAlong(headingSpeed, angle);
               // `stateTime` wraps to 0 after 800 units, and that frame picks a new goal heading.
               // An `angle` of -1 also forces a pick.
               if(stateTime > 800)
                  stateTime = 0;
               if(stateTime == 0 || angle == -1)
               {
                  // The goal takes `computeAngle` toward the player's centre, scaled by 360/256
                  // (64 becomes 90), adds a random offset of up to 75 either way, wraps it into 0
                  // to 359 and converts it to `ANGLE_UNIT`. Example: 10 with an offset of -75
                  // gives -65, then 295.
                  int targetAngle = GameCanvas.computeAngle(GameCanvas.player.posX - posX,
                        GameCanvas.player.bounds[1] + GameCanvas.player.bounds[3] -
                              bounds[1] - bounds[3] >> 1) * 360 >> 8;
                  counters[0] = (GameCanvas.randomRange(targetAngle - 75,
                        targetAngle + 75) + 360) % 360 * GameCanvas.ANGLE_UNIT / 360;
               }
               if(counters[0] > angle)
               {
                  if(counters[0] - angle <= GameCanvas.ANGLE_180)
                     angle += 16;
                  else
                     angle -= 16;
               }
               else
               {
                  if(angle - counters[0] > GameCanvas.ANGLE_180)
                     angle += 16;
                  else
                     angle -= 16;
               }
               angle = (angle + GameCanvas.ANGLE_360) % GameCanvas.ANGLE_360;
               Sprite.queryMask = 2147483650L;
               // Any hit removes the sprite and leaves an explosion playing animation 0.
               if(findTarget(attackDamage) != null)
               {
                  setState(-2);
                  Sprite.spawned = GameCanvas.createObject(61, 13, posX, posY);
                  Sprite.spawned.anim.setAnimation(0, 1);
               }
               break;
         }
         // Runs after every type branch, so `cooldown` counts down by the frame step for every
         // sprite. Values below zero mean "not in hit cooldown". `onEvent` ignores type 0 hits
         // while it is zero or above, and type 8 only looks for a target while it is below zero.
         cooldown -= GameCanvas.frameMillis;
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Turn widths used by the type 51 phases: 160 and 20 degrees in `ANGLE_UNIT` per full turn,
    * rounded down by integer division.
    */
   public static final int ANGLE_LARGE = 160 * GameCanvas.ANGLE_UNIT / 360;
   public static final int ANGLE_SMALL = 20 * GameCanvas.ANGLE_UNIT / 360;

   /**
    * Only event 0 changes anything. Events 4 and 7 return early, and other event numbers pass
    * through with no effect.
    */
   public final void onEvent(Sprite sprite, int event, int x, int y, int damage)
   {
      if(event == 4 || event == 7)
         return;
      if(event == 0)
      {
         // States 20 to 22 and a running cooldown make the sprite ignore type 0 hits.
         if(state >= 20 && state <= 22)
            return;
         if(cooldown >= 0)
            return;
         // A hit from `Ship.decoy` spawns a burst at the centre of `bounds` for every type except
         // 25. It comes before the type checks, so it plays even when a later guard discards the
         // hit.
         if(sprite != null && sprite == Ship.decoy && type != 25)
         {
            Sprite.spawned = GameCanvas.createObject(61, 13, bounds[0] + bounds[2] >> 1, bounds[1] + bounds[3] >> 1);
            Sprite.spawned.anim.setAnimation(5, 1);
         }
         // In type 14, the shield started with key 5 (`counters[3]` > 0) absorbs the hit. The
         // decoy burst above still plays.
         if(type == 14 && counters[3] > 0)
            return;
         // Type 41 hit by a type 42 source goes straight to 20, with no damage and no score.
         if(type == 41 && sprite != null && sprite.type == 42)
         {
            setState(20);
            return;
         }
         // Type 51 takes no damage during the swing states or while the partner is in 284.
         if(type == 51 && (state == 165 || state == 166 || state == 167 || target.state == 284))
            return;

         // From here on, `damage` is subtracted. A result of zero or below takes the defeat
         // branch, which clamps `hp` to 0, picks the end state and adds `scoreValue` once.
         hp -= damage;

         if(hp > 0)
         {
            if(type == 47)
            {
               // Type 47 refills `hp` on every hit that does not defeat it, so only a single
               // hit of at least `maxHp` can defeat it.
               hp = maxHp;
               // With `params[11]` 1 the sprite enters 177, without a cooldown. Otherwise it
               // returns with no state change.
               if(params[11] == 1)
               {
                  setState(177);
                  return;
               }
            }
            else
            {
               if(type == 9)
               {
                  // Type 9 adds the damage to `counters[0]`. `update` leaves state 185 or 187
                  // once this reaches 250, then resets it.
                  counters[0] += damage;
                  // A knock upward speed is applied only if `velY` is 0. A hit in state 12 starts
                  // 187, and the 500 cooldown then blocks type 0 hits.
                  if(velY == 0)
                     velY = Updatable.burstHitSpeedY;
                  if(state == 12)
                     setState(187);
                  cooldown = 500;
                  return;
               }

               if(type == 38)
               {
                  // Type 38 also refills `hp` on each hit. `setState(18)` runs whether or not
                  // the player is attacking, but the 500 cooldown is only set when the player is
                  // not attacking.
                  hp = maxHp;
                  // The sprite faces with `true` when the source is to its left, and with `false`
                  // otherwise. Note that `sprite` is read here with no null check.
                  if(sprite.posX < posX)
                     setFacing(true);
                  else
                     setFacing(false);

                  velX = 0;
                  if(GameCanvas.player.isAttacking())
                  {
                     setState(18);
                     return;
                  }

                  setState(18);
                  cooldown = 500;
                  return;
               }

               if(type != 21)
               {
                  if(type == 32)
                  {
                     setState(5);
                     // The animation follows the remaining hundreds. Language ids 4, 1, 5 and 2
                     // use 11 - `hp` / 100, and the rest use 13 - `hp` / 100, so an `hp` of 600
                     // gives 5 or 7.
                     if(GameCanvas.languageId == 4 || GameCanvas.languageId == 1 ||
                           GameCanvas.languageId == 5 || GameCanvas.languageId == 2)
                        anim.setAnimation(11 - hp / 100, -1);
                     else
                        anim.setAnimation(13 - hp / 100, -1);
                     // The long cooldown blocks further type 0 hits for 10000 time units while the
                     // sprite falls in state 5.
                     cooldown = 10000;
                     return;
                  }
                  // Any type not handled above goes to 5 with a 500 cooldown.
                  setState(5);
                  cooldown = 500;
                  return;
               }
               else if(state == 2 && posY > GameCanvas.viewRect[1] && posY < GameCanvas.viewRect[3])
               {
                  setState(5);
                  cooldown = 500;
                  return;
               }
            }
         }
         else
         {
            hp = 0;
            // Type 14 goes to 5, where its `update` branch schedules 20. Type 65 is removed at
            // once. Every other type enters 20, whose 20 to 22 guard above then ignores further
            // type 0 hits.
            if(type == 14)
               setState(5);
            else if(type == 65)
               setState(-2);
            else
               setState(20);
            GameCanvas.summaryScores[2] += scoreValue;
         }
      }
   }

   /**
    * Events 18 and 10 run actions chosen by the state number in `data`. Event 3 loads stats and
    * the state table and resets `state`. Any other event does nothing.
    */
   public final void onStateEvent(int event, int data)
   {
      if(event == 18)
      {
         switch(data)
         {
            case 2:
               if(type == 21)
                  velX = 0;
               break;
            case 4:
            case 163:
               break;
            case 20:
               if(type == 9)
               {
                  // Type 9 entering 20 creates a kind 5 object at the centre of the `viewRect`
                  // rectangle.
                  Sprite.spawned = GameCanvas.createObject(5, -1, GameCanvas.viewRect[0] + GameCanvas.viewRect[2] >> 1,
                        GameCanvas.viewRect[1] + GameCanvas.viewRect[3] >> 1);
               }
               else if(type == 37)
               {
                  Sprite.spawned = GameCanvas.createObject(61, 13, bounds[0] + bounds[2] >> 1, bounds[1] + bounds[3] >> 1);
                  Sprite.spawned.anim.setAnimation(5, 1);
               }
               break;
            case 152:
               // Moves `angle` halfway toward `ANGLE_90`, with the arithmetic shift rounding down.
               // A gap of 20 above it becomes 10 above, while a gap of 5 below becomes 2 below and
               // a gap of 5 above becomes 3 below.
               angle += -(angle - GameCanvas.ANGLE_90) >> 1;
               break;
            case 177:
               addFlags(8);
               break;
            case 187:
               // Each callback with a finished animation drops one shot near the player, within
               // `burstRainSpread` either side, starting `burstRainOffsetY` from `floorLevel <<
               // 8`. The shot carries this sprite's damage.
               if(anim.isFinished())
               {
                  Sprite.spawned = GameCanvas.createObject(58, 8, 0, 0);
                  Sprite.spawned.posX = GameCanvas.player.posX + GameCanvas.randomRange(-Updatable.burstRainSpread, Updatable.burstRainSpread);
                  Sprite.spawned.posY = (GameCanvas.floorLevel << 8) + Updatable.burstRainOffsetY;
                  Sprite.spawned.anim.setAnimation(4, -1);
                  Sprite.spawned.velY = Updatable.burstRainSpeedY;
                  Sprite.spawned.counters[0] = attackDamage;
                  Sprite.spawned.updateHitBox();
               }
               break;
            case 239:
               addFlags(8);
               break;
            case 250:
               GameCanvas.play(7);
               break;
            default:
               break;
         }
      }
      else if(event == 10)
      {
         switch(data)
         {
            case 0:
               // Type 47 reverses its facing.
               if(type == 47)
                  setFacing(!facingLeft());
               break;
            case 1:
               if(type == 9)
                  velX = directed(Updatable.burstSpeed);
               break;
            case 4:
               // Type 16 counts these events in `counters[1]`. Type 32 clears flag 8, sets flags
               // 1024 and 4096 and warps near the player.
               if(type == 16)
                  counters[1]++;
               else if(type == 32)
               {
                  clearFlags(8);
                  addFlags(1024);
                  addFlags(4096);
                  // The x is random within `turretWarpX` of the player's `posX`, and the y random
                  // between `bounds[1] - turretWarpY` and `bounds[1]`. `velX` is then set from the
                  // horizontal distance to the player.
                  moveTo(GameCanvas.randomRange(GameCanvas.player.posX - Updatable.turretWarpX,
                        GameCanvas.player.posX + Updatable.turretWarpX), GameCanvas.randomRange(
                        GameCanvas.player.bounds[1] - Updatable.turretWarpY, GameCanvas.player.bounds[1]));
                  velX = (GameCanvas.player.posX - posX) * 1000 / 1000;
                  velY = 0;
               }
               break;
            case 5:
               if(type == 8)
               {
                  // Type 8 drops a pickup with random scatter velocity, but only when the player
                  // is below `maxHp`.
                  if(GameCanvas.player.hp < GameCanvas.player.maxHp)
                  {
                     Sprite.spawned = GameCanvas.createObject(12, 7, posX, posY);
                     Sprite.spawned.anim.setAnimation(1, -1);
                     Sprite.spawned.updateHitBox();
                     Sprite.spawned.velX = GameCanvas.randomRange(-Updatable.healScatter, Updatable.healScatter);
                     Sprite.spawned.velY = GameCanvas.randomRange(-Updatable.healScatter, Updatable.healScatter);
                  }
               }
               else if(type == 32)
               {
                  // Starts the type 32 drop: flags 4096 and 1024 are cleared, horizontal motion
                  // stops, and the sprite falls at `turretDropSpeedY`.
                  clearFlags(4096);
                  clearFlags(1024);
                  velX = 0;
                  velY = Updatable.turretDropSpeedY;
                  // Rounds the remaining `hp` down to whole hundreds. For example, 650 becomes
                  // 600. Later hits then select an animation by `hp / 100`.
                  hp = (hp / 100) * 100;
               }
               break;
            case 12:
               // Type 4 points straight along `ANGLE_270`, and type 32 sets flag 8.
               if(type == 4)
                  angle = GameCanvas.ANGLE_270;
               else if(type == 32)
                  addFlags(8);
               break;
            case 20:
               if(type == 8)
               {
                  // Each loop passes its test for `idx` -1, 0 and 1, so type 8 scatters three
                  // pieces with animation 5 and three with animation 4.
                  for(int idx = -1; idx++ < 2;)
                  {
                     Sprite.spawned = GameCanvas.createObject(61, 5, posX, posY);
                     Sprite.spawned.anim.setAnimation(5, -1);
                     Sprite.spawned.updateHitBox();
                     Sprite.spawned.velX = GameCanvas.randomRange(-Updatable.debrisSpeedX, Updatable.debrisSpeedX);
                     Sprite.spawned.velY = GameCanvas.randomRange(Updatable.debrisSpeedY, 0);
                     Sprite.spawned.addFlags(4096);
                  }
                  for(int idx = -1; idx++ < 2;)
                  {
                     Sprite.spawned = GameCanvas.createObject(61, 5, posX, posY);
                     Sprite.spawned.anim.setAnimation(4, -1);
                     Sprite.spawned.updateHitBox();
                     Sprite.spawned.velX = GameCanvas.randomRange(-Updatable.debrisSpeedX, Updatable.debrisSpeedX);
                     Sprite.spawned.velY = GameCanvas.randomRange(Updatable.debrisSpeedY, 0);
                     Sprite.spawned.addFlags(4096);
                  }
               }
               else if(type == 48)
               {
                  // Type 48 leaves an explosion at the centre of `bounds`, then five pieces of
                  // debris, since `idx++ < 4` passes for -1 through 3.
                  Sprite.spawned = GameCanvas.createObject(61, 13, bounds[0] + bounds[2] >> 1, bounds[1] + bounds[3] >> 1);
                  Sprite.spawned.anim.setAnimation(5, 1);
                  Sprite.spawned.updateHitBox();

                  for(int idx = -1; idx++ < 4;)
                  {
                     Sprite.spawned = GameCanvas.createObject(61, 39, posX, posY);
                     Sprite.spawned.anim.setAnimation(GameCanvas.randomRange(0, 2), -1);
                     Sprite.spawned.addFlags(1024);
                     Sprite.spawned.updateHitBox();
                     Sprite.spawned.counters[0] = 1;
                     Sprite.spawned.velX = GameCanvas.randomRange(-Updatable.debrisSpeedX, Updatable.debrisSpeedX);
                     Sprite.spawned.velY = GameCanvas.randomRange(Updatable.debrisSpeedY, 0);
                     Sprite.spawned.addFlags(4096);
                  }
               }
               else if(type == 49)
               {
                  // Type 49 gains flags 4096 and 1024 when entering 20.
                  addFlags(4096);
                  addFlags(1024);
               }
               else if(type == 51)
               {
                  // Type 51 hides the cursor, plays sound 7 and sends the player sprite to -2.
                  GameCanvas.cursorVisible = false;
                  GameCanvas.play(7);
                  GameCanvas.player.setState(-2);
               }
               break;
            case 153:
               setAngle(225);
               break;
            case 178:
               clearFlags(8);
               break;
            case 185:
               counters[1] = 0;
               break;
            case 186:
               resetAnim();
               break;
            case 188:
               velX = 0;
               break;
            case 198:
            case 199:
            case 200:
               setFacing(false);
               // States 198 to 200 face `false` and move to the animation anchor, shifted into
               // position units.
               moveTo(anim.anchorX << 8, anim.anchorY << 8);
               break;
            case 204:
               // State 204 starts upward motion at half of `jumpSpeed`.
               velY = -Updatable.jumpSpeed >> 1;
               break;
            case 205:
            case 206:
               verticalAccel = 0;
               velY = 0;
               break;
            case 211:
               // State 211 turns within `patrolMargin` of either map edge, where the right edge is
               // `mapWidth << 8`, then moves at `patrolSpeed` along the facing.
               if(posX <= Updatable.patrolMargin)
                  setFacing(false);
               else if(posX >= (GameCanvas.mapWidth << 8) - Updatable.patrolMargin)
                  setFacing(true);
               velX = directed(Updatable.patrolSpeed);
               break;
            case 238:
               clearFlags(8);
               resetAnim();
               moveTo(GameCanvas.randomRange(GameCanvas.viewRect[0] + Updatable.phaseMargin,
                     GameCanvas.viewRect[2] - Updatable.phaseMargin), this.params[3] << 8);
               // Places the sprite 10240 (40 << 8) above the row from `params[3]`, then lets
               // `settle` drop it.
               posY -= 10240;
               settle();
               break;
            case 242:
            case 243:
            case 244:
               // Each entry into 242, 243 or 244 takes one from `counters[0]`.
               counters[0]--;
               break;
            case 245:
               // State 245 starts the rise at `turretRiseSpeedY` and clears flag 1024.
               velY = Updatable.turretRiseSpeedY;
               clearFlags(1024);
               break;
            case 250:
               velX = 0;
               break;
            default:
               break;
         }
      }
      else if(event == 3)
      {
         // Loads stats for the current type from the difficulty table. If several rows match, the
         // last one wins. If none match, `maxHp`, `hp`, `attackDamage` and `scoreValue` keep
         // their previous values.
         if(GameCanvas.difficulty == 1)
         {
            // Each row holds the type, `maxHp`, attack damage and score value, in that order.
            for(int idx = 0; idx < DifficultyTables.easy.length; idx++)
            {
               if(DifficultyTables.easy[idx][0] == type)
               {
                  maxHp = DifficultyTables.easy[idx][1];
                  hp = maxHp;
                  attackDamage = DifficultyTables.easy[idx][2];
                  scoreValue = DifficultyTables.easy[idx][3];
               }
            }
         }
         else
         {
            for(int idx = 0; idx < DifficultyTables.hard.length; idx++)
            {
               if(DifficultyTables.hard[idx][0] == type)
               {
                  maxHp = DifficultyTables.hard[idx][1];
                  hp = maxHp;
                  attackDamage = DifficultyTables.hard[idx][2];
                  scoreValue = DifficultyTables.hard[idx][3];
               }
            }
         }

         // For these language ids, type 32 ignores the table and starts with 700, which is 7
         // hundreds for the animation index in `onEvent`.
         if((type == 32 && (GameCanvas.languageId == 4 ||
               GameCanvas.languageId == 1 || GameCanvas.languageId == 5 ||
               GameCanvas.languageId == 2)))
         {
            maxHp = 700;
            hp = 700;
         }

         // Every event 3 restarts the behaviour at state 0, after the stats are loaded.
         state = 0;

         // A type not listed keeps its previous `stateTable`. For type 14, `hp` is replaced after
         // the table values are loaded.
         switch(type)
         {
            case 4:
               stateTable = Sprite.loadStateTable(1);
               break;
            case 8:
               stateTable = Sprite.loadStateTable(2);
               break;
            case 9:
               stateTable = Sprite.loadStateTable(3);
               break;
            case 14:
               // Type 14 takes its health from `Ship.savedHp` instead of the table. `update`
               // writes that value every frame, so health carries over between uses.
               hp = Ship.savedHp;
               stateTable = Sprite.loadStateTable(9);
               break;
            case 16:
               stateTable = Sprite.loadStateTable(6);
               break;
            case 21:
               stateTable = Sprite.loadStateTable(11);
               break;
            case 23:
               stateTable = Sprite.loadStateTable(10);
               break;
            case 25:
               stateTable = Sprite.loadStateTable(13);
               break;
            case 32:
               stateTable = Sprite.loadStateTable(15);
               break;
            case 38:
               stateTable = Sprite.loadStateTable(19);
               break;
            case 41:
               stateTable = Sprite.loadStateTable(20);
               break;
            case 47:
               stateTable = Sprite.loadStateTable(24);
               break;
            case 48:
               stateTable = Sprite.loadStateTable(27);
               break;
            case 49:
               stateTable = Sprite.loadStateTable(25);
               break;
            case 51:
               stateTable = Sprite.loadStateTable(28);
               break;
            case 52:
               stateTable = Sprite.loadStateTable(30);
               break;
            case 65:
               stateTable = Sprite.loadStateTable(29);
               break;
         }

      }
   }

   /**
    * Creates the sprite, initialises it from `params` and registers it before it is returned.
    */
   public static Sprite create(int kind, int drop, short[] data)
   {
      // `kind` and `data` go to the instance's own `create`, and registration with 1 happens only
      // after that initialisation.
      Player object = new Player();
      object.create(kind, data);
      Sprite.register(object, 1);
      return object;
   }
}
