/** State tables with five values per row, gathered in allTables. */
public abstract class EntityTables {
  /**
   * Forty-two rows, not sorted by first value, so a row's position and its first value differ: the
   * row starting 5 is at position 27. Each non-negative last value equals the first value of a row
   * here, so rows chain. 115 leads to 116, then to 119, whose -1 ends the chain; 117, 118, 134
   * runs alongside it with the same second values 15, 16, 10. 129 and 8 both reach 130, one of
   * only two rows with a nonzero third value, and 130 returns to 0. 121 names itself, and 136
   * alone ends in -2.
   */
  static final short[][] tableA = new short[][] {
    new short[] {  0,   0,   0, 
              -1,   -1},
    new short[] {  1,   2,   0, 
              -1,   -1},
    new short[] {  2,   4,   0, 
              -1,    3},
    new short[] {  3,   5,   0, 
              -1,   -1},
    new short[] {101,   3,   0, 
               0,    0},
    new short[] {105,  53,   0, 
               0,   -1},
    new short[] {106,  40,   0, 
              -1,    3},
    new short[] {102,  51,   0, 
              -1,   -1},
    new short[] {104,  50,   0, 
              -1,  102},
    new short[] {103,  52,   0, 
              -1,    0},
    new short[] {107,  41,   0, 
              -1,  108},
    new short[] {108,  47,   0, 
              -1,    0},
    new short[] {110,  42,   0, 
              -1,  111},
    new short[] {111,  49,   0, 
              -1,    3},
    new short[] {113,  34,   0, 
              -1,  114},
    new short[] {114,  35,   0, 
              -1,    0},
    new short[] {115,  15,   0, 
              -1,  116},
    new short[] {116,  16,   0, 
              -1,  119},
    new short[] {117,  15,   0, 
              -1,  118},
    new short[] {118,  16,   0, 
              -1,  134},
    new short[] {119,  10,   0, 
              -1,   -1},
    new short[] {120,   9,   0, 
              -1,  119},
    new short[] {121,  21,   0, 
              -1,  121},
    new short[] {122,  24,   0, 
              -1,   -1},
    new short[] {123,  22,   0, 
              -1,  122},
    new short[] {124,  23,   0, 
              -1,  119},
    new short[] {131,   8,   0, 
              -1,    0},
    new short[] {  5,  25,   0, 
              -1,    0},
    new short[] {125,  27,   0, 
              -1,  119},
    new short[] {126,  26, 1000, 
              -1,    0},
    new short[] {127,  54,   0, 
              -1,    0},
    new short[] {128,  57,   0, 
              -1,    8},
    new short[] {129,  56,   0, 
              -1,  130},
    new short[] {  8,  58,   0, 
              -1,  130},
    new short[] {130,  59, 800, 
              -1,    0},
    new short[] {132,  28,   0, 
              -1,   -1},
    new short[] {133,  29,   0, 
              -1,   -1},
    new short[] {134,  10,   0, 
              -1,   -1},
    new short[] {135,   9,   0, 
              -1,  134},
    new short[] {136,  55,   0, 
              -1,   -2},
    new short[] {137,   0,   0, 
              -1,   -1},
    new short[] {138,  60,   0, 
              -1,   -1},
  };
  /**
   * Fourth values are 0, 100 or 200. 152 leads to 150, and 151, with third value 1000, leads to
   * 153; both targets stop at -1 and carry 200 in the fourth column.
   */
  static final short[][] tableB = new short[][] {
    new short[] {  0,   2,   0, 
               0,   -1},
    new short[] {  1,   2,   0, 
             100,   -1},
    new short[] { 12,   2,   0, 
             100,   -1},
    new short[] {150,   1,   0, 
             200,   -1},
    new short[] {152,   0,   0, 
               0,  150},
    new short[] {151,   3, 1000, 
               0,  153},
    new short[] {153,   2,   0, 
             200,   -1},
    new short[] {  5,   4,   0, 
               0,    1},
    new short[] { 20,   6,   0, 
               0,   -2},
  };
  /**
   * 170 leads to 171, with third value 2000, then to 1, which stops; 172 and 5 also lead to 1, the
   * one row with -1 in the fourth column.
   */
  static final short[][] tableC = new short[][] {
    new short[] {  0,   0,   0, 
               0,   -1},
    new short[] {  1,   1,   0, 
              -1,   -1},
    new short[] { 12,   0,   0, 
               0,   -1},
    new short[] {170,   3,   0, 
               0,  171},
    new short[] {171,   2, 2000, 
               0,    1},
    new short[] {172,   2,   0, 
               0,    1},
    new short[] {  5,   6,   0, 
               0,    1},
    new short[] { 20,   6,   0, 
               0,   -2},
  };
  /**
   * Every fourth value is -1. 187, 185 and 12 name themselves as next; 186 joins 185 and 188 joins
   * 12.
   */
  static final short[][] tableD = new short[][] {
    new short[] { 12,   0,   0, 
              -1,   12},
    new short[] {187,   1,   0, 
              -1,  187},
    new short[] {  1,   4,   0, 
              -1,   -1},
    new short[] { 20,   6, 2000, 
              -1,   -2},
    new short[] {186,   3,   0, 
              -1,  185},
    new short[] {185,   2,   0, 
              -1,  185},
    new short[] {188,   5,   0, 
              -1,   12},
  };
  /**
   * 5 and 4 lead to 4, which names itself; 191 leads to 12, which stops. Unlike every other table
   * with a row starting 20, its row starting 20 ends in -1, not -2.
   */
  static final short[][] tableE = new short[][] {
    new short[] { 12,   9,   0, 
              -1,   -1},
    new short[] {  5,  13,   0, 
              -1,    4},
    new short[] {  4,   3,   0, 
              -1,    4},
    new short[] {191,   2,   0, 
              -1,   12},
    new short[] { 20,  10,   0, 
              -1,   -1},
  };
  /**
   * Four rows, none linked onward; second values 0, 1, 1, 2.
   */
  static final short[][] tableF = new short[][] {
    new short[] {156,   0,   0, 
               0,   -1},
    new short[] {157,   1,   0, 
               0,   -1},
    new short[] {158,   1,   0, 
               0,   -1},
    new short[] {159,   2,   0, 
               0,   -1},
  };
  static final short[][] tableG = new short[][] {
    new short[] { 20,   5,   0, 
               0,   -2},
  };
  /**
   * 1 leads to 12, which stops; row 20 ends in -2.
   */
  static final short[][] tableH = new short[][] {
    new short[] { 12,   7,   0, 
               0,   -1},
    new short[] {  1,   8,   0, 
               0,   12},
    new short[] {  4,   8,   0, 
               0,   -1},
    new short[] { 20,  14,   0, 
               0,   -2},
  };
  /**
   * 1 leads to 12, with third value 2000, which leads to 0, which stops.
   */
  static final short[][] tableI = new short[][] {
    new short[] {  0,  11,   0, 
               0,   -1},
    new short[] {  1,  12,   0, 
               0,   12},
    new short[] { 12,  11, 2000, 
               0,    0},
  };
  static final short[][] tableJ = new short[][] {
    new short[] {  1,   0,   0, 
               0,   -1},
    new short[] {  5,   7,   0, 
               0,    0},
  };
  /**
   * 5 leads to 0, which stops.
   */
  static final short[][] tableK = new short[][] {
    new short[] {  0,   0,   0, 
               0,   -1},
    new short[] {  5,   1,   0, 
               0,    0},
  };
  /**
   * Only the row starting 5 has a nonzero third value, 200.
   */
  static final short[][] tableL = new short[][] {
    new short[] {  1,   0,   0, 
               0,   -1},
    new short[] {  5,   0, 200, 
               0,    0},
    new short[] {  2,   2,   0, 
               0,    0},
  };
  /**
   * 215 leads to 214, which stops; 223 to 226 all end in -2, with second values 2, 1, 0, 5.
   */
  static final short[][] tableM = new short[][] {
    new short[] {214,   4,   0, 
               0,   -1},
    new short[] {215,   3,   0, 
               0,  214},
    new short[] {223,   2,   0, 
               0,   -2},
    new short[] {224,   1,   0, 
               0,   -2},
    new short[] {225,   0,   0, 
               0,   -2},
    new short[] {226,   5,   0, 
               0,   -2},
  };
  /**
   * Seven consecutive first values, 229 to 235, none linked onward; second values 0, 0, 1, 1, 2,
   * 2, 2.
   */
  static final short[][] tableN = new short[][] {
    new short[] {229,   0,   0, 
               0,   -1},
    new short[] {230,   0,   0, 
               0,   -1},
    new short[] {231,   1,   0, 
               0,   -1},
    new short[] {232,   1,   0, 
               0,   -1},
    new short[] {233,   2,   0, 
               0,   -1},
    new short[] {234,   2,   0, 
               0,   -1},
    new short[] {235,   2,   0, 
               0,   -1},
  };
  /**
   * 5 leads to 1, which stops; only row 5 has -1 in the fourth column.
   */
  static final short[][] tableO = new short[][] {
    new short[] {  1,   0,   0, 
               0,   -1},
    new short[] {  5,   1,   0, 
              -1,    1},
  };
  /**
   * 4 leads to 239, then 12, which stops; 238 also leads to 12, and row 20 pairs 2000 with -2.
   */
  static final short[][] tableP = new short[][] {
    new short[] {238,   3,   0, 
              -1,   12},
    new short[] {239,   2,   0, 
              -1,   12},
    new short[] {  4,   1,   0, 
              -1,  239},
    new short[] { 20,   0, 2000, 
              -1,   -2},
    new short[] { 12,   0,   0, 
              -1,   -1},
  };
  /**
   * 239 leads to 238, which stops; 240 to 242 share second value 0.
   */
  static final short[][] tableQ = new short[][] {
    new short[] {238,   2,   0, 
               0,   -1},
    new short[] {239,   1,   0, 
               0,  238},
    new short[] {240,   0,   0, 
               0,   -1},
    new short[] {241,   0,   0, 
               0,   -1},
    new short[] {242,   0,   0, 
               0,   -1},
  };
  /**
   * 245 leads to 246, and 4 and 247 lead to 3; each target stops.
   */
  static final short[][] tableR = new short[][] {
    new short[] {  4,   1,   0, 
              -1,    3},
    new short[] {  5,   5,   0, 
              -1,   -1},
    new short[] {  3,   2,   0, 
              -1,   -1},
    new short[] {247,   0,   0, 
              -1,    3},
    new short[] {245,   3,   0, 
              -1,  246},
    new short[] {246,   4,   0, 
              -1,   -1},
  };
  /**
   * Same first values as tableR's 245 and 246, but here 246 leads back to 245.
   */
  static final short[][] tableS = new short[][] {
    new short[] {245,   0,   0, 
               0,   -1},
    new short[] {246,   1,   0, 
               0,  245},
  };
  /**
   * 250 leads to 251; row 18 has third value 200.
   */
  static final short[][] tableT = new short[][] {
    new short[] {  1,   4,   0, 
              -1,   -1},
    new short[] { 18,   0, 200, 
              -1,    0},
    new short[] {250,   2,   0, 
              -1,  251},
    new short[] {251,   3,   0, 
              -1,    0},
  };
  /**
   * 4 leads to 8, then to 12, which names itself; 5 also leads to 12.
   */
  static final short[][] tableU = new short[][] {
    new short[] { 12,   0,   0, 
              -1,   12},
    new short[] {  5,   2,   0, 
              -1,   12},
    new short[] { 20,   4,   0, 
              -1,   -2},
    new short[] {  4,   3,   0, 
              -1,    8},
    new short[] {  8,   5,   0, 
              -1,   12},
  };
  static final short[][] tableV = new short[][] {
    new short[] {141,   0,   0, 
              -1,   -1},
    new short[] {146,   1,   0, 
              -1,  147},
  };
  /**
   * Two rows, neither linked onward.
   */
  static final short[][] tableW = new short[][] {
    new short[] {267,   0,   0, 
              -1,   -1},
    new short[] {268,   1,   0, 
              -1,   -1},
  };
  /**
   * Seven consecutive first values, 275 to 281; only 280 links onward, to 279, which stops.
   */
  static final short[][] tableX = new short[][] {
    new short[] {275,   1,   0, 
              -1,   -1},
    new short[] {276,   1,   0, 
              -1,   -1},
    new short[] {277,   0,   0, 
              -1,   -1},
    new short[] {278,   1,   0, 
              -1,   -1},
    new short[] {279,   0,   0, 
              -1,   -1},
    new short[] {280,   2,   0, 
              -1,  279},
    new short[] {281,   0,   0, 
              -1,   -1},
  };
  /**
   * Filled by buildTableY during static initialisation; it is declared before allTables, so it is
   * set by the time allTables reads it.
   */
  static final short[][] tableY = buildTableY();

