/** The player ship's body sizes and motion. */
interface Tuning {
  /**
   * Sizes and offsets are 8.8 fixed point (256 is one pixel): the body is 16 pixels wide and 36
   * tall, 18 crouched, 28 in the air and 36 below the hands while hanging.
   */
  static final int HALF_WIDTH = 2048;
  /**
   * 36 pixels is 9216; standing and hanging reach are the same height.
   */
  static final int STAND_HEIGHT = 9216;
  static final int CROUCH_HEIGHT = 4608;
  static final int AIR_HEIGHT = 7168;
  static final int CLIMB_REACH = 9216;
  /**
   * Two pixels.
   */
  static final int WALL_NUDGE = 512;
  /**
   * Five pixels; the right offset is its mirror.
   */
  static final int PORTAL_OFFSET_LEFT = 1280;
  static final int PORTAL_OFFSET_RIGHT = -1280;
  static final int PORTAL_FLIP_OFFSET = 0;
  static final int PARTICLE_OFFSET_Y = 1024;
  /**
   * Speeds are fixed-point units per second; y grows downward, so upward speeds are negative.
   * Walking is 100 pixels a second, so it crosses the 320-pixel screen in 3.2 seconds.
   */
  static final int WALK_SPEED = 25600;
  /**
   * 60 pixels a second while flipped, against 100 upright.
   */
  static final int FLIPPED_WALK_SPEED = 15360;
  static final int AIR_SPEED = 25600;
  /**
   * 160 pixels a second.
   */
  static final int DASH_SPEED = 40960;
  static final int FLOAT_SPEED = 15360;
  static final int PUSH_SPEED = 30720;
  static final int STUN_PUSH_SPEED = 25600;
  static final int BLAST_SPEED = 51200;
  static final int WALL_JUMP_SPEED = 30720;
  static final int PARTICLE_SPEED = 10240;
  static final int DEBRIS_SPEED_X = 20480;
  /**
   * Upward speeds. With a gravity of 960 pixels a second squared, -240 pixels a second rises
   * 240 * 240 / 1920 = 30 pixels, which clears a 20-pixel tile.
   */
  static final int JUMP_SPEED = -61440;
  /**
   * Rises 160 * 160 / 1920 = 13.3 pixels.
   */
  static final int HOP_SPEED = -40960;
  static final int KNOCKBACK_JUMP = -40960;
  static final int KNOCKBACK_JUMP_HIGH = -61440;
  static final int BLAST_JUMP = -61440;
  /**
   * 360 pixels a second, which rises 360 * 360 / 1920 = 67.5 pixels, the same as the fall cap.
   */
  static final int BOUNCE_SPEED = -92160;
  static final int ACID_BOUNCE_SPEED = -51200;
  static final int DROP_SPEED = -20480;
  static final int EXIT_JUMP_SPEED = -51200;
  static final int PORTAL_JUMP_SPEED = -61440;
  static final int DEBRIS_SPEED_Y = -51200;
  /** Caps on sinking: 360 pixels a second falling, 80 swimming. */
  static final int MAX_FALL_SPEED = 92160;
  static final int MAX_SWIM_SPEED = 20480;
  /** Accelerations in fixed-point units per second squared. */
  static final int DRIFT_ACCEL = 61440;
  static final int DRIFT_DRAG = 122880;
  /**
   * 960 pixels a second squared, the gravity named above.
   */
  static final int DEBRIS_GRAVITY = 245760;
  /** A heal drop gives 20 hp; an energy marker refills 500 energy, 2 a frame. */
  static final int HEAL_HP = 20;
  /**
   * At 2 a frame this takes 250 frames.
   */
  static final int ENERGY_REFILL = 500;
}
