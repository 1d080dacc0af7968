/*
 * Loads and draws sprites that come from one of three sources: a chunked .spr description with PNG
 * sheets, a font built from an .rff file, or a plain image. Every loader goes through loadImages;
 * for .spr files, parseHeader records where each chunk starts, buildIndex maps frames to their
 * pieces, and loadFrames fills images[row][column]. Rows are palette variants, made by overwriting
 * the PNG's PLTE chunk and recomputing its CRC before each decode. drawFrame and the size queries
 * read pieces straight from data using the recorded offsets and strides.
 */
package unnamed;

import com.ea.sdk.GfxUtil;

class Sprite {
	/**
	 * Indexed [palette row][sheet column]; a piece picks its column from the low bits of its
	 * packed width and height.
	 */
	private com.ea.sdk.Image[][] images = (com.ea.sdk.Image[][]) null;
	private byte[] data = null;
	/**
	 * Gives the index of each frame's first piece; a shared frame reuses another frame's index.
	 */
	private short[] frameIndices = null;
	/**
	 * Entry i is the data start of the chunk tagged chunkTags[i], or -1 if that chunk is absent.
	 */
	private int[] chunkOffsets = null;
	/**
	 * 2 means each record holds two 8-bit fields; 4 means two little-endian 16-bit fields.
	 */
	private byte[] strideTable = null;
	private short[] cachedWidths = null;
	private int columns = 0;
	private int frameCount = 0;
	private int rows = 0;
	private Object fontData = null;
	/**
	 * A tag ending in 'b' also has a variant ending in 's' with 16-bit fields, which parseHeader
	 * tries when the 'b' form is absent.
	 */
	private static final char[][] chunkTags = {
        {'H', 'D'}, {'F', 'R'}, {'F', 'M'}, {'F', 'b'}, {'S', 'b'},
        {'D', 'b'}, {'O', 'b'}, {'f', 'H'}, {'f', 'A'}, {'f', 'U'}
	};
    
	/**
	 * Shared by every instance and static call, so the loaders must not run at the same time.
	 */
	private static StringBuffer nameBuffer = new StringBuffer(32);

	public static void init() {
	}

	public Sprite() {
	}

	public void release() {
		int i, j;
		if (images != null) {
			for (i = 0; i < rows; i++) {
				for (j = 0; j < columns; j++) {
					if (images[i][j] != null) {
						images[i][j] = null;
					}
				}
				images[i] = null;
			}
		}
		images = (com.ea.sdk.Image[][]) null;
		data = null;
		frameIndices = null;
		chunkOffsets = null;
		strideTable = null;
		cachedWidths = null;
		fontData = null;
		fontData = null;
	}

	public static Sprite load(String name) {
		Sprite sprite = new Sprite();
		if (!sprite.loadImages(name, null, 0, 0, 0, 0, 0))
			sprite = null;
		return sprite;
	}

	public static Sprite loadFromBytes(String name, byte[] bytes, int offs, int step, int paletteSize, int pals) {
		Sprite sprite = new Sprite();

		if (!sprite.loadImages(name, bytes, offs, step, paletteSize, pals, -1))
			sprite = null;

		return sprite;
	}
	
    public static Sprite loadPalette(String name, int index) {
	Sprite sprite;
	nameBuffer.setLength(0);
	nameBuffer.append(name);
	if (name.endsWith(".spr") || name.endsWith(".png"))
	    nameBuffer.setLength(name.length() - 4);
	byte[] bytes = ResourceIndex.getBytes(new StringBuffer().append(nameBuffer).append("pal.bin").toString());
	if (bytes != null) {
	    sprite = new Sprite();
	    // The palette file keeps its record stride at offset 4, and records start at offset 8.
	    // Each record holds palSize three-byte colours; a stride of 52 gives (52 - 4) / 3 = 16
	    // colours.
	    short stride = ResourceIndex.readShort(bytes, 4, true);
	    int palSize = (stride - 4) / 3;
	    int numPals = (bytes.length - 8) / stride;
	    // The offset points straight at the chosen record, so only row 0 is built; mask 1 selects
	    // it.
	    if (!sprite.loadImages(name, bytes, 8 + index * stride, stride, palSize, 1, 1))
		sprite = null;
	} else
	    sprite = load(name);
	return sprite;
    }
    
