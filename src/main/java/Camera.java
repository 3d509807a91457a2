/** Fixed-point shift and the space-race map bounds. */
interface Camera {
  /** Positions are 8.8 fixed point: whole pixels are shifted left by 8. */
  static final int FIXED_SHIFT = 8;
  /** The race map in pixels: one screen wide, 2400 pixels of climb above the bottom screen. */
  static final int MAP_WIDTH = 320;
  /**
   * 2640 = 240 of the bottom screen + 2400 of climb.
   */
  static final int MAP_HEIGHT = 2640;
  /** The race world in pixels when a race restarts (resetLevel): the same as the race map. */
  static final int WIDE_WORLD_WIDTH = 320;
  static final int WIDE_WORLD_HEIGHT = 2640;
  /** The race's start height in fixed point, 2400 << 8; progress runs from it down to 0. */
  static final int MAX_PROGRESS = 614400;
  /** Race limits in fixed point: x runs from 0 to 320 << 8 with its middle at 160 << 8, and the
   * bottom is MAP_HEIGHT << 8. */
  static final int maxX = 81920;
  /**
   * 675840 = 2640 * 256; maxX 81920 = 320 * 256.
   */
  static final int maxY = 675840;
  static final int centerX = 40960;
}
