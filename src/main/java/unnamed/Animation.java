/*
 * Loads an animation from a ".spr" sprite and a ".anim" table that share one base path, then maps
 * an animation, tick and direction to a sprite frame for drawing. Parsing reads the header, sizes
 * one flat short table in a first pass over the bytes, then fills it in a second pass. The table
 * starts with one block offset per animation; each 12-slot block holds mode, tick divisor, action
 * step, frames per direction and eight direction offsets, followed by its frame lists.
 */
package unnamed;

import com.ea.sdk.Graphics;

public class Animation
{

	/**
	 * Adds a leading slash and strips ".anim", so "hero.anim" becomes "/hero", to which ".spr" and
	 * ".anim" are then appended.
	 */
	private static String normalizePath(String path) {
		if (!path.startsWith("/")) {
			path = new StringBuffer().append("/").append(path).toString();
		}

		if (path.endsWith(".anim")) {
			path = path.substring(0, path.length() - ".anim".length());
		}
		return path;
	}

	/**
	 * Returns null when the sprite or table failed to load, dropping both references so no
	 * half-loaded object is returned.
	 */
	private static Animation releaseIfInvalid(String path, Animation anim) {
		if (anim.isReleased()) {
			anim.sprite = null;
			anim.frames = null;
			anim = null;
		}
		return anim;
	}

	public static Animation load(String path) {
		String basePath;

		basePath = normalizePath(path);
		Animation anim = new Animation();

		anim.sprite = Sprite.load(new StringBuffer().append(basePath).append(".spr").toString());
		anim.parse(new StringBuffer().append(basePath).append(".anim").toString());
		return releaseIfInvalid(basePath, anim);
	}

	public static Animation loadLayers(String path, int palette) {
		// Sets a single palette bit, so palette 2 gives mask 4.
		return loadMasked(path, 1 << palette);

	}

	/**
	 * A mask of -1 has every bit set, so every palette is selected.
	 */
	public static Animation loadAll(String path) {
		return loadMasked(path, -1);
	}

	/**
	 * Loads an animation whose sprite is loaded with the given palette mask.
	 */
	public static Animation loadMasked(String path, int paletteMask) {
		String basePath;

		basePath = normalizePath(path);
		Animation anim = new Animation();

		anim.sprite = Sprite.loadPaletteMask(new StringBuffer().append(basePath).append(".spr").toString(), paletteMask);
		anim.parse(new StringBuffer().append(basePath).append(".anim").toString());
		return releaseIfInvalid(basePath, anim);
	}

	private Animation() {

	}

	private Sprite sprite;
	private short[] frames;
	private int numAnimations;

	public void draw(Graphics g, int x, int y, int animation,
			int frame) {
		draw(g, x, y, animation, frame, 6, 0, 20, 0);
	}

	public void draw(Graphics g, int x, int y, int animation,
			int frame, int direction) {
		draw(g, x, y, animation, frame, direction, 0, 20, 0);
	}

	public void draw(Graphics g, int x, int y, int animation,
			int frame, int direction, int row) {
		draw(g, x, y, animation, frame, direction, row, 20, 0);
	}

	public void draw(Graphics g, int x, int y, int animation,
			int frame, int direction, int row, int anchor, int palette) {
		// resolveFrame gives -1 for an out-of-range animation or one with no direction data, and
		// then nothing is drawn.
		int frameNumber = resolveFrame(animation, frame, direction);
		if (frameNumber != -1)
			sprite.drawFrame(g, x, y, frameNumber, row, anchor, palette);
	}

	public int getDurationTicks(int animation) {
		// Frames per direction times ticks per frame, e.g. 5 frames at 3 ticks gives 15; the
		// animation index is not range-checked here.
		int frameOffset = frames[animation];
		return frames[(frameOffset + 3)] * frames[(frameOffset + 1)];
	}

	public int getActionTick(int animation) {
		int frameOffset = frames[animation];
		return frames[(frameOffset + 2)] * frames[(frameOffset + 1)];
	}

	public int resolveFrame(int animation, int frame,
			int direction) {
		if (animation >= 0 && animation < this.numAnimations) {
			int frameOffset = frames[animation];

			int directionOffset = -1;
			int i = 0;

			// search outward from the requested direction for one that has frame data
			do {
				// The sum is taken before masking, so directions wrap: direction 7 with i 1 checks
				// 7+1 = 0, and 0-1 = 7; i from 0 to 4 covers all eight directions before giving
				// up.
				directionOffset = frames[(frameOffset + (direction + i & 0x7) + 4)];
				if (directionOffset >= 0) {
					break;
				}
				directionOffset = frames[(frameOffset
						+ (direction - i & 0x7) + 4)];
				if (directionOffset >= 0) {
					break;
				}

				if (i >= 4) {
					return -1;
				}
				i++;
			} while (directionOffset < 0);

			// Turns a tick count into a frame index, e.g. tick 7 at 3 ticks per frame gives frame
			// 2.
			frame /= frames[(frameOffset + 1)];

			switch (frames[(frameOffset + 0)]) {
			// Mode 0 holds the last frame: with 4 frames, frame 9 becomes 3.
			case 0:
				frame = MathUtil.min(frame, (frames[(frameOffset + 3)]) - 1);
				return frames[(directionOffset + frame)];

			// Mode 1 loops: with 4 frames, frame 9 becomes 1.
			case 1:
				frame %= frames[(frameOffset + 3)];
				return frames[(directionOffset + frame)];
			}

			return 0;
		}

		return -1;
	}