    public static Sprite loadPaletteMask(String name, int mask) {
	Sprite sprite;
	nameBuffer.setLength(0);
	nameBuffer.append(name);
	if (name.endsWith(".spr") || name.endsWith(".png"))
	    nameBuffer.setLength(name.length() - 4);
	byte[] bytes = ResourceIndex.getBytes(new StringBuffer().append(nameBuffer).append("pal.bin").toString());
	// Without a palette file, the sprite is loaded from the base name plus ".spr".
	sprite = new Sprite();
	if (bytes != null) {
	    short stride = ResourceIndex.readShort(bytes, 4, true);
	    int palSize = (stride - 4) / 3;
	    int numPals = (bytes.length - 8) / stride;
	    // Bit j of mask loads palette j into row j, so rows beyond bit 31 can never load.
	    if (!sprite.loadImages(name, bytes, 8, stride, palSize, numPals, mask))
		sprite = null;
	} else
	    sprite = load(new StringBuffer().append(nameBuffer).append(".spr").toString());
	return sprite;
    }

	/**
	 * Builds a one-cell sprite with no data, so draw and the size queries use the image directly,
	 * and getGraphics draws into it.
	 */
	public static Sprite createSolid(int w, int h) {	
		Sprite sprite = new Sprite();
		sprite.rows = 1;
		sprite.frameCount = 1;
		sprite.columns = 1;
		sprite.images = new com.ea.sdk.Image[1][1];
		sprite.images[0][0] = GfxUtil.createImage(w, h);
		return sprite;
	}

	public com.ea.sdk.Graphics getGraphics() {
		return images[0][0].getGraphics();
	}

	/**
	 * Returns the span from the leftmost piece's x to the rightmost piece's right edge, or -1 for
	 * a bad frame. Example: pieces at x = -4 with width 10 and at x = 2 with width 12 give 14 -
	 * (-4) = 18.
	 */
	public int frameWidth(int frame) {
        int res = -1;
        int offset;
        int positionOffset;
        int spriteCount;
        int xMin = 0;
        int xMax = 0;
        int pieceX = 0;
        if((frame < 0) || (frame >= frameCount) || (columns <= 0))
			return res;

        if((data != null) && (fontData == null))
        {
			if(cachedWidths != null)
		        res = cachedWidths[frame];
			else
			{
				offset = chunkOffsets[1];
				spriteCount = data[offset + frame * 1 + 0] & 0x1f;
				offset = chunkOffsets[5] + ((int)frameIndices[frame] * strideTable[5]);
				positionOffset = chunkOffsets[6] + ((int)frameIndices[frame] * strideTable[6]);
				for(int i = 0; i < spriteCount; i++)
				{
					int pieceWidth;
					if(strideTable[5] == 4)
					{
						// The stored width is doubled, and its low bit carries the column choice.
						// In position records the high byte is signed, so x is a signed 16-bit
						// value.
						pieceWidth = (data[offset + 0] & 0xff) | (data[offset + 1] & 0xff) << 8;
						pieceWidth >>= 1;
						if(chunkOffsets[6] > 0)
							pieceX = ((data[positionOffset + 0] & 0xff) | data[positionOffset + 1] << 8);
					} else
					{
						pieceWidth = ((data[offset + 0]) & 0xff) >> 1;
						if(chunkOffsets[6] > 0)
							pieceX = data[positionOffset + 0];
					}
					if(i == 0 || pieceX < xMin)
						xMin = pieceX;
					if(i == 0 || pieceX + pieceWidth > xMax)
						xMax = pieceX + pieceWidth;
					offset += strideTable[5];
					positionOffset += strideTable[6];
				}

				res = xMax - xMin;
			}
        } else
		{
			res = images[0][0].getWidth();
		}
		return res;
	}