  /**
   * Builds a new array on each call. Six of its seven rows form one chain: 178, 2, 175, 4, 176, 0,
   * then -1; 177 also leads to 0.
   */
  static short[][] buildTableY() {
    return new short[][] {
      new short[] {  0,   6,   0, 
              -1,   -1},
      new short[] {175,   2,   0, 
              -1,    4},
      new short[] {  4,   3,   0, 
              -1,  176},
      new short[] {176,   4,   0, 
              -1,    0},
      new short[] {178,   0,   0, 
              -1,    2},
      new short[] {  2,   1,   0, 
              -1,  175},
      new short[] {177,   5,   0, 
              -1,    0},
    };
  }

  /**
   * 5 and 4 both lead to 0, which stops; row 4 has third value 1500.
   */
  static final short[][] tableZ = new short[][] {
    new short[] {  0,   3,   0, 
              -1,   -1},
    new short[] {  5,   3,   0, 
              -1,    0},
    new short[] {  4,   4, 1500, 
              -1,    0},
  };
  /**
   * Row 20's third value, 10000, is the largest in any table.
   */
  static final short[][] tableAA = new short[][] {
    new short[] {  0,   0,   0, 
              -1,   -1},
    new short[] {  5,   1,   0, 
              -1,    0},
    new short[] { 20,   0, 10000, 
              -1,   -2},
  };
  /**
   * 4 and 182 both lead to 181, then 0, which stops.
   */
  static final short[][] tableBB = new short[][] {
    new short[] {  0,   0,   0, 
              -1,   -1},
    new short[] {  4,   3,   0, 
              -1,  181},
    new short[] {182,   3,   0, 
              -1,  181},
    new short[] {181,   5,   0, 
              -1,    0},
    new short[] { 20,   6,   0, 
              -1,   -2},
  };
  /**
   * 162 leads to 163, 164 and 0, which stops; 5 joins at 164. 166, with third value 2000, leads to
   * 167, whose -1 is the only negative third value in any table.
   */
  static final short[][] tableCC = new short[][] {
    new short[] {  0,   2,   0, 
              -1,   -1},
    new short[] {162,   5,   0, 
              -1,  163},
    new short[] {163,   6,   0, 
              -1,  164},
    new short[] {164,   1,   0, 
              -1,    0},
    new short[] {  5,   3,   0, 
              -1,  164},
    new short[] {165,   8,   0, 
              -1,   -1},
    new short[] {166,   8, 2000, 
              -1,  167},
    new short[] {167,   7,  -1, 
              -1,   -1},
    new short[] { 20,   4,   0, 
              -1,   -2},
  };
  /**
   * No rows: allTables[29].length is 0, and allTables[29][0] would throw
   * ArrayIndexOutOfBoundsException.
   */
  static final short[][] tableDD = new short[][] {
  };
  /**
   * 0 leads to 4 and 4 back to 0, so these two rows loop with no -1.
   */
  static final short[][] tableEE = new short[][] {
    new short[] {  0,   3, 1000, 
              -1,    4},
    new short[] {  4,   4,   0, 
              -1,    0},
  };
  /**
   * Thirty-one tables, where index i picks a table and the order is not by letter: tableE is at 6
   * after tableF and tableG, tableR at 15 before tableQ and tableN, and tableAA at 25 before
   * tableZ. A static field read through a null-typed expression is not dereferenced, so no
   * NullPointerException occurs. Declared after every table, it is initialised last and holds no
   * null entries.
   */
  static final short[][][] allTables = new short[][][] {
    ((EntityTables) null).tableA,
    ((EntityTables) null).tableB,
    ((EntityTables) null).tableC,
    ((EntityTables) null).tableD,
    ((EntityTables) null).tableF,
    ((EntityTables) null).tableG,
    ((EntityTables) null).tableE,
    ((EntityTables) null).tableH,
    ((EntityTables) null).tableI,
    ((EntityTables) null).tableJ,
    ((EntityTables) null).tableK,
    ((EntityTables) null).tableL,
    ((EntityTables) null).tableM,
    ((EntityTables) null).tableO,
    ((EntityTables) null).tableP,
    ((EntityTables) null).tableR,
    ((EntityTables) null).tableQ,
    ((EntityTables) null).tableN,
    ((EntityTables) null).tableS,
    ((EntityTables) null).tableT,
    ((EntityTables) null).tableU,
    ((EntityTables) null).tableV,
    ((EntityTables) null).tableW,
    ((EntityTables) null).tableX,
    ((EntityTables) null).tableY,
    ((EntityTables) null).tableAA,
    ((EntityTables) null).tableZ,
    ((EntityTables) null).tableBB,
    ((EntityTables) null).tableCC,
    ((EntityTables) null).tableDD,
    ((EntityTables) null).tableEE,
  };
}
