/*
 * Provides fixed-point trigonometry, integer square root, a seeded pseudo-random generator and
 * small integer helpers, with angles measured in 512 units per turn. init must run first: it fills
 * the sine, arctangent and square-root tables that sin, cos, atan2Approx and sqrt read, and it
 * seeds the random state. Sine values are scaled so that 65536 stands for 1. mulSin and mulNegCos
 * build on sin and cos, and randint and randinterval draw from the shared seed that random
 * advances.
 */
package unnamed;

public class MathUtil {
	// angles use 512 units per full circle
	private static int[] sinTable;
	/**
	 * Holds eight 64-entry rows, indexed by sign and swap bits, followed by 8 entries for the x ==
	 * y diagonal. Stored values are half-angles that atan2Approx doubles.
	 */
	private static byte[] atanTable;
	private static long seed; // for random
	/**
	 * Caches the square roots of 0 to 1225, so sqrt answers small inputs by lookup.
	 */
	private static byte[] sqrtTable;

	public static void init() {
		sinTable = loadSinTable("/sintab.bin");
		atanTable = loadAtanTable("/atan.bin"); // load after sin tab
		// Each entry is computed with direct set, so filling the table never reads the table
		// itself. The largest root, 35, fits in a byte.
		sqrtTable = new byte[1226];
		for (int i = 0; i < sqrtTable.length; i++)
			sqrtTable[i] = (byte) sqrtNewton(i, true);
		seedRandom();
	}

	public static void release() {
		sinTable = null;
		atanTable = null;
		sqrtTable = null;
	}

	/**
	 * Generate a sin table and return it if possible
	 */
	public static int[] loadSinTable(String name) {
		byte[] bytes = null;
		if ((bytes = ResourceIndex.getBytes(name)) == null)
			return null;
		// The file holds a quarter wave of 128 big-endian 16-bit entries. Entries 0 to 127 read
		// forward; at 128 the peak 65536 is inserted and the direction reverses, so 129 to 255
		// mirror 127 down to 1. The second pass repeats this with negated values for 256 to 511.
		int ptr = 0;
		int dir = 2;
		int ofs = 0;
		int vals[] = new int[512];
		for (int i = 0; i < 2; i++) {
			dir = 2;
			ofs = 0;
			for (int j = 0; j < 256; ++j) {
				int v = 0;
				if (j == 128) {
					v = 65536;
					dir = -dir;
				} else {
					for (int k = 0; k < 2; ++k)
						v |= (bytes[ofs + k] & 0xff) << ((2 - k - 1) * 8);
				}
				if (i == 1)
					v = -v;
				ofs += dir;
				vals[ptr++] = v;
			}
		}
		bytes = null;
		return vals;
	}

	public static byte[] loadAtanTable(String name) {
		byte[] bytes = null;
		byte[] out = null;
		if ((bytes = ResourceIndex.getBytes(name)) == null)
			return out;
		out = new byte[520];
		// Bytes 24 to 31 become the eight diagonal entries, and bytes 0 to 15 give each row's
		// start value and step.
		System.arraycopy(bytes, 24, out, 512, 8);
		for (int i = 0, ptr = 0; i < 16; i += 2, ptr += 64)
			fillAtanRow(out, bytes, bytes[i], ptr, bytes[i + 1]);
		bytes = null;
		return out;
	}

	/**
	 * Writes 64 values. A set bit in the mask raises the next value by step; every row reads the
	 * same mask, starting at src[16].
	 */
	private static void fillAtanRow(byte[] atan, byte[] src, int start, int ptr,
			int step) {
		int cursor = 16; // set data pointer
		int val = start; // current value
		int i = 7; // bit counter
		// read 64 values
		for (int j = 0; j < 64; ++j) {
			// write current value
			atan[j + ptr] = (byte) val;

			// add step if necessary
			if ((src[cursor] & (1 << i)) != 0)
				val += step;

			// check if it's necessary to move to next byte
			if (--i < 0) {
				i = 7; // reset bit
				++cursor; // move to next byte
			}
		}
	}

	/**
	 * Flags 256, 128 and 64 mark negative x, negative y and a swap, and their sum selects a
	 * 64-entry row. After the swap x <= y, so (x << 6) / y is 0 to 63. Example: x = 3, y = 5 gives
	 * row 0, column 192 / 5 = 38.
	 */
	public static int atan2Approx(int x, int y) {
		int index = 0;
		int neg = 0;
		try {
			if (x < 0) {
				neg |= (1 << 8); // flip x
				x = -x;
			}
			if (y < 0) {
				neg |= (1 << 7); // flip y
				y = -y;
			}
			if (x == y) {
				// x = y => 45 degree angle
				index = atanTable[512 + (neg >> 6)] & (512 - 1);
			} else {
				if (y < x) {
					// swap x and y
					neg |= (1 << 6);
					int i = x;
					x = y;
					y = i;
				}
				if (y == 0)
					index = atanTable[neg] & (512 - 1);
				else
					index = atanTable[((x << 6) / y) + neg] & (512 - 1);
			}
		} catch (Exception e) {
			// a failed lookup yields angle 0
		}
		// Masking the byte with 511 turns negative entries into 256 to 511; doubling turns the
		// stored half-angle into a full angle.
		return (index << 1) & (512 - 1);
	}

	public static int sin(int angle) {
		return sinTable[angle & (512 - 1)];
	}

	public static int cos(int angle) {
		// Adding 128, a quarter turn, turns the sine lookup into cosine.
		return sinTable[(angle + 128) & (512 - 1)];
	}