	/**
	 * Mirrors frameWidth for vertical extents, but always computes the value and never caches it.
	 */
	public int frameHeight(int frame) {
        int res = -1;
        int offset;
        int positionOffset;
        int spriteCount;
        int yMin = 0;
        int yMax = 0;
        int pieceY = 0;
        if((frame < 0) || (frame >= frameCount) || (columns <= 0))
			return res;

        if((data != null) && (fontData == null))
        {
			offset = chunkOffsets[1];
			spriteCount = data[offset + frame * 1 + 0] & 0x1f;
			offset = chunkOffsets[5] + ((int)frameIndices[frame] * strideTable[5]);
			positionOffset = chunkOffsets[6] + ((int)frameIndices[frame] * strideTable[6]);
			for(int i = 0; i < spriteCount; i++)
			{
				int pieceHeight;
				if(strideTable[5] == 4)
				{
					pieceHeight = (data[offset + 2] & 0xff) | (data[offset + 3] & 0xff) << 8;
					pieceHeight >>= 1;
					if(chunkOffsets[6] > 0)
						pieceY = ((data[positionOffset + 2] & 0xff) | data[positionOffset + 3] << 8);
				} else
				{
					pieceHeight = ((data[offset + 1]) & 0xff) >> 1;
					if(chunkOffsets[6] > 0)
						pieceY = data[positionOffset + 1];
				}
				if(i == 0 || pieceY < yMin)
					yMin = pieceY;
				if(i == 0 || pieceY + pieceHeight > yMax)
					yMax = pieceY + pieceHeight;
				offset += strideTable[5];
				positionOffset += strideTable[6];
			}

			res = yMax - yMin;
        } else
		{
			res = images[0][0].getHeight();
		}
		return res;
	}

	public int getWidth() {
		if (data != null && fontData == null)
			return frameWidth(0);
		return images[0][0].getWidth();
	}

	public int getHeight() {
		if (data != null && fontData == null)
			return frameHeight(0);
		return images[0][0].getHeight();
	}

	/**
	 * Without frame data the image is drawn whole; otherwise frame 0 of row 0 is drawn.
	 */
	public void draw(com.ea.sdk.Graphics gfx, int x, int y, int anchor) {
		if (data == null || fontData != null) {
			gfx.drawImage(images[0][0], x, y, anchor);
		} else
			drawFrame(gfx, x, y, 0, 0, anchor, 0);
	}

	   /**
	    * A frame's pieces are read from chunks 4, 5 and 6 starting at frameIndices[frame], with
	    * the piece count in the low 5 bits of the frame's byte in chunk 1.
	    */
	   public void drawFrame(com.ea.sdk.Graphics gfx, int x, int y, int frame, int row,
		int anchor, int palette) {
	int numSprites;
	int px = 0;
	int py = 0;
	if (data == null || fontData != null) {
	    if (images != null && images[0] != null)
		gfx.drawImage(images[0][0], x, y, 20);
	    return;
	}
	if (frame < 0 || frame >= frameCount || row < 0 || row >= rows)
	    return;
	// Anchor bit 1 centres horizontally and bit 8 right-aligns; bits 2 and 0x20 do the same
	// vertically.
	if ((anchor & 1) != 0)
	    x -= frameWidth(frame) >> 1;
	else if ((anchor & 8) != 0)
	    x -= frameWidth(frame);
	if ((anchor & 2) != 0)
	    y -= frameHeight(frame) >> 1;
	else if ((anchor & 0x20) != 0)
	    y -= frameHeight(frame);
	// from here on anchor holds the region transform
	anchor = 0;
	int offset = chunkOffsets[1];
	int flags = data[offset + frame * 1 + 0];
	numSprites = flags & 0x1f;
	boolean useMirror = ((flags >> 7) & 1) == 1;
	boolean useFlip = ((flags >> 6) & 1) == 1;
	// Frame bit 7 selects mirroring, which is passed to drawRegion as transform 2.
	if (useMirror)
	    anchor |= 2;
	// Chunk 3 holds a per-frame pivot (px, py) that is subtracted from every piece position.
	if (chunkOffsets[3] > 0) {
	    offset = chunkOffsets[3] + (frame * strideTable[3]);
	    if (strideTable[3] == 4) {
		px = ((data[offset + 0]) & 0xff | ((data[offset + 1]) & 0xff) << 8);
		py = ((data[offset + 2]) & 0xff | ((data[offset + 3]) & 0xff) << 8);
	    } else {
		px = (data[offset + 0]) & 0xff;
		py = (data[offset + 1]) & 0xff;
	    }
	}
	short frameIndex = frameIndices[frame];
	int sourceOffset = chunkOffsets[4] + (frameIndex * strideTable[4]);
	int sizeOffset = chunkOffsets[5] + (frameIndex * strideTable[5]);
	int positionOffset = chunkOffsets[6] + (frameIndex * strideTable[6]);
	if (strideTable[4] == 4) {
	    for (int i = 0; i < numSprites; i++) {
		int srcX = (data[sourceOffset + 0]) & 0xff
			| ((data[sourceOffset + 1]) & 0xff) << 8;
		int srcY = (data[sourceOffset + 2]) & 0xff
			| ((data[sourceOffset + 3]) & 0xff) << 8;
		int packedWidth = (data[sizeOffset + 0]) & 0xff
			| ((data[sizeOffset + 1]) & 0xff) << 8;
		int packedHeight = (data[sizeOffset + 2]) & 0xff
			| ((data[sizeOffset + 3]) & 0xff) << 8;
		int x0;
		int y0;
		if (chunkOffsets[6] > 0) {
		    x0 = (data[positionOffset + 0]) & 0xff
			    | data[positionOffset + 1] << 8;
		    y0 = (data[positionOffset + 2]) & 0xff
			    | data[positionOffset + 3] << 8;
		} else
		    x0 = y0 = 0;
		// Example: packed width 21 and packed height 16 give column 2, width 10 and height 8.
		int column = (packedWidth & 1) << 1 | packedHeight & 1;
		int width = packedWidth >> 1;
		int height = packedHeight >> 1;
		int xpos;
		int ypos;
		// When mirrored, the piece's x offset is reflected, so its right edge lands at x - x0 +
		// px.
		if (useMirror) {
		    xpos = x - width - x0 + px;
		    ypos = y + y0;
		} else {
		    xpos = x + x0 - px;
		    ypos = y + y0 - py;
		}
		gfx.drawRegion(images[row][column], srcX, srcY, width, height,
			anchor, xpos, ypos, 20);
		sourceOffset += strideTable[4];
		sizeOffset += strideTable[5];
		positionOffset += strideTable[6];
	    }

	} else {
	    for (int i = 0; i < numSprites; i++) {
		int srcX = (data[sourceOffset + 0]) & 0xff;
		int srcY = (data[sourceOffset + 1]) & 0xff;
		int packedWidth = (data[sizeOffset + 0]) & 0xff;
		int packedHeight = (data[sizeOffset + 1]) & 0xff;
		int x0;
		int y0;
		if (chunkOffsets[6] > 0) {
		    x0 = data[positionOffset + 0];
		    y0 = data[positionOffset + 1];
		} else {
		    x0 = 0;
		    y0 = 0;
		}
		int column = (packedWidth & 1) << 1 | packedHeight & 1;
		int width = packedWidth >> 1;
		int height = packedHeight >> 1;
		int xpos;
		int ypos;
		if (useMirror) {
		    xpos = x - width - x0 + px;
		    ypos = y + y0;
		} else {
		    xpos = x + x0 - px;
		    ypos = y + y0 - py;
		}
		gfx.drawRegion(images[row][column], srcX, srcY, width, height,
			anchor, xpos, ypos, 20);
		sourceOffset += strideTable[4];
		sizeOffset += strideTable[5];
		positionOffset += strideTable[6];
	    }

	}
    }

