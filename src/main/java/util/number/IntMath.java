package util.number;

import com.google.common.base.Preconditions;

/**
 * Clamps an int to an inclusive range that is checked first.
 */
public final class IntMath {
	
	  /**
     * Returns {@code value} limited to the range from {@code lowerBound} to
     * {@code upperBound}, inclusive.
     *
     * @throws IllegalArgumentException
     *             if {@code lowerBound} is greater than {@code upperBound}
     */
    public static int clamp(int value, int lowerBound, int upperBound) {
      Preconditions.checkArgument(
          lowerBound <= upperBound,
          "min (%s) must be less than or equal to max (%s)",
          lowerBound,
          upperBound);
      // The lower bound is applied first, then the upper, which is valid because lowerBound <=
      // upperBound was checked. Example: clamp(15, 0, 10) gives 10.
      return Math.min(Math.max(value, lowerBound), upperBound);
    }

}
