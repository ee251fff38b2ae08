package app.weather;

public class ByteCodec {

	/*
	 * Four byte floating point encoding. The first byte holds the sign (top
	 * bit) and a 7 bit exponent <exp>; the other three bytes hold a 24 bit
	 * significand. value = sign * 16 ** (<exp> - 64 - 6) * <significant>
	 */

	public static float decodeFloat(int hh, int h, int l, int ll) {
		// Gives 1 when the top bit is clear and -1 when it is set: 1 - (0x80 >> 6) = 1 - 2.
		int sign = 1 - ((hh & 0x80) >> 6);
		// Removes the excess-64 bias and then 6 more hex digits, so the 24-bit significand acts as
		// a fraction. For example hh = 0x41 and significand 0x100000 gives 16^-5 * 16^5 = 1.0.
		int exp = (hh & 0x7f) - 0x40 - 6;
		// Callers must pass values from 0 to 255; a sign-extended byte would corrupt the
		// significand.
		int significant = (h << 16) | (l << 8) | ((int) ll);
		if (significant == 0)
			return 0;
		double value = sign * Math.pow(16, exp) * significant;
		return (float) value;
	}

	public static int decodeShort(int h, int l) {
		int sign = 1 - ((h & 0x80) >> 6);
		// This is sign-magnitude, not two's complement. For example 0x80,0x05 gives -5, and
		// 0x80,0x00 gives 0.
		return (int) ((h & 0x7f) << 8 | l) * sign;
	}

	public static int decodeInt24(int h, int m, int l) {
		int sign = 1 - ((h & 0x80) >> 6);
		return (int) ((h & 0x7f) << 16 | m << 8 | l) * sign;
	}

	public static int packShort(int h, int l) {
		return (int) ((h << 8) | l);
	}

	public static int packInt24(int hh, int h, int l) {
		return (int) ((hh << 16) | (h << 8) | l);
	}

	public static long packInt32(int hh, int h, int l, int ll) {
		// The shift is done in int arithmetic before the widening to long, so hh >= 0x80 yields a
		// negative result instead of an unsigned 32-bit value.
		return (long) ((hh << 24) | (h << 16) | (l << 8) | ll);
	}
}
