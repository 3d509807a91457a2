/**
 * Runs the player ship's per-frame behaviour as a state machine keyed on the integer state. update
 * reads the keys, runs a per-state switch, and then applies falling and landing, floating and
 * slope drift, fire charging, jump combos, powered-up effects, blinking and death checks, in that
 * order. onStateEvent sets motion and the hit box when a state is entered (event 10) and does
 * clean-up when one ends (event 18). onEvent turns hits and contacts from other sprites into hp
 * loss and state changes. computeMotion and collide turn velocities into the per-frame offsets
 * offX and offY and snap them to path segments. Energy, bonus, the decoy, effect and lock-on
 * sprites, and the combo, charge and stun timers are static, so every Ship instance shares them.
 */
public final class Ship extends Sprite implements Updatable {

   /**
    * Kept between 0 and maxHp by addHp; onEvent sets it to 0 directly for a type-48 source.
    */
   int hp;
   int maxHp = 100;
	/**
	 * Drained by a random 1 to 3 on each powered-up frame while bonus is not positive, and clamped
	 * at 0; charging needs energy or bonus above 0.
	 */
	public static int energy = 1500;
	/**
	 * Entering a powered-up state with bonus above 0 spends one, spawns a decoy and stops energy
	 * from draining.
	 */
	public static int bonus = 0;
	public static int timer = 0;
	
	public static int speedFactor = 4;
	
	/**
	 * Copied from hp at the start of each normal update; event 3 with objState 1 in onStateEvent
	 * restores hp from it.
	 */
	public static int savedHp = 100;
	/** Lives left, the checkpoint reached and the race progress. */
	public static int lives = 3;
	public static int checkpoint;
	public static int progress;
	/**
	 * Event 30 writes savedX and savedY, and the end of state 131 moves the ship back there.
	 * savedY also serves as the float limit while flag 65536 is set: event 33 lowers it to y +
	 * STAND_HEIGHT, and resetZones raises it to Integer.MAX_VALUE so that the next event 33 starts
	 * the minimum again.
	 */
	private int savedX;
	private int savedY;
	/**
	 * driftX is a velocity added to offX by computeMotion, and driftY is its acceleration per
	 * second; update changes both only while the ship is not flipped.
	 */
	private int driftX;
	private int driftY;

	/**
	 * When nonzero, update turns three quarters of it into the player's driftX, signed by the
	 * slope, and then clears it. Example: 400 * 3 >> 2 = 300.
	 */
	public int pendingShift;
   
	/**
	 * While true, walking uses FLIPPED_WALK_SPEED, diagonal jumps give AIR_SPEED without a dash,
	 * and update skips the floating, drift and firing blocks.
	 */
	public static boolean flipped=false;
	/**
	 * Read by the floating test in update and cleared right after it on every frame that gets that
	 * far.
	 */
	public static boolean hitThisTick=false;
	public static boolean guarding=false;
	/**
	 * Toggled by key 17 in demo mode. While set, update only moves the ship by the arrow keys, and
	 * onEvent ignores every event.
	 */
	private static boolean cheatMode=false;
	/**
	 * Toggled by key 16 in demo mode. While set, onEvent ignores event 0 entirely.
	 */
	public static boolean slowMotion=false;
	public static boolean fired;
	
	public static Sprite target=null;
	/**
	 * decoy is spawned when a powered-up state spends bonus. While its animation is on loop 0 it
	 * follows frame box 0, and after more than one loop the ship moves to nextState(4).
	 */
	public static Sprite decoy=null;
	public static Sprite effect=null;
	/**
	 * Latch that stops a held fire key from starting a new powered-up state. It is closed when
	 * bonus is spent and reopened whenever key 5 is released.
	 */
	private static boolean canPowerUp=true;
	/**
	 * Chosen when states 108, 113, 115 or 117 are entered, cleared when 113, 115 or 117 end, and
	 * sent event 0 with value 30 on each powered-up frame.
	 */
	public static Sprite lockTarget=null;

	/**
	 * Degrees, 0 to the right and 90 up, as readAim maps the keys; -1 means no direction was held.
	 * aimSector = (|180 - (aimAngle + 90) % 360| + 22) / 45: 90 gives 0, 45 gives 1, 0 and 180
	 * give 2, and 270 gives 4.
	 */
	public static int aimAngle;
	public static int lastAngle;
	public static int aimSector;
	
	/**
	 * Milliseconds of invulnerability left; -1 means none. A hit sets it to 1000, and update
	 * counts it down outside the hurt states.
	 */
	private int invulnTimer=-1;
	/**
	 * chargeTicks is the milliseconds fire has been held on the ground; more than 200 starts state
	 * 113. cooldownTicks is the milliseconds fire has been held in the air.
	 */
	private static int chargeTicks;
	private static int cooldownTicks;
	/**
	 * Reset to -1 whenever the ship is outside the ground states; it counts the frames on which a
	 * jump key (1, 7 or 9) is down.
	 */
	private static int comboCount;
	private static int lastDirection;
	/**
	 * Set by a diagonal jump while not flipped; moveAir then uses DASH_SPEED, and the falling
	 * state shows animation 7.
	 */
	private static boolean inDash;
	/**
	 * Milliseconds during which moveAir and stunned states 125 to 129 do nothing but count down. A
	 * push sets it to 200, and entering state 2 sets it to 0.
	 */
	private static int stunTimer;
	/**
	 * Set when up is pressed while falling unflipped, so an airborne fall enters 105 instead of 3;
	 * it is cleared when state 105 ends.
	 */
	private static boolean blockedFire;
	public static boolean showDebug=false;


   /**
    * The mask 1146880 is 1048576 | 65536 | 32768, the flags that events 38, 33 and 31 set, so all
    * three zone effects are dropped together.
    */
   final void resetZones() {
		// savedY is reset only when flag 65536 was set, so the next event 33 sets the float limit
		// afresh.
		if (this.hasFlags(65536)) {
			savedY=Integer.MAX_VALUE;
		}
		clearFlags(1146880);
		fired=false;
   }

   public final void computeMotion() {
      // Drift comes from the slope velocity pair (driftX, driftY), worked out in update, so it carries
      // the ship along even when it has no speed of its own.
      int drift=Sprite.scaledStep(driftX,driftY);
		// With a nonzero acceleration, applyAccelX runs before the offset is taken from the
		// velocity and acceleration pair; without one, the offset is just the velocity scaled by
		// frame time.
		if(accelX!=0) {
	   	applyAccelX(accelX);
		   offX=Sprite.scaledStep(velX,accelX);
		} else {
		   offX=Sprite.scaleByTime(velX);
		}
		offX+=drift;
		if(accelY!=0) {
		   applyAccelY(accelY);
		   offY=Sprite.scaledStep(velY,accelY);
		} else {
		   offY=Sprite.scaleByTime(velY);
		}
		// carried along by the platform underneath
		if(onGround() && (Sprite.spawned=GameCanvas.findSprite(groundId))!=null) {
			if(Sprite.spawned.type==29) {
			   offX+=Sprite.scaleByTime(Sprite.spawned.motion[0]);
				offY+=Sprite.spawned.offY;
				return;
			}
			if(Sprite.spawned.type==53) {
			   offY+=Sprite.spawned.offY;
			}
		}
	}

