/** Flat table of value pairs. */
interface PairTable {
  /**
   * Thirty pairs read at indices 2k and 2k+1; first values are not in order (21 comes before 20)
   * and some numbers are absent, so they can't serve as array indices.
   */
  static final int[] pairs = new int[] {
       1,   50,
       2, 10001,
       4,   50,
       5,   49,
       6,   50,
       7,   50,
       8,   50,
       9,   50,
      10, 10000,
      11, 10000,
      12,   50,
      13,   50,
      14,   50,
      15, 10001,
      16,   50,
      17,   50,
      18, 10000,
      19,   50,
      21,   50,
      20,   50,
      22,   50,
      23,   50,
      58,   50,
      59,   50,
      60,   50,
      61,   50,
      29,   49,
      30,   49,
      53,   49,
      54,   49,
  };
}
