/** Angle and timing constants shared across files. */
interface GameConstants {
  static final int fullCircle = GameCanvas.ANGLE_360;
  static final int halfCircle = GameCanvas.ANGLE_180;
  static final int frameRate = buildFrameRate();
  /**
   * 0x14 is 20, so the delay is 1000 / 20 = 50.
   */
  static final int frameDelay = (1000 / frameRate);
  /**
   * Camera and sway rates in fixed-point units per second, turned into whole pixels a frame: at
   * 50 ms a frame, 20480 gives 4 pixels of camera acceleration and 51200 a limit of 10 << 1 = 20.
   */
  static final int CAMERA_ACCEL_X = 20480;
  static final int CAMERA_ACCEL_Y = 20480;
  static final int CAMERA_SPEED = 51200;
  static final int SWAY_SPEED = 5120;
  static final int BACKGROUND_SWAY_SPEED = 5120;
  /** The ship's height above its y, 36 << 8. */
  static final int SHIP_TOP_OFFSET = 9216;
  static int buildFrameRate() { return 0x14; }
}