	/**
	 * Width is always ±HALF_WIDTH; the height depends on the state. Hanging boxes run down from
	 * the origin (top 0), while standing, crouching and airborne boxes run up to it (bottom 0).
	 * State 106 with animation 40 takes frame box 0.
	 */
	final void updateHitBox() {
		int oldTop=this.hitBox[1];
		this.hitBox[0] = -Tuning.HALF_WIDTH;
		this.hitBox[2] = Tuning.HALF_WIDTH;
		if (isHanging()) {
			if (this.state != 122
					&& this.state != 123
					&& this.state != 124) {
				this.hitBox[1] = 0;
				this.hitBox[3] = Tuning.AIR_HEIGHT;
			} else {
				this.hitBox[1] = 0;
				this.hitBox[3] = Tuning.CLIMB_REACH;
			}
		} else {
			if (this.state == 102
					|| this.state == 103
					|| this.state == 104) {
				this.hitBox[1] = -Tuning.CROUCH_HEIGHT;
				this.hitBox[3] = 0;
			} else if (this.state != 2
					&& this.state != 3
					&& this.state != 105) {
				if (this.state == 106 && this.anim.current == 40) {
					frameBox(0,hitBox);
				} else {
					this.hitBox[1] = -Tuning.STAND_HEIGHT;
					this.hitBox[3] = 0;
				}
			} else {
				this.hitBox[1] = -Tuning.AIR_HEIGHT;
				this.hitBox[3] = 0;
			}
		}
		// Ship-level offsets are saved, because the trial collision below overwrites them.
		int newTop=this.hitBox[1];
		int lastOffX=this.offX;
		int lastOffY=this.offY;
		// growing upwards: test whether the taller box fits before keeping it
		if (this.state != 106 && newTop < oldTop) {
			this.hitBox[1] = oldTop;
			this.offY=newTop - oldTop;
			boolean hit=false;
			updateBox();
			System.arraycopy(bounds,0,Sprite.scratch,0,bounds.length);
			int lastSlopeX=slopeX;
			int lastSlopeY=slopeY;
			int lastContactBottom=contactBottom;
			int lastContactTop=contactTop;
			int lastContactLeft=contactLeft;
			int lastContactRight=contactRight;
			int lastGroundId=groundId;
			resetCollision();
			boolean more;
			do {
				collideStep();
				more=resolveCollisions();
				Sprite.collisionPasses++;
			} while(more);
			if (offY != newTop - oldTop) {
				hit=true;
			}
			// A blocked sweep keeps the shorter box and leaves the trial contacts in place. At
			// this point hitBox[1] holds oldTop, so an old top of 0 keeps the taller box anyway.
			if (hit && this.hitBox[1] != 0) {
				this.hitBox[1] = oldTop;
				return;
			}
			// The fit succeeded: the new top is kept, and the offsets and contact results from
			// before the trial are put back.
			this.hitBox[1] = newTop;
			this.offX=lastOffX;
			this.offY=lastOffY;
			slopeX=lastSlopeX;
			slopeY=lastSlopeY;
			contactBottom=lastContactBottom;
			contactTop=lastContactTop;
			contactLeft=lastContactLeft;
			contactRight=lastContactRight;
			groundId=lastGroundId;
		}
	}