	public void drawRaw(com.ea.sdk.Graphics gfx, int srcX, int srcY, int width, int height, int destX, int destY, int anchor) {
		gfx.drawRegion(images[0][0], srcX, srcY, width, height, 0, destX, destY, anchor);
	}

	/**
	 * For fonts, frame selects a palette row. The glyph is built from whichever font and glyph
	 * image GfxUtil was last given.
	 */
	public Object getFrameGlyph(int frame) {
        Object glyph = null;
		if (frame < 0 || frame >= rows || fontData == null)
			glyph =  null;
		else
		{
			GfxUtil.setFont(fontData);
			GfxUtil.setGlyphImage(images[frame][0]);
			glyph = GfxUtil.createGlyph();
		}
		return glyph;
	}

	/**
	 * getFrameGlyph's result is ignored; it is called for the setFont and setGlyphImage calls it
	 * makes before drawGlyph.
	 */
	public void drawClipped(com.ea.sdk.RenderElement renderElement, int offsetX, int offsetY, com.ea.sdk.Graphics gfx, int w, int h, int frame, int opacity) {
		GfxUtil.setGraphics(gfx);
		getFrameGlyph(frame);
		GfxUtil.drawGlyph(renderElement, offsetX, offsetY, w, h, opacity);
	}

	public void drawClippedBatch(com.ea.sdk.RenderElement renderElement, short[] colorBuffer, int offsetX, int offsetY, com.ea.sdk.Graphics gfx, int w, int h, int frame, int opacity) {
		GfxUtil.setGraphics(gfx);
		getFrameGlyph(frame);
		GfxUtil.drawGlyphWithColors(renderElement, colorBuffer, offsetX, offsetY, w, h, opacity);
	}

