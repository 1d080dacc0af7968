/*
 * Maps resource paths to numeric indexes by hashing the path and scanning a table of hash and
 * index pairs read from resource 0. It then reads the matching resource through com.ea.sdk.a as
 * bytes, shorts, ints or row matrices. load must run before any lookup, and unload drops the
 * table. The last helpers hand indexed records to l and pack big-endian ints and shorts in byte
 * arrays.
 */
package unnamed;

import com.ea.sdk.l;

class ResourceIndex {
	
	/**
	 * Flat pairs: table[2i] holds a path hash and table[2i+1] the resource index for it. count is
	 * the number of pairs.
	 */
	private static int[] table;
	private static int count;
	
	public static void load() {
		try {
			com.ea.sdk.a resources =new  com.ea.sdk.a(0);
			// The length from f() is shifted right by 2 to give an int count, then halved to give
			// pairs. For example, 80 gives 20 ints and 10 pairs.
			int size = resources.f() >> 2;
			count = size >> 1;
			table = new int[size];
			for(int i = 0; i < size; i++)
				table[i] = resources.c();
			resources = null;
		} catch(Exception e){
			return;
		}
	}
	
	public static void unload() {
		table = null;
	}
	
	/**
	 * Takes the low byte of each of two chars, the first in bits 0 to 7. For example, "ab" gives
	 * 0x6261.
	 */
	private static int charPair(String key, int offset) {
		return (key.charAt(offset+0) & 255) | (key.charAt(offset+1) & 255) << 8;
	}
	
	/**
	 * Only the low byte of each char is hashed. Full groups of four chars are mixed per round,
	 * then 1 to 3 leftover chars, then a final mix. For example, "/elf.mid" has 8 chars, so it
	 * takes two rounds and no leftover case. A lookup matches only if the table was built with
	 * this same function over the exact path, leading slash included.
	 */
	private static int hashKey(String key) {
		int len = key.length();
		int h = len;
		int i = 0;
		int k = 0;
		int remaining = len & 3;
		for (len >>>= 2; len > 0; len--) {
			k = h + charPair(key, i);
			h = k << 16 ^ (charPair(key, i + 2) << 11 ^ k);
			h += h >>> 11;
			i += 4;
		}
		switch(remaining) {
		case 1:
			k = h + (key.charAt(i) & 255);
			h = (k ^ k << 10);
			k = h;
			h = h + (h >>> 1);
			break;
		case 2:
			k = h + charPair(key, i);
			h = (k ^ k << 11);
			k = h;
			h = h + (h >>> 17);
			break;
		case 3:
			k = h + charPair(key, i);
			h = ((k ^ k << 16 ^ (key.charAt(i + 2) & 255) << 18));
			k = h;
			h = h + (h >>> 11);
			break;
		}
		h = (h ^ h << 3);
		k = h;
		h = h + (h >>> 5);
		k = h ^ h << 4;
		h = k;
		h = h + (h >>> 17);
		k = h ^ h << 25;
		h = k + (k >>> 6);
		return h;
	}
	
	/**
	 * A linear scan that returns the index of the first pair with an equal hash, or -1. Two paths
	 * with the same hash resolve to the same index.
	 */
	private static int findIndex(String key) {
		try {
			int hash = hashKey(key);
			int idx = -1;
			for (int i = 0; i < count; i++) {
				if (table[(i << 1) + 0] == hash) {
					idx = table[(i << 1) + 1];
					break;
				}
				idx = -1;
			}
			return idx;
		} catch(Exception e) {
			return -1;
		}
	}

	public static boolean exists(String file) {
		return findIndex(file) != -1;
	}


	public static int getSize(String file) {
		int idx = findIndex(file);
		if (idx == -1)
			return -1;
		try {
			return new com.ea.sdk.a(idx).f();
		} catch(Exception e){
			e.printStackTrace();
		}
		return -1;
	}

	public static com.ea.sdk.e getImage(String file) {
		com.ea.sdk.e img = null;
		int idx = findIndex(file);
		if (idx == -1)
			return img;
		try {
			img = com.ea.sdk.a.b(idx);
			return img;
		} catch(Exception e) {
			
		}
		return img;
	}
	
	public static byte[] getBytes(String file) {
		int idx = findIndex(file);
		if (idx == -1)
			return null;
		return com.ea.sdk.a.a(idx);
	}

	/**
	 * Reads by path directly and does not use the hash table.
	 */
	public static byte[] getRawBytes(String file) {
		return com.ea.sdk.a.a(file, null, 0);
	}
	