	public final void update() {
		try {
			// Nothing runs on level 10.
			if (GameCanvas.level == 10) {
				return;
			}
			if (GameCanvas.checkCheatCode()) {
				GameCanvas.inputLocked2=true;
				GameCanvas.queueState(19);
			}
			if(GameCanvas.isKeyJustReleased(16) && GameCanvas.isDemo) {
				Ship.slowMotion=!Ship.slowMotion;
			} else if(GameCanvas.isKeyJustReleased(16)) {
				
			}
			if(GameCanvas.isKeyJustReleased(17) && GameCanvas.isDemo) {
				Ship.cheatMode=!Ship.cheatMode;
				System.out.println("cheat");
				if(Ship.cheatMode && GameCanvas.boardedTank==null) {
					setState(0);
					clearFlags(4096);
				}
			} else if(GameCanvas.isKeyJustReleased(17)) {
				
			}
			// Cheat movement replaces physics: 5119 units per frame in the first held arrow
			// direction, carrying any boarded tank along, and it returns before the state logic.
			if(Ship.cheatMode) {
				resetMotion();
				
				if(GameCanvas.isKeyHeld(3)) {
					posX-=5119;
				} else if(GameCanvas.isKeyHeld(4)) {
					posX+=5119;
				} else if(GameCanvas.isKeyHeld(1)) {
					posY-=5119;
				} else if(GameCanvas.isKeyHeld(2)) {
					posY+=5119;
				}
				if(GameCanvas.boardedTank!=null) {
					GameCanvas.boardedTank.moveTo(posX, posY);
				}
				return;
			}
			// Flag 4096 is set on each normal frame; several states and the hanging branch clear
			// it again on the same frame.
			addFlags(4096);
			// hp is snapshotted before this frame's damage so that a later restore has a value to
			// go back to.
			savedHp=hp;
			preUpdate();
			switch (this.state) {
				case 0:
				case 101:
				{
					walk();
					break;
				}
				case 1:
				{
					// Walking re-applies the walk speed every frame in the facing direction and
					// caps it after walk has had its turn.
					velX=directed(flipped ? Tuning.FLIPPED_WALK_SPEED : Tuning.WALK_SPEED);
					walk();
					limitSpeed(flipped ? Tuning.FLIPPED_WALK_SPEED : Tuning.WALK_SPEED);
					break;
				}
				case 2:
				{
					// A rising jump becomes falling (3) once velY is no longer negative.
					if (velY >= 0) {
						setState(3);
					}
					steer(true,false);
					moveAir();
					break;
				}
				case 3:
				{
					steer(true,false);
					moveAir();
					if (!flipped && (GameCanvas.isKeyJustPressed(1)
							|| GameCanvas.isKeyJustPressed(7)
							|| GameCanvas.isKeyJustPressed(9))) {
						Ship.blockedFire = true;
					}
					break;
				}
				case 5:
					// Hurt (5) keeps air control while airborne and stops horizontal motion on
					// landing.
					if (!this.onGround()) {
						this.steer(true,false);
						this.moveAir();
						break;
					}
					setSpeedX(0);
					break;
				case 20:
					GameCanvas.queueState(15);
					break;
				case 21:
					// After 2000 ms in state 21, hp is emptied and state 20 queues game state 15
					// on the next frame.
					if (this.stateTime >= 2000) {
						this.addHp(-this.hp);
						this.setState(20);
					}
					break;
				case 102:
				case 104:
				{
					steer(false,true);
					walk();
					break;
				}
				case 105:
					if (steer(true,false)) {
						this.setSpeedX(this.directed(Tuning.AIR_SPEED));
					} else {
						this.setSpeedX(0);
					}
					if (GameCanvas.isKeyHeld(2)) {
						guarding=true;
					}
					if (GameCanvas.isKeyUp(2)) {
						guarding=false;
					}
					break;
				case 106:
					updateHitBox();
					break;
				case 108:
				case 111:
					// Shooting states spawn the muzzle effect once per shot, at frame box 1, but
					// only when that box has nonzero width.
					Sprite.queryMask=1450109470163174160L;
					Sprite.searchRange=range(50);
					if (effect==null) {
						frameBox(1,Sprite.scratch);
						if (Sprite.scratch[0] != Sprite.scratch[2]) {
							(effect=GameCanvas.createObject(61,13,
									Sprite.scratch[0] + posX,
									Sprite.scratch[1] + posY)).anim.setAnimation(1,1);
						}
					}
					break;
				case 117:
				case 134:
				case 135:
				{
					// Grab states keep the ship aligned to what it holds, with a facing-dependent
					// offset. Up leaves with a jump (event 35, state 2), and down leaves falling
					// (state 3) after moving 256 units lower. State 117 otherwise tells the held
					// sprite event 102.
					if (this.attached != null) {
						alignTo(this.attached,false,false);
						this.posX=this.posX+(this.facingLeft()
								? Tuning.PORTAL_OFFSET_LEFT
								: Tuning.PORTAL_OFFSET_RIGHT)
								+(this.attached.facingLeft() ? Tuning.PORTAL_FLIP_OFFSET : 0);
					}
					steer(true,false);
					if (upHeld()) {
						if (GameCanvas.isKeyHeld(7)
								|| GameCanvas.isKeyHeld(9)) {
							this.setSpeedX(this.directed(Tuning.AIR_SPEED));
						}
						this.attached.onEvent(this,101,0,0,0);
						this.onEvent(this,35,0,0,2);
						break;
					}
					if (GameCanvas.isKeyHeld(2)) {
						this.attached.onEvent(this,101,0,0,0);
						this.onEvent(this,35,0,0,3);
						this.posY+=256;
						break;
					}
					if (this.state == 117) {
						this.attached.onEvent(this,102,0,0,0);
					}
					break;
				}
				case 118:
					if (this.attached != null) {
						alignTo(this.attached,false,false);
					}
					break;
				case 119:
				case 120:
				case 121:
				case 122:
				case 123:
				case 124:
				{
					// fell off the side of what is being climbed
					if (worldBox(this.hitBox)[2]
							< this.attached.worldBox(this.attached.hitBox)[0]) {
						this.posX=this.attached.worldBox(this.attached.hitBox)[0]
								- Tuning.HALF_WIDTH;
						this.setState(3);
						break;
					}
					if (worldBox(this.hitBox)[0]
							> this.attached.worldBox(this.attached.hitBox)[2]) {
						this.posX=this.attached.worldBox(this.attached.hitBox)[2]
								+ Tuning.HALF_WIDTH;
						this.setState(3);
						break;
					}
					// Pressing left or right first turns the ship and, on a later frame, enters
					// the sideways climb 121. Down drops off. Up enters 123 unless the state is
					// 122. With no key, 122 becomes 124, 120, 123 and 124 stay, and others become
					// 119.
					if (GameCanvas.isKeyHeld(3)) {
						if (this.facingLeft()) {
							if (this.state!=121) {
								this.setState(121);
							}
							break;
						}
						this.setFacing(true);
						break;
					}
					if (GameCanvas.isKeyHeld(4)) {
						if (!this.facingLeft()) {
							if (this.state!=121) {
								this.setState(121);
							}
							break;
						}
						this.setFacing(false);
						break;
					}
					if (GameCanvas.isKeyHeld(2)) {
						this.setState(3);
						break;
					}
					if (GameCanvas.isKeyHeld(1)) {
						if (this.state != 122) {
							this.setState(123);
						}
						break;
					}
					if (this.state != 120
							&& this.state != 123
							&& this.state != 124) {
						if (this.state == 122) {
							this.setState(124);
							break;
						}
						this.setState(119);
					}
					break;
				}
				case 125:
				case 126:
				case 127:
				case 128:
				case 129:
					// While stunned, the frame returns here, so the fall, firing and postUpdate
					// steps are skipped until stunTimer goes negative.
					if (Ship.stunTimer >= 0) {
						Ship.stunTimer-=GameCanvas.frameMillis;
						return;
					}
					this.setSpeedX(0);
					break;
				case 133:
					if (this.steer(true,false)) {
						this.setSpeedX(this.directed(Tuning.WALK_SPEED));
					}
					if (this.velX != 0) {
						this.setFacing(this.velX <= 0);
					}
					break;
				case 137:
				{
					// State 137 only steers and returns early, skipping the rest of the frame.
					this.clearFlags(4096);
					this.steer(false,false);
					return;
				}
				case 138:
					// Holding fire while in state 138 sets the attached sprite to state 280.
					if (this.attached != null && GameCanvas.isKeyHeld(5)) {
						this.attached.setState(280);
						GameCanvas.playSoundEffect(14);
					}
					break;
				default:
					break;
			}
			// Death states 20 to 22 skip everything after the switch.
			if (state >= 20 && state <= 22) {
				return;
			}
			// Without flag 65536, the float states 132 and 133 fall back to standing. With the
			// flag, releasing up (unless hit this tick while holding left or right) lets a
			// standing, falling or float state with velY >= 0 enter 133. Otherwise the ship floats
			// in 132.
			if (!Ship.flipped) {
				if (!this.hasFlags(65536)) {
					if (this.state == 132 || this.state == 133) {
						this.setState(0);
					}
				} else if (!upHeld() && (!Ship.hitThisTick
						|| !GameCanvas.isKeyHeld(3) && !GameCanvas.isKeyHeld(4))) {
					if ((this.state == 0 || this.state == 3
							|| this.state == 132 || this.state == 133) && this.velY >= 0) {
						this.setState(133);
						if (this.steer(true,false)) {
							this.setSpeedX(this.directed(Tuning.AIR_SPEED));
						} else {
							this.setSpeedX(0);
						}
						if (this.onGround()) {
							// Facing follows the ground angle: (angle + ANGLE_360) % ANGLE_180
							// above ANGLE_90 faces left.
							this.setFacing((this.angle + GameCanvas.ANGLE_360)
									% GameCanvas.ANGLE_180 > GameCanvas.ANGLE_90);
							if (this.steer(true,false)) {
								this.setState(1);
							}
						}
					}
				} else {
					// State 132 is re-entered unless the ship is already in it with invulnTimer
					// positive and velY and accelY of opposite sign.
					if (this.state != 132
							|| this.invulnTimer <= 0
							|| this.invulnTimer >= 0 && GameCanvas.sameSign(this.velY,this.accelY)) {
						this.setState(132);
					}
					this.clearFlags(4096);
					if (this.steer(true,false)) {
						this.setSpeedX(this.directed(Tuning.FLOAT_SPEED));
					} else {
						this.setSpeedX(0);
					}
					// While floating, posY + STAND_HEIGHT is set to exactly savedY whenever it is
					// at or below it, and vertical motion is stopped.
					if (this.posY + Tuning.STAND_HEIGHT <= this.savedY) {
						this.offY=0;
						this.accelY=0;
						this.velY=0;
						this.posY=this.savedY - Tuning.STAND_HEIGHT;
					}
				}
				if (this.pendingShift != 0) {
					Ship player=GameCanvas.player;
					player.driftX=player.slopeSigned(this.pendingShift * 3 >> 2);
					this.pendingShift=0;
				}
				// With flag 32768, the listed ground and shooting states gain slope drift; every
				// other state drops it. Example: DRIFT_ACCEL 200 at 50 ms per frame adds 10 to
				// driftX.
				if (this.hasFlags(32768)) {
					if (this.state != 0
							&& this.state != 133
							&& this.state != 107
							&& this.state != 108
							&& this.state != 109
							&& this.state != 113
							&& this.state != 114) {
						this.driftX=0;
						this.driftY=0;
					} else {
						this.driftY=this.slopeSigned(Tuning.DRIFT_ACCEL);
						// driftY here acts as an acceleration per second, scaled by the frame time
						// in ms.
						this.driftX+=this.driftY*GameCanvas.frameMillis / 1000;
					}
				} else {
					// Without the flag, drag opposes driftX. Once driftX has the same sign as the
					// drag, it has crossed zero, and both are cleared. Example: driftX 5, drag
					// -100, 100 ms per frame gives -5, so both become 0.
					if (this.driftX > 0) {
						this.driftY=-Tuning.DRIFT_DRAG;
					} else if (this.driftX < 0) {
						this.driftY=Tuning.DRIFT_DRAG;
					}
					this.driftX+=this.driftY*GameCanvas.frameMillis / 1000;
					if (GameCanvas.sameSign(this.driftX,this.driftY)) {
						this.driftY=0;
						this.driftX=0;
					}
				}
			}
			Ship.hitThisTick=false;
			// Flag 1048576 stays set until resetZones, so the bounce speed is forced on every
			// frame while it lasts.
			if (this.hasFlags(1048576)) {
				this.clearFlags(4096);
				this.setSpeedY(Tuning.BOUNCE_SPEED);
				if (this.state == 106) {
					this.setState(3);
				}
			}
			// Decides falling versus landing for states not hanging, grabbed or wall-bound; the
			// excluded states have their vertical motion zeroed instead.
			if (!isHanging() && state != 131 && state != 106 && state != 138 && state != 129
					&& state != 128 && state != 130 && state != 8) {
				if (!onGround() && state != 133 && state != 132 && state != 2 && state != 110
						&& state != 111 && state != 112 && (state != 5 || velY >= 0)
						&& state != 127 && state != 129 && state != 128) {
					if (blockedFire) {
						if (state != 105) {
							setState(105);
						}
					} else if (!(state != 2 && state != 132 ? keepsState() : false)) {
						if (GameCanvas.isUnderwater()) {
							if (state != 105) {
								setState(105);
							}
						} else {
							if (state != 3) {
								setState(3);
							}
							if (state == 3 && Ship.inDash) {
								anim.setAnimation(7, -1);
							}
						}
					}
				} else if (onGround() && (state == 3 || state == 105)) {
					// Landed: the landing state (101) plays once and ends in standing (0).
					setState(101);
				}
			} else {
				clearFlags(4096);
				accelY=0;
				velY=0;
			}
			// Swimming caps downward speed at MAX_SWIM_SPEED. Other states, except hurt (5), cap
			// it at MAX_FALL_SPEED.
			if (state==105) {
				if (velY > Tuning.MAX_SWIM_SPEED) {
					velY=Tuning.MAX_SWIM_SPEED;
				}
			} else if (velY > Tuning.MAX_FALL_SPEED && state!=5) {
				velY=Tuning.MAX_FALL_SPEED;
			}
			// Fire-key handling depends on where the ship is: ground, climbing, grabbing or in the
			// air.
			if (!Ship.flipped) {
				if (!hasFlags(65536) && state != 106 && state != 138 && state != 125
						&& state != 127 && state != 128 && state != 129 && state != 8 && state != 130) {
					if (onGround()) {
						if (GameCanvas.isKeyHeld(5)) {
							Ship.chargeTicks+=GameCanvas.frameMillis;
							// Holding fire for more than 200 ms powers up (113) if energy or bonus
							// remains. At 50 ms per frame this happens on the fifth frame, at 250.
							if (Ship.canPowerUp && !(state >= 107 && state <= 112)
									&& Ship.chargeTicks > 200
									&& (Ship.energy > 0 || Ship.bonus > 0)) {
								setState(113);
								steer(true, true);
								if (Ship.bonus>=0 && Ship.decoy != null) {
									Ship.canPowerUp=false;
								}
							}
						} else {
							// On release, a charged state 113 ends in 114, while a shorter press
							// fires a quick shot (108) with sound 13. Both reset the charge and
							// reopen the latch.
							if (state == 113) {
								setState(114);
							} else if (Ship.chargeTicks > 0 && Ship.canPowerUp
									&& state != 107 && state != 108 && state != 109) {
								setState(108);
								GameCanvas.playSound(0,13);
							}
							Ship.chargeTicks=0;
							Ship.canPowerUp=true;
						}
					} else if (isClimbState(state)) {
						if (Ship.canPowerUp) {
							if (GameCanvas.isKeyHeld(5) && (Ship.energy>0 || Ship.bonus>0)) {
								setState(115);
								steer(true, true);
								if (Ship.bonus>0) {
									Ship.canPowerUp=false;
								}
							} else if (state == 115) {
								setState(116);
							}
						}
						if (!GameCanvas.isKeyHeld(5)) {
							Ship.canPowerUp=true;
						}
					} else if (isGrabState(state)) {
						if (Ship.canPowerUp) {
							if (GameCanvas.isKeyHeld(5) && (Ship.energy > 0 || Ship.bonus > 0)) {
								setState(117);
								if (Ship.bonus>0) {
									Ship.canPowerUp=false;
								}
							} else if (state == 117) {
								setState(118);
							}
						}
						if (!GameCanvas.isKeyHeld(5)) {
							Ship.canPowerUp=true;
						}
					} else {
						// Air shots (111) start only while less than 200 ms of holding has piled
						// up. Holding longer fires no new shot until the key comes up and
						// cooldownTicks resets.
						if (GameCanvas.isKeyHeld(5) && (Ship.cooldownTicks+=GameCanvas.frameMillis) < 200
								&& state != 110 && state != 111) {
							setState(111);
							GameCanvas.playSound(0,13);
						}
						if (GameCanvas.isKeyUp(5)) {
							Ship.cooldownTicks=0;
						}
					}
				}
			}
			// Jump combo in ground states. Starting from -1, a held jump key reaches comboCount 2
			// by the third frame and jumps with JUMP_SPEED on the fourth. Releasing the key
			// earlier, once comboCount is at least 0, gives a hop with HOP_SPEED. dash enters
			// state 2, which resets the count on the next frame.
			if (state == 0 || state == 1 || state == 101 || state == 102 || state == 103
					|| state == 104 || state == 107 || state == 108 || state == 109) {
				int newDirection;
				if (GameCanvas.isKeyJustPressed(1) || GameCanvas.isKeyHeld(1)) {
					Ship.lastDirection=1;
					newDirection=1;
				} else if (GameCanvas.isKeyJustPressed(7) || GameCanvas.isKeyHeld(7)) {
					Ship.lastDirection=7;
					newDirection=7;
				} else if (GameCanvas.isKeyJustPressed(9) || GameCanvas.isKeyHeld(9)) {
					Ship.lastDirection=9;
					newDirection=9;
				} else {
					newDirection=-1;
				}
				if (Ship.comboCount>=2) {
					if (newDirection != -1) {
						dash(newDirection);
						velY=Tuning.JUMP_SPEED;
					}
				} else if (Ship.comboCount>=0 && GameCanvas.isKeyUp(Ship.lastDirection)) {
					dash(Ship.lastDirection);
					velY=Tuning.HOP_SPEED;
				}
				if (newDirection != -1) {
					Ship.comboCount++;
				}
			} else {
				Ship.comboCount=-1;
			}
			applySlope();
			// While powered up, the decoy tracks the ship. Without bonus, energy drains and the
			// lock target is hit each frame, with one effect placed at the middle of its bounds
			// unless it is type 32 while Player.inAttack.
			if(isPoweredUp()) {
				if (Ship.decoy != null) {
					if (anim.loopCount==0) {
						frameBox(0,Sprite.scratch);
						Ship.decoy.moveTo(Sprite.scratch[0]+posX,Sprite.scratch[1]+posY);
					} else if (anim.loopCount > 1) {
						setState(nextState(4));
					}
				}
				if (Ship.bonus<=0 && Ship.canPowerUp) {
					int drain=GameCanvas.randomRange(1,3);
					if ((Ship.energy -= drain)<0) {
						Ship.energy=0;
					}
					if (Ship.lockTarget != null) {
						Ship.lockTarget.onEvent(this,0,posX,posY,30);
						if (Ship.effect==null
								&& Ship.lockTarget != null
								&& Ship.lockTarget.bounds != null
								&& (Ship.lockTarget.type != 32 || !Player.inAttack)) {
							(Ship.effect=GameCanvas.createObject(61,13,
									Ship.lockTarget.bounds[0] + Ship.lockTarget.bounds[2] >> 1,
									Ship.lockTarget.bounds[1] + Ship.lockTarget.bounds[3] >> 1))
									.anim.setAnimation(0,1);
						}
					}
					// Every tenth animTick, a particle is spawned at the ship's bottom, moving
					// backwards and up with a random horizontal spread.
					if (GameCanvas.animTick%10==0) {
						(Sprite.spawned=GameCanvas.createObject(61,13,posX,
								this.bounds[3] - Tuning.PARTICLE_OFFSET_Y)).anim.setAnimation(7, -1);
						Sprite.spawned.velX=-directed(Tuning.PARTICLE_SPEED
								+ GameCanvas.randomRange(-Tuning.PARTICLE_SPEED,Tuning.PARTICLE_SPEED));
						Sprite.spawned.velY=-Tuning.PARTICLE_SPEED;
						Sprite.spawned.updateHitBox();
						Sprite.spawned.addFlags(4096);
						Sprite.spawned.addFlags(1024);
						Sprite.spawned.setFacing(facingLeft());
					}
				}
			}
			postUpdate();
			// fell below the bottom of the level
			if (GameCanvas.cameraController == null && bounds[1] > (GameCanvas.mapHeight<<8) + 80) {
				setState(20);
			}
			// Invulnerability blinks flag 8 on even animTicks while time remains; the countdown
			// pauses in hurt states.
			if (invulnTimer >= 0 && !isHurtState(state)) {
				invulnTimer-=GameCanvas.frameMillis;
				if (invulnTimer > 0 && GameCanvas.animTick % 2 == 0) {
					flags |= 8;
				} else {
					flags &= ~8;
				}
			} else if(!isBlinking()) {
				flags &= ~8;
			}
			if (hp <= 0) {
				setState(20);
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private boolean walk() {

		// Pressing the direction already faced starts walking through turn. Pressing the other
		// direction only flips facing this frame and falls through to the ground checks.
		if (GameCanvas.isKeyHeld(3)) {
			if (facingLeft()) {
				return this.turn();
			}
			this.setFacing(true);
		} else if (GameCanvas.isKeyHeld(4)) {
			if (!facingLeft()) {
				return this.turn();
			}
			this.setFacing(false);
		}
		// On the ground, down crouches (104), letting go in 102 stands up (103), and anything else
		// except landing returns to standing. Returns false only in the air.
		if (onGround()) {
			if (state == 102) {
				if (!GameCanvas.isKeyHeld(2)) {
					setState(103);
				}
			} else if (!Ship.flipped && GameCanvas.isKeyHeld(2)) {
				steer(false,true);
				setState(104);
			} else if (state != 0
					&& state != 101) {
				setState(0);
			}
			return true;
		}
		return false;
		
	}

	private boolean turn() {
		// Always returns true, but enters walking only on the ground.
		if (onGround() && this.state != 1) {
			this.setState(1);
		}
		return true;
	}

	public final void addHp(int amount) {
		// The result is clamped to 0..maxHp. Example: hp 30 with amount -50 gives 0.
		this.hp+=amount;
		if (this.hp < 0) {
			this.hp=0;
		} else if (this.hp > this.maxHp) {
			this.hp=this.maxHp;
		}
	}

	private void moveAir() {
		// Horizontal air speed is applied only while left, right or an up-diagonal is held, and it
		// is zero otherwise.
		if (stunTimer >= 0) {
			stunTimer-=GameCanvas.frameMillis;
			return;
		}
		if (!GameCanvas.isKeyHeld(3) && 
				!GameCanvas.isKeyHeld(4) && 
				!GameCanvas.isKeyHeld(7) && 
				!GameCanvas.isKeyHeld(9)) {
			setSpeedX(0);
		} else {
			setSpeedX(directed(
					(Ship.inDash)
							? (Tuning.DASH_SPEED)
							: (Tuning.AIR_SPEED)));
		}
		if (state==3 && inDash && !Ship.flipped) {
			anim.setAnimation(7, -1);
		}
	}

	/**
	 * Only directions 1, 7 and 9 start a jump. Diagonals add horizontal speed; the dash
	 * (inDash) is possible only when not flipped.
	 */
	private void dash(int direction) {
		// Direction 1 only enters state 2 and keeps the current velX; state 2's entry gives the
		// vertical speed.
		if(direction==1 || direction==7 || direction==9) {
			setState(2);
			Ship.inDash=false;
			if(direction==7) {
				setFacing(true);
				if(!Ship.flipped) {
					velX=directed(Tuning.DASH_SPEED);
					anim.setAnimation(6,-1);
					Ship.inDash=true;
					return;
				}
				velX=directed(Tuning.AIR_SPEED);
				return;
			}
			if(direction==9) {
				setFacing(false);
				if(!Ship.flipped) {
					velX=directed(Tuning.DASH_SPEED);
					anim.setAnimation(6,-1);
					Ship.inDash=true;
					return;
				}
				velX=directed(Tuning.AIR_SPEED);
			}
		}
	}

	public final void pushFrom(int playerPosX, int playerPosY) {
		// The angle is folded into a half turn. slice is 0 here, so angles from 0 up to ANGLE_90
		// push negative, and ANGLE_90 up to ANGLE_180 push positive, with a 200 ms stun.
		int pushAngle=GameCanvas.computeAngle(playerPosX,playerPosY)%GameCanvas.ANGLE_180;
		int slice=0*GameCanvas.ANGLE_UNIT/360;
		if (pushAngle >= slice && pushAngle < GameCanvas.ANGLE_90) {
			Ship.stunTimer=200;
			setSpeedX(-Tuning.PUSH_SPEED);
			return;
		}
		if (pushAngle >= GameCanvas.ANGLE_90 && pushAngle <= GameCanvas.ANGLE_180-slice) {
			Ship.stunTimer=200;
			setSpeedX(Tuning.PUSH_SPEED);
		}
	}

	public final void knockBackFrom(int sourcePosX, int sourcePosY) {
		int angle=GameCanvas.computeAngle(sourcePosX,sourcePosY)%GameCanvas.ANGLE_180;
		// Angles within 20 degrees' worth of a level direction give no horizontal push. Held
		// steering adds AIR_SPEED, and held up picks the higher knockback jump.
		int slice=(20*GameCanvas.ANGLE_UNIT)/360;
		setState(2);
		if (angle >= slice && angle < GameCanvas.ANGLE_90) {
			Ship.stunTimer=200;
			setSpeedX(Tuning.PUSH_SPEED);
		} else if (angle >= GameCanvas.ANGLE_90 && angle <= GameCanvas.ANGLE_180-slice) {
			Ship.stunTimer=200;
			setSpeedX(-Tuning.PUSH_SPEED);
		}
		if (steer(true,false)) {
			velX+=directed(Tuning.AIR_SPEED);
		}
		if (upHeld()) {
			velY=Tuning.KNOCKBACK_JUMP_HIGH;
			return;
		}
		velY=Tuning.KNOCKBACK_JUMP;
	}

	private static boolean upHeld() {
	return (GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(7) || GameCanvas.isKeyHeld(9));
}

	/**
	 * Up-diagonals (7, 9) and down-diagonals (13, 15) count as left or right only when their flag
	 * is passed. Returns whether any horizontal input was found, after facing that way.
	 */
	private boolean steer(boolean upDiagonals, boolean downDiagonals) {
	if(GameCanvas.isKeyHeld(3) || (upDiagonals && GameCanvas.isKeyHeld(7)) || (downDiagonals && GameCanvas.isKeyHeld(13))) {
		setFacing(true);
		return true;
	} else if(GameCanvas.isKeyHeld(4) || (upDiagonals && GameCanvas.isKeyHeld(9)) || (downDiagonals && GameCanvas.isKeyHeld(15))) {
		setFacing(false);
		return true;
	}
	return false;
	
}

	public final boolean touchesWall(int[] wallBox, boolean leftFacing,
			boolean rightFacing) {
	// Only counts a wall on the side the ship faces, and only when the ship's bounds already
	// overlap it.
	if((leftFacing && !facingLeft()) || (!leftFacing && facingLeft())) {
		return false;
	} else if(!Sprite.overlaps(bounds, wallBox)) {
		return false;
	}
	int left=posX+hitBox[0];
	int right=posX+hitBox[2];
	int movedLeft=left+offX;
	int movedRight=right+offX;
	// The contact test uses a strip one unit tall at the hit-box top, shifted by this frame's
	// offX. In the air, overlapping the wall's near edge also stops horizontal speed.
	int stripTop=posY+hitBox[1];
	int stripBottom=stripTop+1;
	boolean touching=Sprite.intersects(wallBox,movedLeft,stripTop,movedRight,stripBottom);
	
	if(leftFacing && bounds[0] < wallBox[2] && !onGround()) {
		velX = 0;
	} else if(!leftFacing && bounds[2] > wallBox[0] && !onGround()) {
		velX = 0;
	}
	return touching;
	
}

	private static void readAim(boolean shooting) {
// Keys are checked in a fixed priority order. A shot excludes the down-diagonals, and with no key
// held aimAngle keeps its value.
if (GameCanvas.isKeyHeld(7)) {
Ship.aimAngle = 135;
} else if (GameCanvas.isKeyHeld(9)) {
Ship.aimAngle = 45;
} else if (GameCanvas.isKeyHeld(1)) {
Ship.aimAngle = 90;
} else if (GameCanvas.isKeyHeld(3)) {
Ship.aimAngle = 180;
} else if (GameCanvas.isKeyHeld(4)) {
Ship.aimAngle = 0;
} else if (GameCanvas.isKeyHeld(13) && !shooting) {
Ship.aimAngle = 225;
} else if (GameCanvas.isKeyHeld(2)) {
Ship.aimAngle = 270;
} else if (GameCanvas.isKeyHeld(15) && !shooting) {
Ship.aimAngle = 315;
}
}

	/**
	 * On ground, horizontal speed times the tangent of the slope (shifted by 8 bits) adds to
	 * vertical speed only when positive, so the ship is pressed into downhill slopes and never
	 * lifted.
	 */
	public final void applySlope() {
		// Jump (2) and float (132) are excluded. Example: velX 512 and a tanLookup of 128 add (512
		// * 128) >> 8 = 256 to velY.
		if (onGround() && state != 2 && state != 132) {
			if (((velX*GameCanvas.tanLookup(angle))>>8) > 0) {
				velY+=((velX * GameCanvas
						.tanLookup(angle))>>8);
			}
			if (((driftX*GameCanvas.tanLookup(angle))>>8) > 0) {
				velY+=((driftX * GameCanvas
						.tanLookup(angle))>>8);
			}
		}
	}

	public static Sprite create(int type, int layer, short[] params) {
		Ship ship=new Ship();
		// The new ship is registered in group 1.
		ship.create(type,params);
		Sprite.register(ship,1);
		return ship;
	 }

	public final void setFlipped(boolean facingLeft) {
		Ship.flipped=facingLeft;
		// stamp is refreshed from Sprite.frameStamp(0) whenever flipped changes.
		stamp=Sprite.frameStamp(0);
	}

	public final boolean isPoweredUp() {
		return state==117 || state==115 || state==113;
	}

	public final boolean isHurt() {
	return isHurtState(state);
}

	private static boolean isHurtState(int state) {
return (state==5 || state==126 || state==125 || state==127 || state==129 || state==128
		|| state==8);	
}

	public final boolean isHanging() {
	return (isClimbState(state) || isGrabState(state));
}

	private static boolean isGrabState(int state) {
	return state==134 || state==135 || state==117 || state==118;
}

	private static boolean isClimbState(int state) {
	return ((state >= 119 && state <= 124) || state==115
			 || state==116 || state==125);
}
	
	public final boolean isClimbing() {
	return isClimbState(state);
}

	private int slopeSigned(int value) {
// Keeps the value's sign when (angle + ANGLE_360) % ANGLE_180 is at most ANGLE_90, and negates it
// otherwise.
if (((angle + GameCanvas.ANGLE_360)
% GameCanvas.ANGLE_180) <= GameCanvas
.ANGLE_90) {
return value;
}
return -value;
}

	public final void onStateEvent(int eventState, int objState) {
		// eventState 10: state entry. It sets the motion for the new state, then recomputes
		// hitBox.
		if (eventState == 10) {
			switch (objState) {
				case 1:
				{
					this.setVelocityAlong(this.directed((Ship.flipped)
							? (Tuning.FLIPPED_WALK_SPEED)
							: (Tuning.WALK_SPEED)),this.angle);
					break;
				}
				case 2:
					this.velY = Tuning.JUMP_SPEED;
					Ship.stunTimer = 0;
					break;
				case 21:
					this.clearFlags(8);
					break;
				case 108:
				case 113:
				case 115:
				case 117:
				{
					// Aim comes from held keys first. With none held, a target is searched for:
					// quick shots use one query mask and charged states another.
					Ship.aimAngle=-1;
					boolean quickShot=(objState==108);
					Ship.readAim(quickShot);
					if(Ship.aimAngle==-1) {
						if(this.state==108) {
							Sprite.queryMask = 1450109470163174160L;
							Sprite.searchMode = 2L;
						} else {
							Sprite.queryMask = 1450108919333585680L;
							Sprite.searchMode = 2L;
						}
						if((Ship.lockTarget=findTarget())!=null) {
							// A type-30 target with params[7] == 0 is not faced or aimed at. The
							// angle is scaled by 360 / 256 into degrees, so 64 becomes 90. Quick
							// shots aim between the vertical middles of the two boxes; charged
							// shots aim from the ship's top.
							if (Ship.lockTarget.type != 30
									|| Ship.lockTarget.params[7] != 0) {
								this.faceTowards(Ship.lockTarget);
								if (this.state == 108) {
									Ship.aimAngle=GameCanvas.computeAngle(
											Ship.lockTarget.posX - this.posX,
											bounds[1] + bounds[3]
													- (Ship.lockTarget.bounds[1] + Ship.lockTarget.bounds[3]) >> 1)
											* 360 >> 8;
								} else {
									Ship.aimAngle=GameCanvas.computeAngle(
											Ship.lockTarget.posX - this.posX,
											bounds[1]
													- (Ship.lockTarget.bounds[1] + Ship.lockTarget.bounds[3] >> 1))
											* 360 >> 8;
								}
							}
						} else {
							Ship.aimAngle=0;
						}
					} else if (objState == 113 || objState == 115 || objState == 117) {
						Sprite.queryMask = 1450108919333585680L;
						Sprite.searchMode = 2L;
						Ship.readAim(false);
						Ship.lockTarget=findNearest();
					}
					Ship.aimSector=(Math.abs(180 -
							(Ship.aimAngle+90)%360)+22)/45;
					// Spending bonus spawns a decoy whose animation shows aimSector, or animation
					// 2 with no target, and returns early so that sound 12 is skipped.
					if(isPoweredUp() && Ship.bonus>0) {
						GameCanvas.playSoundEffect(11);
						Ship.decoy=GameCanvas.createObject(61,15,this.posX,this.posY);
						if(Ship.lockTarget==null) {
							Ship.decoy.anim.setAnimation(2,1);
						} else {
							facingLeft();
							Ship.decoy.anim.setAnimation(0+Ship.aimSector,1);
						}
						Ship.decoy.setFacing(facingLeft());
						Ship.bonus--;
						break;
					}
					if(Ship.lockTarget!=null) {
						if(isPoweredUp()) {
							GameCanvas.playSound(0,12);
						}
						break;
					}
					if(Ship.lockTarget==null && isPoweredUp()) {
						GameCanvas.playSound(0,12);
					}
					break;
				}
				case 120:
					resetMotion();
					this.posY+=hitBox[1];
					break;
				case 121:
					clearFlags(256);
					break;
				case 128:
				case 129:
					clearFlags(1024);
					break;
				case 130:
					if (this.prevState == 129) {
						this.posX+=directed(Tuning.WALL_NUDGE);
					}
					velX=directed(Tuning.WALL_JUMP_SPEED);
					break;
				case 131:
					clearFlags(4096);
					break;
				case 132:
					clearFlags(4096);
					resetMotion();
					velY=Tuning.DROP_SPEED;
					break;
				case 134:
					clearFlags(1024);
					break;
				case 135:
					this.posY+=hitBox[1];
					clearFlags(1024);
					break;
				case 137:
					clearFlags(1024);
					clearFlags(4096);
					break;
				default:
					break;
			}
			// leaving a ladder or grab drops the body back to standing height
			if ((isClimbState(prevState) || isGrabState(prevState)) && !isHanging()) {
				this.posY+=Tuning.AIR_HEIGHT;
			}
			// Only jumping, falling, air-shot, float and wall-jump states keep their velocity on
			// entry; all others are stopped.
			if (this.state != 2 && this.state != 3
					&& this.state != 110 && this.state != 111
					&& this.state != 112 && this.state != 132
					&& this.state != 133 && this.state != 130) {
				resetMotion();
			}
			updateHitBox();
			return;
		}
		if (eventState == 3) {
			switch (objState) {
				case 1:
					hp=savedHp;
					stamp = Sprite.frameStamp(0);
				break;
				default:
					break;
			}
			return;
		}
		if (eventState == 18) {
			switch (objState) {
				case 105:
					blockedFire=false;
					return;
				case 106:
				{
					// When state 106 ends, the ship is placed at the bottom middle of the computed
					// range. If the line from the player to that side of the box crosses a wall
					// path in group 2, the ship slides from it in 256-unit steps until the line
					// clears.
					attached=null;
					int playerX=GameCanvas.player.posX;
					int playerY=GameCanvas.player.posY;
					computeRange();
					int spriteMidX=Sprite.boxBuffer[0]+Sprite.boxBuffer[2] >> 1;
					int spriteY=Sprite.boxBuffer[3];
					Sprite tileLayer=null;
					// slide along the line of sight until no wall blocks it
					while (true) {
						if (tileLayer == null) {
							tileLayer=Sprite.groupHeads[1];
						} else {
							tileLayer=tileLayer.links[1];
						}
						if (tileLayer==null) {
							this.posX=spriteMidX;
							this.posY=spriteY;
							break;
						}
						// Only paths flagged 0x2000 (step left) or 0x4000 (step right) count. The
						// first crossing path ends the search.
						if (!tileLayer.hasGroup(2)) {
							continue;
						}
						short index=tileLayer.params[7];
						int wallKind;
						if ((GameCanvas.pathFlags[index] & 0x2000) != 0) {
							wallKind=1;
						} else {
							if ((GameCanvas.pathFlags[index] & 0x4000) == 0) {
								continue;
							}
							wallKind=2;
						}
						int[] tiles=GameCanvas.pathPoints[index];
						int pointIndex=segmentIndex() << 1;
						int tileX1=tiles[pointIndex];
						int tileY1=tiles[pointIndex+1];
						int tileX2=tiles[pointIndex+2];
						int tileY2=tiles[pointIndex+3];
						int sideX=spriteMidX+(wallKind==1 ? Sprite.boxBuffer[2]-Sprite.boxBuffer[0] >> 1
								: -(Sprite.boxBuffer[2]-Sprite.boxBuffer[0]) >> 1);
						if (GameCanvas.segmentIntersect(playerX,playerY,sideX,spriteY,
								tileX1+tileLayer.posX,tileY1+tileLayer.posY,
								tileX2+tileLayer.posX,tileY2+tileLayer.posY) != 1) {
							continue;
						}
						int offset=sideX;
						do {
							offset+=wallKind==1 ? -256 : 256;
						} while (GameCanvas.segmentIntersect(playerX,playerY,offset,spriteY,
								tileX1+tileLayer.posX,tileY1+tileLayer.posY,
								tileX2+tileLayer.posX,tileY2+tileLayer.posY) == 1);
						this.posX=offset + (wallKind==1 ? -(Sprite.boxBuffer[2]-Sprite.boxBuffer[0] >> 1)
								: Sprite.boxBuffer[2]-Sprite.boxBuffer[0] >> 1);
						this.posY=spriteY;
						break;
					}
					velY=Tuning.EXIT_JUMP_SPEED;
					return;
				}
				case 113:
				case 115:
				case 117:
					Ship.lockTarget=null;
					return;
				case 121:
					clearFlags(256);
					break;
				case 130:
					addFlags(1024);
					// When state 130 ends, the ship is lifted by 5120 units before settle is
					// called.
					this.posY-=5120;
					settle();
					return;
				case 131:
					// When state 131 ends, the ship goes back to the point saved by event 30 and
					// takes the held sprite's motion as an impulse.
					this.posX=this.savedX;
					this.posY=this.savedY;
					this.applyImpulse(attached.motion[0],attached.motion[1]);
					attached=null;
					return;
				case 134:
				case 135:
					addFlags(1024);
					return;
				case 136:
					GameCanvas.inputLocked2=true;
					GameCanvas.queueState(19);
					addFlags(8);
					return;
				default:
					break;
			}
		}
	 }

	public final void onEvent(Sprite source, int eventState, int x, int y, int damage) {
	    if(Ship.cheatMode) {
	    	return;
	    }
		if (eventState==0) {
			if (Ship.slowMotion) {
				return;
			}
			if (this.state == 106) {
				return;
			}
			// Type-2 sources hit only when not invulnerable. On difficulty 1, damage is halved in
			// the ending state: -15 >> 1 gives -8. Otherwise damage is multiplied by difficulty.
			if (source != null && source.type==2) {
				if (this.invulnTimer < 0) {
					this.setState(5);
					GameCanvas.playSoundEffect(10);
					if (GameCanvas.difficulty==1) {
						this.addHp(GameCanvas.isEndingState()
								? -damage>>1 : -damage);
					} else {
						this.addHp(-damage
								* GameCanvas.difficulty);
					}
					this.invulnTimer=1000;
				}
				return;
			}
			if (this.state==138) {
				this.attached.attached=null;
			}
			// Types 41 and 38 clear invulnerability, so their grab always applies.
			if (source != null && (source.type==41 || source
					.type==38)) {
				invulnTimer=-1;
			}
			// Damage applies outside the death states when the ship is not invulnerable, or when
			// it is floating with less than 500 ms of invulnerability left.
			if ((state < 20 || state > 22) && (invulnTimer
					< 0
					|| (state == 132 || state == 133)
					&& invulnTimer < 500)) {
				// While a script runs, a sprite it drives (flag 0x40000000) takes no hit.
				if (GameCanvas.runningScripts>0 && (flags & 0x40000000) != 0) {
					return;
				}
				if(!Ship.slowMotion) {
					this.addHp(-damage);
					if (damage > 0) {
						GameCanvas.playSoundEffect(10);
					}
				}
				this.invulnTimer=1000;
				// Source type picks the reaction. Type 8 knocks a climber off (125), type 32 gives
				// 127, and types 38 and 41 grab the ship at their position. Type 48 kills at once
				// and throws two debris pieces in opposite directions.
				if (source != null && source.type==8 && (state >= 119 && state <= 124 || state == 115 || state == 116)) {
					this.setState(125);
					return;
				}
				if (source != null && source.type == 32) {
					this.setState(127);
					return;
				}
				if (source != null && source.type == 38) {
					this.setFacing(true);
					this.setState(129);
					this.moveTo(source.posX,source.posY);
					this.invulnTimer=-1;
					return;
				}
				if (source != null && source.type == 48) {
					this.setState(21);
					this.hp=0;
					(Sprite.spawned=GameCanvas.createObject(61,0,posX,posY)).anim.setAnimation(61, -1);
					Sprite.spawned.clearFlags(4096);
					Sprite.spawned.velX=-Tuning.DEBRIS_SPEED_X;
					Sprite.spawned.velY=Tuning.DEBRIS_SPEED_Y;
					Sprite.spawned.accelY=Tuning.DEBRIS_GRAVITY;
					(Sprite.spawned=GameCanvas.createObject(61,0,posX,posY)).anim.setAnimation(62, -1);
					Sprite.spawned.clearFlags(4096);
					Sprite.spawned.velX=Tuning.DEBRIS_SPEED_X;
					Sprite.spawned.velY=Tuning.DEBRIS_SPEED_Y;
					Sprite.spawned.accelY=Tuning.DEBRIS_GRAVITY;
					this.invulnTimer=-1;
					return;
				}
				if (source != null && source.type == 41) {
					this.setFacing(false);
					this.setState(128);
					this.moveTo(source.posX,source.posY);
					this.invulnTimer=-1;
					return;
				}
				if (this.state == 138) {
					this.setState(5);
					return;
				}
				if (this.state == 130) {
					this.setState(5);
					return;
				}
				// On the ground, a type-61 source with animation 6 changes no state, and type 47
				// pushes the ship away from its side. In the air, a type-58 source at or below a
				// floating ship bounces it.
				if (this.onGround()) {
					if (source == null) {
						this.setState(5);
						return;
					}
					if (source.type == 4 && source.params[11]==1
							&& source.state == 150) {
						this.setState(126);
						this.invulnTimer=0;
						return;
					}
					if (source.type == 32) {
						this.setState(127);
						return;
					}
					if (source.type == 47) {
						this.setState(5);
						if (source.posX > this.posX) {
							this.velX=-Tuning.STUN_PUSH_SPEED;
							return;
						}
						this.velX=Tuning.STUN_PUSH_SPEED;
						return;
					}
					if (source.type != 61 || source.anim.current != 6) {
						this.setState(5);
						return;
					}
				} else if ((this.state == 132 || this.state == 133) && source != null
						&& source.type == 58 && this.posY <= source.posY) {
					this.setSpeedY(Tuning.ACID_BOUNCE_SPEED);
					return;
				}
			}
		} else if (eventState != 4) {
			if (eventState == 30) {
				// Event 30 hangs the ship from the source, centered under its box, unless the ship
				// is rising, already in 131 or standing on a type-29 sprite.
				if (this.state != 131 && this.velY >= 0
						&& ((Sprite.spawned=GameCanvas.findSprite(groundId)) == null
						|| Sprite.spawned.type != 29)) {
					this.setState(131);
					this.posX=source.posX+(source.hitBox[0]+source.hitBox[2]>>1);
					this.posY=source.posY-this.hitBox[1];
					this.savedX=x;
					this.savedY=y;
					this.attached=source;
					return;
				}
			} else if (eventState == 34) {
				if (this.velY >= 0) {
					this.alignTo(source,false,false);
					this.setState(135);
					this.attached=source;
					this.attached.onEvent(GameCanvas.player,100,0,0,0);
					return;
				}
			} else if (eventState==35) {
				this.attached=null;
				// Event 35 carries the next state in the damage argument.
				this.setState(damage);
				if (damage==2) {
					setSpeedY(Tuning.PORTAL_JUMP_SPEED);
					return;
				}
			} else if (eventState == 36) {
				if (this.state == 108 || this.state == 111) {
					this.attached=source;
					this.alignTo(source,false,false);
					this.setState(106);
					return;
				}
			} else {
				if (eventState == 37) {
					this.setState(5);
					GameCanvas.playSoundEffect(10);
					// A blast throws the ship away from the source and starts a drift in the same
					// direction, which decays under drag.
					this.setSpeedX(this.posX<=source.posX ? -Tuning.BLAST_SPEED :
							Tuning.BLAST_SPEED);
					this.driftY=this.posX<=source.posX ? Tuning.DRIFT_ACCEL : -Tuning.DRIFT_ACCEL;
					this.driftX=this.posX<=source.posX ? -Tuning.BLAST_SPEED :
							Tuning.BLAST_SPEED;
					this.setSpeedY(Tuning.BLAST_JUMP);
					return;
				}
				if (eventState == 31) {
					this.addFlags(32768);
					return;
				}
				if (eventState == 33) {
					this.addFlags(65536);
					// Event 33 keeps the lowest float limit seen since the last resetZones.
					if (this.savedY>y+Tuning.STAND_HEIGHT) {
						this.savedY=y+Tuning.STAND_HEIGHT;
						return;
					}
				} else {
					if (eventState == 38) {
						addFlags(1048576);
						return;
					}
					if (eventState == 39) {
						setState(137);
					}
				}
			}
		}
	}

	final void computeRange() {
		if (Sprite.boxBuffer == null) {
			Sprite.boxBuffer=new int[4];
		}
		// Outside the shooting states, the range covers the full view height. Powered up, it also
		// spans the half of the view in front of the ship.
		if (this.state != 108 && this.state != 111
				&& this.state != 106) {
			if (isPoweredUp()) {
				if (facingLeft()) {
					Sprite.boxBuffer[0]=GameCanvas.viewRect[0];
					Sprite.boxBuffer[2]=this.posX;
				} else {
					Sprite.boxBuffer[0]=this.posX;
					Sprite.boxBuffer[2]=GameCanvas.viewRect[2];
				}
			}
			Sprite.boxBuffer[1]=GameCanvas.viewRect[1];
			Sprite.boxBuffer[3]=GameCanvas.viewRect[3];
			return;
		}
		// Shooting states use frame box 0 clipped by clipBox.
		this.frameBox(0,Sprite.boxBuffer);
		clipBox(Sprite.boxBuffer);
	}

	final boolean collide(Sprite mover, Sprite path, int seg) {
		boolean result=super.collide(mover,path,seg);
		short index=path.params[7];
		int[] segments;
		// landing on the end point of a sloped segment
		if ((segments=GameCanvas.pathPoints[index]).length >= 4) {
			int tileFlags=GameCanvas.pathFlags[index];
			int markFlags=0x8000 | tileFlags & ~0xf;
			int offset=seg << 1;
			int x1=segments[offset];
			int y1=segments[offset+1];
			int x2=segments[offset+2];
			int y2=segments[offset+3];
			int footY=mover.posY;
			boolean check=false;
			int landY=0;
			boolean found=false;
			int bottom=0;
			int left=this.bounds[0];
			int right=this.bounds[2];
			if (this.offY > 0) {
				// The test line is the box's bottom edge, and only a downward offY turns the check
				// on.
				footY=bottom=this.bounds[3];
				check=true;
			}
			// (offset + offset + 2) >> 2 equals seg, so seg 3 reads pathAngles entry 3, wrapped to
			// one turn.
			int slope=GameCanvas.pathAngles[path.params[7]][offset + offset + 2 >> 2] & GameCanvas.ANGLE_UNIT - 1;
			int margin=20 * GameCanvas.ANGLE_UNIT / 360;
			// Segments within 20 degrees' worth of vertical, and paths flagged 0x100, are never
			// snapped to.
			if (slope > GameCanvas.ANGLE_90 - margin && slope < GameCanvas.ANGLE_90 + margin) {
				check=false;
			} else if (slope > GameCanvas.ANGLE_270 - margin && slope < GameCanvas.ANGLE_270 + margin) {
				check=false;
			}
			if ((tileFlags & 0x100) != 0) {
				check=false;
			}
			if (check && GameCanvas.segmentIntersect(x1+path.posX,y1+path.posY,x2+path.posX,y2+path.posY,
					left,footY,right,bottom) == 1) {
				if (Sprite.contains(x1+path.posX,y1+path.posY,this.bounds)) {
					landY=y1+path.posY;
					found=true;
				} else if (Sprite.contains(x2+path.posX,y2+path.posY,this.bounds)) {
					landY=y2+path.posY;
					found=true;
				}
				// offY is shifted so the foot meets the endpoint. The path is marked for the mover
				// unless collideWith returns 5.
				if (found) {
					int flags=markFlags | 8;
					int hit=mover.collideWith(path,5,flags,x2-x1,y2-y1,true);
					this.offY+=landY-footY;
					this.updateBox();
					if (hit != 5) {
						mover.markPath(path.pathIndex,flags,seg);
					}
				}
			}
		}
		// In the ending state and on levels 3 and 5, the leading vertical edge, and then the
		// leading horizontal edge, are snapped to a segment endpoint lying inside the bounds.
		if (GameCanvas.isEndingState() || GameCanvas.level == 5 || GameCanvas.level == 3) {
			short tileIndex=path.params[7];
			int[] lines;
			if ((lines=GameCanvas.pathPoints[tileIndex]).length >= 4) {
				int offset=seg << 1;
				int x1=lines[offset];
				int y1=lines[offset+1];
				int x2=lines[offset+2];
				int y2=lines[offset+3];
				int edgeY=0;
				boolean moving=false;
				int hitX=0;
				int hitY=0;
				boolean found=false;
				int left=this.bounds[0];
				int right=this.bounds[2];
				if (this.offY < 0) {
					edgeY=this.bounds[1];
					moving=true;
				} else if (this.offY > 0) {
					edgeY=this.bounds[3];
					moving=true;
				}
				if (moving && GameCanvas.segmentIntersect(x1+path.posX,y1+path.posY,x2+path.posX,y2+path.posY,
						left,edgeY,right,edgeY) == 1) {
					if (Sprite.contains(x1+path.posX,y1+path.posY,this.bounds)) {
						hitX=x1+path.posX;
						hitY=y1+path.posY;
						found=true;
					} else if (Sprite.contains(x2+path.posX,y2+path.posY,this.bounds)) {
						hitX=x2+path.posX;
						hitY=y2+path.posY;
						found=true;
					}
					if (found) {
						this.offY+=hitY-edgeY;
						this.updateBox();
					}
				}
				int top=this.bounds[1];
				int bottom=this.bounds[3];
				moving=false;
				found=false;
				if (this.offX < 0) {
					// For horizontal motion, the test line is the vertical leading edge spanning
					// the full box height.
					left=right=this.bounds[0];
					moving=true;
				} else if (this.offX > 0) {
					left=right=this.bounds[2];
					moving=true;
				}
				if (moving && GameCanvas.segmentIntersect(x1+path.posX,y1+path.posY,x2+path.posX,y2+path.posY,
						left,top,right,bottom) == 1) {
					if (Sprite.contains(x1+path.posX,y1+path.posY,this.bounds)) {
						hitX=x1+path.posX;
						found=true;
					} else if (Sprite.contains(x2+path.posX,y2+path.posY,this.bounds)) {
						hitX=x2+path.posX;
						found=true;
					}
					if (found) {
						this.offX+=hitX-left;
						this.updateBox();
					}
				}
			}
		}
		return result;
	}

}