	/**
	 * Each chunk is a 2-byte tag, a 2-byte little-endian length and the data. Scanning starts past
	 * a 4-byte file header and returns the offset just after the chunk header.
	 */
	private static int findChunk(byte[] data, char c0, char c1) {
		int offset = 4;
		while (offset < data.length) {
			if (data[offset] == (byte) c0 && data[offset + 1] == (byte) c1)
				return offset + 4;
			int len = (data[offset + 2] & 0xff) | (data[offset + 3] & 0xff) << 8;
			offset += len + 4;
		}
		return -1;
	}

	private static int readShort(Sprite sprite, int offset) {
		return ResourceIndex.readShort(sprite.data, offset, true);
	}

	
	/**
	 * Returns false when a .spr header can't be read or any sheet fails to load. A mask of -1
	 * requests every palette row; when bytes is null the mask is not consulted.
	 */
	private boolean loadImages(String name, byte[] bytes, int off, int stride, int palSize, int pals, int mask) {
	boolean transparent = false;
	if (name.endsWith("font.png")) {
	    nameBuffer.setLength(0);
	    nameBuffer.append(name);
	    nameBuffer.setLength(name.length() - 4);
	    nameBuffer.append(".rff");
	    data = ResourceIndex.getBytes(nameBuffer.toString());
	    fontData = GfxUtil.createFont(null, data);
	    columns = 1;
	    frameCount = 1;
	    transparent = true;
	} else if (name.endsWith(".spr")) {
	    if (parseHeader(name, this)) {
		buildIndex(this);
		transparent = true;
	    }
	} else {
	    columns = 1;
	    frameCount = 1;
	    transparent = true;
	}
	rows = 1;
	// With external palettes there is one row per palette record; otherwise there is a single row.
	if (bytes != null)
	    rows = pals;
	if (transparent)
	    transparent = loadFrames(name, bytes, off, stride, palSize, mask);
	return transparent;
    }
    
    private static int findPaletteChunk(byte[] data, int len) {
	// Skips the 8-byte PNG signature. Each chunk is a 4-byte big-endian length, a 4-byte type,
	// data and a 4-byte CRC, hence length + 12.
	int offset = 8;
	while (offset < len) {
	    if (data[offset + 4] == 'P' && data[offset + 5] == 'L'
		    && data[offset + 6] == 'T' && data[offset + 7] == 'E')
		return offset + 8;
	    int length = ((data[offset + 0] & 0xff) << 24)
		    | ((data[offset + 1] & 0xff) << 16)
		    | ((data[offset + 2] & 0xff) << 8)
		    | ((data[offset + 3] & 0xff) << 0);
	    offset += length + 8 + 4;
	}
	return -1;
    }
    
    /**
     * Takes the offset of a chunk's data, steps back to its type and reads the big-endian length
     * in front of it. The CRC is computed bitwise without a lookup table and written big-endian
     * after the data.
     */
    private static void writeChunkCrc(byte[] data, int offset) {
	offset -= 4;
	int len = ((data[offset - 4] & 0xff) << 24)
		| ((data[offset - 3] & 0xff) << 16)
		| ((data[offset - 2] & 0xff) << 8)
		| ((data[offset - 1] & 0xff) << 0);
	len += 4;
	// CRC-32 over chunk type and chunk data
	int crc = -1;
	for (int n = 0; n < len; n++) {
	    int t = (crc ^ (data[offset + n] & 0xff)) & 0xff;
	    for (int bit = 0; bit < 8; bit++) {
		if ((t & 1) != 0)
		    t = 0xedb88320 ^ (t >>> 1);
		else
		    t >>>= 1;
	    }
	    crc = t ^ (crc >>> 8);
	}
	int v = ~crc;
	data[offset + len + 0] = (byte) ((v >> (8 * 3)) & 0xff);
	data[offset + len + 1] = (byte) ((v >> (8 * 2)) & 0xff);
	data[offset + len + 2] = (byte) ((v >> (8 * 1)) & 0xff);
	data[offset + len + 3] = (byte) ((v >> (8 * 0)) & 0xff);
    }
    