	/**
	 * A missing resource returns -1 and leaves the table null, so the loader discards the
	 * animation.
	 */
	private int parse(String path) {
		byte[] data = ResourceIndex.getBytes(path);
		if (data == null) {
			return -1;
		}
		int offset = 0;

		offset = readHeader(data, offset);
		if (offset < 0) {
			return offset;
		}

		allocateTable(data, offset);
		fillTable(frames, data, offset);

		data = null;
		return 0;
	}

	/**
	 * Skips one byte and two more, then a further byte when the fourth byte is 2 or more,
	 * returning the offset of the animation count.
	 */
	int readHeader(byte[] data, int offset) {
		int version = data[(offset++)] & 0xFF;
		offset += 2;
		if ((data[(offset++)] & 0xFF) >= 2) {
			int flags = data[(offset++)] & 0xFF;
		}
		return offset;
	}

	void allocateTable(byte[] data, int offset) {
		this.numAnimations = ResourceIndex.readShort(data, offset, true);
		offset += 2;
		offset += 2;

		offset += 2 * this.numAnimations;

		offset += 2;
		int totalLength = this.numAnimations;
		for (int i = 0; i < this.numAnimations; i++) {
			// The first record byte is a bit mask of directions that have frame lists; each list
			// is one direction byte plus frameLength frame bytes.
			int directionsRequiringData = MathUtil.bitCount(data[offset] & 0xFF);
			offset += 6;
			short frameLength = ResourceIndex.readShort(data, offset, true);
			offset += 2;

			// E.g. one animation with two directions of 5 frames needs 1 + 12 + 10 = 23 shorts.
			totalLength += 12 + directionsRequiringData * frameLength;
			offset += (1 + frameLength) * directionsRequiringData;
		}

		this.frames = new short[totalLength];
	}

	void fillTable(short[] toData, byte[] fromData, int fromOffset) {
		int offset = fromOffset;

		int animationCount = this.numAnimations;
		offset += 2;

		offset += 2;

		offset += 2 * animationCount;

		offset += 2;

		// Blocks start right after the offset table; nextAnimOffset moves past each block's 12
		// slots and its frame lists, so the next block follows them.
		short nextAnimOffset = (short) animationCount;
		for (int animation = 0; animation < animationCount; animation++) {
			short animOffset = nextAnimOffset;
			nextAnimOffset = (short) (nextAnimOffset + 12);
			toData[animation] = animOffset;

			int directionsRequiringData = MathUtil.bitCount(fromData[offset] & 0xFF);
			offset += 2;
			int animationMode = fromData[(offset++)] & 0xFF;
			toData[(animOffset + 0)] = (short) animationMode;
			int frameDuration = fromData[offset] & 0xFF;
			offset += 2;
			toData[(animOffset + 2)] = (short) frameDuration;
			frameDuration = fromData[(offset++)] & 0xFF;
			toData[(animOffset + 1)] = (short) frameDuration;
			short framesPerDirection = ResourceIndex.readShort(fromData, offset, true);
			toData[(animOffset + 3)] = framesPerDirection;
			offset += 2;

			// -1 marks directions without data, which resolveFrame skips.
			for (int dir = 0; dir < 8; dir++) {
				toData[(animOffset + 4 + dir)] = -1;
			}

			for (int entry = 0; entry < directionsRequiringData; entry++) {
				// The direction byte indexes a slot directly, so it must be 0 to 7.
				int direction = fromData[offset];
				offset++;
				toData[(animOffset + 4 + direction)] = nextAnimOffset;
				for (int frame = 0; frame < framesPerDirection; frame++) {
					int tile = fromData[(offset++)] & 0xFF;
					toData[(nextAnimOffset++)] = (short) tile;
				}
			}
		}
	}

	boolean isReleased() {
		return this.sprite == null || this.frames == null;
	}

	/**
	 * The sprite reference is kept, but isReleased reports true once the table is null.
	 */
	public void release() {
		if (this.sprite != null) {
			this.sprite.release();
		}
		this.frames = null;
	}
}
