/*
 * Returns uniform ints in [0, bound) from 31 random bits: powers of two take the high bits, and
 * other bounds reject draws from the uneven tail.
 */
package unnamed;

import java.util.Random;

/**
 * 统一的范围随机数；
 *
 */
public final class BoundedRandom extends Random {
	
	public final int nextBounded(int bound) {
		if (bound <= 0) {
			throw new IllegalArgumentException("n must be positive");
		}
		
		if ((bound & -bound) == bound) {
			return (int) ((bound * (long) next(31)) >> 31);
		}

		int bits, val;
		do {
			bits = next(31);
			val = bits % bound;
		} while (bits - val + (bound - 1) < 0);
		return val;
	}
}
