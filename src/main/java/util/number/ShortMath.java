package util.number;

import com.google.common.base.Preconditions;

public final class ShortMath {
	
	  /**
     * Returns the short value whose high byte is {@code b1} and whose low
     * byte is {@code b0}.
     */
    public static short fromBytes(byte b1, byte b0) {
      // Masking b0 stops its sign extension from filling the high byte. Example: fromBytes(0x12,
      // 0x34) gives 0x1234.
      return (short) ((b1 << 8) | (0xFF & b0));
    }

	  /**
     * Returns the {@code short} value that is equal to {@code value}, if
     * possible.
     *
     * @param value
     *            any value in the range of the {@code short} type
     * @return the {@code short} value that equals {@code value}
     * @throws IllegalArgumentException
     *             if {@code value} is greater than {@link Short#MAX_VALUE} or
     *             less than {@link Short#MIN_VALUE}
     */
    public static short toShortExact(long value) {
      // Narrowing keeps only the low 16 bits. Example: 40000 becomes -25536, so the comparison
      // fails and the exception is thrown.
      short result = (short) value;
      Preconditions.checkArgument(result == value, "Out of range: %s", value);
      return result;
    }

}
