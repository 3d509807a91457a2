/** Index map; -1 marks entries without a frame. */
interface FrameIndexTable {
  /**
   * Fifty-eight entries; several indices share a frame, as 24 at positions 28 and 32 and 38 at 51
   * and 53.
   */
  static final short[] frameMap = new short[] {
     -1,   0,  -1,  -1,   1,  -1,   3,   4,   5,   6,  -1,  -1,   7,   9,  10,  11,
     -1,  -1,  12,  14,  16,  17,  18,  20,  22,  23,  -1,  -1,  24,  25,  26,  -1,
     24,  27,   0,  28,  29,  30,  31,  19,  32,  33,  34,  19,  -1,  -1,  27,  36,
     37,  35,  -1,  38,  39,  38,  -1,  -1,  -1,  -1,
  };
}
