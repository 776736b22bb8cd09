/*
 * Holds static int arrays of attribute resource ids, one array per styleable group, with no state
 * or behavior beyond these constants. Within each nonempty array the ids appear in ascending
 * numeric order.
 */
package app.styles;

/** Attribute resource id arrays used to read styled attributes. */
public abstract class StyleableAttrs {
  /**
   * An empty group declares no attributes; A, E, I, J, N, Q, R, U, W, X and Y are empty, while the
   * others list one to seven ids.
   */
  public static final int[] STYLEABLE_A = {};

  public static final int[] STYLEABLE_B = { 16842931 };

  public static final int[] STYLEABLE_C = { 16843071 };

  /**
   * Six ids in ascending numeric order, the same ordering every other nonempty array keeps.
   */
  public static final int[] STYLEABLE_D = { 2130968652, 2130968659, 2130968804, 2130969135, 2130969645, 2130969790 };

  public static final int[] STYLEABLE_E = {};

  public static final int[] STYLEABLE_F = { 16843033, 2130969610, 2130969773, 2130969774 };

  public static final int[] STYLEABLE_G = { 16843074, 2130969767, 2130969768, 2130969769 };

  /**
   * H is the longest group, with seven ids.
   */
  public static final int[] STYLEABLE_H = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };

  public static final int[] STYLEABLE_I = {};

  public static final int[] STYLEABLE_J = {};

  public static final int[] STYLEABLE_K = { 2130968625 };

  public static final int[] STYLEABLE_L = { 16843016, 2130968753, 2130968754, 2130968755 };

  public static final int[] STYLEABLE_M = { 16843015, 2130968721, 2130968731, 2130968732 };

  public static final int[] STYLEABLE_N = {};

  public static final int[] STYLEABLE_O = { 16843436, 16843437 };

  /**
   * P and UPPER_B both contain 16842960, and S and V both contain 16843126, so one id can belong
   * to more than one group.
   */
  public static final int[] STYLEABLE_P = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };

  public static final int[] STYLEABLE_Q = {};

  public static final int[] STYLEABLE_R = {};

  public static final int[] STYLEABLE_S = { 16843126, 16843465, 2130969461 };

  public static final int[] STYLEABLE_T = { 2130969463, 2130969470 };

  public static final int[] STYLEABLE_U = {};

  public static final int[] STYLEABLE_V = { 16842930, 16843126, 16843131, 16843362, 2130969496 };

  public static final int[] STYLEABLE_W = {};

  public static final int[] STYLEABLE_X = {};

  public static final int[] STYLEABLE_Y = {};

  public static final int[] STYLEABLE_Z = { 16842752, 16842970, 2130969465, 2130969468, 2130969747 };

  public static final int[] STYLEABLE_UPPER_A = { 16842964, 2130968661, 2130968662 };

  public static final int[] STYLEABLE_UPPER_B = { 16842960, 16842994, 16842995 };
}
