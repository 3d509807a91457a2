/** Motion constants of the tank, the race and the enemies. */
interface Updatable {
  /**
   * Tank: speeds in fixed-point units per second (256 is one pixel), THRUST and ACCEL per second
   * squared. Thrust reaches the 120-pixel top speed in under a second; ACCEL is a drag.
   */
  static final int THRUST = 40960;
  /**
   * Minus 40 pixels a second squared.
   */
  static final int ACCEL = -10240;
  /**
   * 120 pixels a second; 160 thrust reaches it in 0.75 seconds.
   */
  static final int MAX_SPEED = 30720;
  /**
   * 40 pixels a second.
   */
  static final int RESET_SPEED = 10240;
  /**
   * 60 pixels a second.
   */
  static final int SLIP_THRESHOLD = 15360;
  static final int OFFSET_X = 0;
  /**
   * 20 pixels above the tank's position.
   */
  static final int OFFSET_Y = -5120;
  /** The smoke puff's speeds. */
  static final int SMOKE_SPEED_Y = -7680;
  static final int SMOKE_SPEED_X = 0;
  /** Within 60 pixels of the race's top the tunnel animates as if climbing at 40 pixels a second. */
  static final int TUNNEL_TOP_Y = 15360;
  static final int TUNNEL_CLIMB_SPEED = -10240;
  /**
   * Race speeds per second; climbing is negative. Cruise is 100 pixels a second, so the
   * 2400-pixel race takes about 24 seconds; braking still climbs at 50, a boost at up to 200.
   */
  static final int spaceSpeedX = 30720;
  /**
   * 100 pixels a second sideways, against 120 for spaceSpeedX.
   */
  static final int spaceTurnSpeed = 25600;
  /**
   * The boost's 200 pixels a second.
   */
  static final int spaceBoostSpeedY = -51200;
  /**
   * The braking climb of 50 pixels a second.
   */
  static final int spaceMaxSpeedY = -12800;
  static final int spaceCruiseSpeedY = -25600;
  /** A boost item gives three seconds of boost, in ms. */
  static final int spaceBoostTime = 3000;
  /**
   * The racing rival climbs at 96 pixels a second, at 48 near the bottom or after a hit, and at
   * 160 when it is far behind the view. It turns round 40 pixels from either side.
   */
  static final int illusionSpeedX = 15360;
  static final int illusionLeftX = 10240;
  /**
   * 280 pixels, 40 from the right of the 320-pixel screen, mirroring illusionLeftX.
   */
  static final int illusionRightX = 71680;
  /**
   * 48 pixels a second.
   */
  static final int illusionFallSpeedY = -12288;
  /**
   * 160 pixels a second.
   */
  static final int illusionRiseSpeedY = -40960;
  /**
   * 96 pixels a second.
   */
  static final int illusionClimbSpeedY = -24576;
  static final int illusionRecoilX = 25600;
  /** Enemy distances and offsets in fixed point. */
  static final int tickerTurnMargin = 10240;
  static final int tickerRange = 20480;
  static final int tickerDropLimit = 5120;
  static final int tickerRiseLimit = 15360;
  static final int raiderRange = 25600;
  static final int burstShotOffsetX = 5120;
  static final int burstShotOffsetY = -5120;
  static final int burstRainSpread = 20480;
  /**
   * 200 pixels above.
   */
  static final int burstRainOffsetY = -51200;
  static final int patrolMargin = 5120;
  static final int phaseMargin = 10240;
  static final int turretWarpX = 20480;
  static final int turretWarpY = 15360;
  /** Enemy speeds per second; upward ones are negative. */
  static final int tickerSpeed = 7680;
  static final int raiderSpeed = 12800;
  static final int burstSpeed = 15360;
  static final int burstShotSpeedX = 40960;
  static final int burstShotSpeedY = 0;
  static final int burstHitSpeedY = -30720;
  static final int burstRainSpeedY = 40960;
  static final int fighterTurnSpeed = 20480;
  static final int bomberTurnSpeed = 15360;
  static final int droneSpeedEasy = 10240;
  /**
   * 70 pixels a second, against 40 on easy.
   */
  static final int droneSpeedHard = 17920;
  static final int debrisMinSpeed = 10240;
  static final int debrisMaxSpeed = 30720;
  static final int debrisSpeedX = 20480;
  static final int debrisSpeedY = -51200;
  static final int healScatter = 15360;
  static final int jumpSpeed = 102400;
  static final int patrolSpeed = 12800;
  static final int turretDropSpeedY = -40960;
  static final int turretRiseSpeedY = -20480;
  /** The reactor's speed grows by reactorAccel a frame, so it reaches 120 pixels a second in a second. */
  static final int reactorAccel = 1536;
  /**
   * Twice the rise, so a full-speed reactor stops in 10 frames.
   */
  static final int reactorDecel = 3072;
  static final int reactorMaxSpeed = 30720;
}