	/**
	 * Eight directions are spaced 64 units apart, with direction 0 at 128.
	 */
	public static int directionToAngle(int direction) {
		int ang = direction << 6;
		ang += 128;
		ang &= (512 - 1);
		return ang;
	}

	/**
	 * Inverts directionToAngle, rounding to the nearest direction. Example: 160 becomes 160 + 32 -
	 * 128 = 64, and 64 / 64 = 1.
	 */
	public static int angleToDirection(int angle) {
		angle += 32;
		angle -= 128;
		angle &= (512 - 1);
		angle = (angle) / 64;
		angle &= (8 - 1);
		return angle;
	}

	/**
	 * Gives the signed shortest turn from a to b, between -256 and 256. Example: a = 500, b = 10
	 * gives -490, then +512 = 22.
	 */
	public static int angleDifference(int a, int b) {
		a &= (512 - 1);
		b &= (512 - 1);
		int ret = b - a;
		if (ret >= 0) {
			if (ret > 256)
				ret -= 512;
		} else {
			if (ret < -256)
				ret += 512;
		}
		return ret;
	}

	public static void seedRandom() {
		seed = -739132197L;
		// Advances the generator by the low 16 bits of the clock, 0 to 65535 steps.
		for (int i = (int) System.currentTimeMillis() & 65535; i > 0; i--)
			random();
	}

	public static int random() {
		// Linear congruential step on a 64-bit seed; the result is the bits from 16 upward,
		// truncated to an int.
		seed = (seed * 0x41c64e6dL) + 0x3039;
		return (int) (seed >> 16);
	}

	public static int randint(int max) {
		if (max == 0)
			return 0;
		return abs(random()) % max;
	}

	public static int randinterval(int min, int max) {
		if (min == max)
			return min;
		// Results run from min up to max - 1.
		return min + randint(max - min);
	}

	public static int sqrt(int x) {
		return sqrtNewton(x, false);
	}

	/**
	 * Non-positive input returns 1. The loop stops once the estimate stops falling and returns the
	 * last estimate that fell. For example, 10 gives 5, then 3, then 3, and returns 3; 8 gives 4,
	 * 3, 2, then 3, and returns 2.
	 */
	private static int sqrtNewton(int x, boolean direct) {
		if (x <= 0)
			return 1;
		if (x < 1226 && !direct)
			return sqrtTable[x];
		int i = x;
		int r;
		do {
			r = i;
			i = (r + (x / r)) >> 1;
		} while (i < r && i > 0);
		return r;
	}

	public static int abs(int x) {
		if (x >= 0)
			return x;
		return -x;
	}

	public static int max(int a, int b) {
		if (a >= b)
			return a;
		return b;
	}

	public static int min(int a, int b) {
		if (a <= b)
			return a;
		return b;
	}

	public static int clamp(int value, int min, int max) {
		// min is applied last, so it wins when min > max.
		return max(min(value, max), min);
	}

	public static int smoothStep(int x, int x0, int x1, int y0, int y1) {
		int dy = y1 - y0;
		int alpha = min(max(((x - x0) << 8) / (x1 - x0), 0), 256);
		// alpha is an 8.8 fraction from 0 to 256, and s = 3a² - 2a³ on the same scale. Example:
		// alpha 128 gives 16384 * 512 >> 16 = 128.
		int s = (alpha * alpha * (768 - (alpha << 1))) >> 16;
		return y0 + ((s * dy) / 0x100);
	}

	public static int lerp(int x, int x0, int x1, int y0, int y1) {
		// Example: x = 5 between 0 and 10 gives alpha 128, so y0 = 0 and y1 = 100 give 50.
		int alpha = min(max(((x - x0) << 8) / (x1 - x0), 0), 256);
		return y0 + ((alpha * (y1 - y0)) / 0x100);
	}

	/**
	 * Cubic Bernstein blend with t running from 0 to node; the weights use (node - t) and t and
	 * are divided by node³.
	 */
	public static int cubicBezier(int p1, int p2, int p3, int p4, int t,
			int node) {
		int a = (node - t);
		int t2 = (t * t);
		return (a * a * a * p1 + 3 * a * a * t * p2 + 3 * a * t2 * p3 + t2 * t
				* p4)
				/ (node * node * node);
	}

	public static boolean pointInRect(int x, int y, int left, int top,
			int width, int height) {
		// Both edges are inclusive, so a rectangle spans width + 1 by height + 1 points.
		return (x >= left && x <= (left + width) && y >= top && y <= (top + height));
	}

	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		// Edges are inclusive, so rectangles that only touch count as overlapping.
		return (x1 <= (x2 + w2) && (x1 + w1) >= x2) && (y1 <= (y2 + h2))
				&& ((y1 + h1) >= y2);
	}

	public static int mulSin(int length, int angle) {
		int mult = length * sin(angle);
		// Negating before the shift makes negative products round toward zero instead of toward
		// minus infinity.
		if (mult < 0)
			return -((-mult) >> 16);
		return mult >> 16;
	}

	public static int mulNegCos(int length, int angle) {
		int mult = length * cos(angle);
		// Returns -length*cos/65536, rounded toward zero.
		if (mult < 0)
			return (-mult) >> 16;
		return -(mult >> 16);
	}

	public static int bitCount(int value) {
		int count = 0;
		int i = 0;
		while (i < 32 && value != 0) {
			if ((value & 1) != 0)
				count++;
			// The unsigned shift clears the sign bit, so negative values also finish within 32
			// steps.
			value >>>= 1;
			i++;
		}
		return count;
	}
}