	/**
	 * With several columns, the sheet names become base_0.png, base_1.png and so on; idx points at
	 * the digit that each pass rewrites.
	 */
	private boolean loadFrames(String name, byte[] bytes, int off, int stride, int palSize, int mask) {
		boolean error = false;
		nameBuffer.setLength(0);
		nameBuffer.append(name);
		nameBuffer.setLength(name.length() - 4); // remove extension
		int idx = 0;
		
		if (columns > 1) {
			nameBuffer.append("_0"); // number
			idx = nameBuffer.length() - 1;
		}
		nameBuffer.append(".png");

		images = new com.ea.sdk.Image[rows][columns];
		try {
			for (int i = 0; i < columns; i++) {
				if (columns > 1)
					nameBuffer.setCharAt(idx, (char) ('0' + i));
				// Without palette bytes, only row 0 is filled.
				if (bytes == null)
					images[0][i] = ResourceIndex.getImage(nameBuffer
							.toString());
				else {
					int len = ResourceIndex.getSize(nameBuffer.toString());
					byte[] png = ResourceIndex.getBytes(nameBuffer.toString());
					if (png != null) {
						int offset = findPaletteChunk(png, len);
						// Every row patches the same bytes in png, so each decode sees only that
						// row's palette.
						for (int j = 0, recordOffset = off; j < rows; j++, recordOffset += stride) {
							if ((mask & (1 << j)) == 0) {
								continue;
							}
							if (offset > 0) {
								for (int k = 0; k < (palSize * 3); k++) {
									png[offset + k] = bytes[recordOffset + k];
								}
								// update CRC
								writeChunkCrc(png, offset);
							}

							images[j][i] = GfxUtil.decodeImage(png, 0, len);
							images[j][i].getWidth();
						}
						png = null;
					}
				}
			}
		} catch (Exception e) {
			error = true;
		}
		return !error;
	}

	private static boolean parseHeader(String name, Sprite sprite) {
		boolean result = false;
		sprite.data = ResourceIndex.getBytes(name);
		if (sprite.data != null) {
			sprite.chunkOffsets = new int[10];
			sprite.strideTable = new byte[10];
			for (int i = 0; i < 10; i++) {
				int chunkOffset = findChunk(sprite.data, chunkTags[i][0],
						chunkTags[i][1]);
				// Offsets are cast to short, so -1 survives as -1.
				sprite.chunkOffsets[i] = (short) chunkOffset;
				sprite.strideTable[i] = 2;
				// The fallback sets stride 4 even when the 's' chunk is also absent.
				if ((chunkTags[i][1] == 'b')
						&& (sprite.chunkOffsets[i] == -1)) {
					chunkOffset = findChunk(sprite.data, chunkTags[i][0], 's');
					sprite.chunkOffsets[i] = (short) chunkOffset;
					sprite.strideTable[i] = 4;
				}
			}
			result = true;
			// The column count is the byte at offset 4 of the header chunk.
			if (sprite.chunkOffsets[0] > 0)
				sprite.columns = sprite.data[sprite.chunkOffsets[0] + 4] & 0xff;
		}
		return result;
	}

	/**
	 * The header chunk starts with the frame count, then the number of shared-frame pairs.
	 */
	private static void buildIndex(Sprite sprite) {
		int numFrames = readShort(sprite, sprite.chunkOffsets[0] + 0);
		int numShared = readShort(sprite, sprite.chunkOffsets[0] + 2);
		short count = (short) numFrames;
		sprite.frameCount = count;
		sprite.frameIndices = new short[count];
		int c = 0;
		int offset = sprite.chunkOffsets[1];
		int sharedOffset = sprite.chunkOffsets[2];
		// Shared pairs are matched only against the next pair, so they must be listed in ascending
		// frame order. Example: frames of 3, shared and 2 pieces give indices 0, unset and 3; the
		// second loop then copies 0 into frame 1.
		for (int i = 0; i < numFrames; i++) {
			if (numShared > 0 && readShort(sprite, sharedOffset + 0) == i) {
				sharedOffset += 4;
			} else {
				sprite.frameIndices[i] = (short) c;
				c += sprite.data[offset + 0] & 0x1f;
			}
			offset += 1;
		}
		for (c = 0, offset = sprite.chunkOffsets[2]; c < numShared; c++, offset += 4) {
			sprite.frameIndices[readShort(sprite, offset + 0)] = sprite.frameIndices[readShort(
					sprite, offset + 2)];
		}
		// cachedWidths is assigned only after the loop, so frameWidth computes each width instead
		// of reading the partly filled array.
		if (sprite.chunkOffsets[7] > 0) { // cache frame widths
			short cachedWidths[] = new short[count];
			for (int i = 0; i < count; i++)
				cachedWidths[i] = (short) sprite.frameWidth(i);
			sprite.cachedWidths = cachedWidths;
		}
	}
}