	/**
	 * little selects d() rather than c() for each 4-byte value. If an exception occurs, the partly
	 * filled array is still returned.
	 */
	public static int[] getIntArray(String file, boolean little) {
		int[] values = null;
		int idx = findIndex(file);
		if (idx == -1)
			return null;
		try {
			com.ea.sdk.a stream = new com.ea.sdk.a(idx);
			int size = stream.f() >> 2;
			values = new int[size];
			for (int i = 0; i < size; i++) {
				if (little)
					values[i] = stream.d();
				else
					values[i] = stream.c();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return values;
	}
	

	/**
	 * The row count is the length divided by width, and any leftover bytes are ignored: 10 bytes
	 * at width 4 give 2 rows. Width 0 throws inside the try and returns null.
	 */
	public static byte[][] getByteMatrix(String file, int width) {
		byte[][] matrix;
		matrix = null;
		int idx = findIndex(file);
		if(idx == -1)
			return null;
		try {
			com.ea.sdk.a resources = new  com.ea.sdk.a(idx);
			int size = resources.f() / width;
			matrix = new byte[size][width];
			for(int i = 0; i < size; i++) {
				for(int j = 0; j < width; j++)
					matrix[i][j] = (byte)resources.read();

			}

		}
		catch(Exception e){ 
			
		}
		return matrix;
	}

	public static short[][] getShortMatrix(String file, int width, boolean little) {
		short[][] matrix;
		matrix = null;
		int idx = findIndex(file);
		if(idx == -1)
			return null;
		try {
			com.ea.sdk.a resources = new  com.ea.sdk.a(idx);
			// The length is halved into shorts before dividing by width, so 10 bytes at width 2
			// give 2 rows.
			int size = (resources.f() >> 1) / width;
			matrix = new short[size][width];
			for(int i = 0; i < size; i++) {
				for(int j = 0; j < width; j++)
					if(little)
						matrix[i][j] = resources.b();
					else
						matrix[i][j] = resources.a();

			}

		}
		catch(Exception e){
			
		}
		return matrix;
	}

	public static int[][] getIntMatrix(String file, int width, boolean little) {
		int[][] matrix = null;
		int idx = findIndex(file);
		if (idx == -1)
			return null;
		try {
			com.ea.sdk.a resources = new  com.ea.sdk.a(idx);
			int size = (resources.f() >> 2) / width;
			matrix = new int[size][width];
			for (int i = 0; i < size; i++) {
				for (int j = 0; j < width; j++) {
					if (little)
						matrix[i][j] = resources.d();
					else
						matrix[i][j] = resources.c();
				}
			}

		} catch (Exception e) {
			
		}
		return matrix;
	}
	
	public static byte[] loadRaw(int index) {
		return l.e(index);
	}

	public static boolean isEmpty(int index) {
		return !l.g(index);
	}

	public static void discard(int index) {
		l.f(index);
	}
	
	public static boolean store(int index, byte[] bytes, int size) {
		if(bytes.length != size) {
		}
		l.a(index, bytes);
		return true;
	}
	
	/**
	 * Big-endian: data[offset] is the most significant byte. writeInt is the inverse, writing
	 * 0x01020304 as 1, 2, 3, 4.
	 */
	public static int readInt(byte[] data, int offset) {
		return (data[offset + 0] & 0xFF) << 24 |
				(data[offset + 1] & 0xFF) << 16 |
				(data[offset + 2] & 0xFF) << 8 |
				(data[offset + 3] & 0xFF) << 0;
	}
	
	public static void writeInt(byte[] data, int offset, int value) {
		data[offset + 0] = (byte)((value >> 24) & 0xFF);
		data[offset + 1] = (byte)((value >> 16) & 0xFF);
		data[offset + 2] = (byte)((value >> 8) & 0xFF);
		data[offset + 3] = (byte)((value >> 0) & 0xFF);
	}
	
	/**
	 * little swaps which byte is the high one. writeShort always writes the high byte first, so it
	 * pairs with little set to false.
	 */
	public static short readShort(byte[] data, int offset, boolean little) {
		if(little)
			return (short)((data[offset + 1] & 0xFF) << 8 | 
					(data[offset + 0] & 0xFF) << 0);
		else
			return (short)((data[offset + 0] & 0xFF) << 8 | 
					(data[offset + 1] & 0xFF) << 0);
	}
	
	public static void writeShort(byte[] data, int offset, short value) {
		data[offset + 0] = (byte)((value >> 8) & 0xFF);
		data[offset + 1] = (byte)((value >> 0) & 0xFF);
	}
}
