/** Angle and timing constants shared across files. */
interface GameConstants {
  static final int fullCircle = GameCanvas.ANGLE_360;
  static final int centerX = GameCanvas.ANGLE_180;
  static final int frameRate = buildFrameRate();
  /**
   * 0x14 is 20, so the delay is 1000 / 20 = 50.
   */
  static final int frameDelay = (1000 / frameRate);
  static int buildFrameRate() { return 0x14; }
}
