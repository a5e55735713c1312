/*
 * Loads a packed binary sprite bank from a byte array, decodes its palettes and indexed pixel
 * data, and draws images, composed blocks, frames and bitmap-font text onto a MIDP Graphics.
 * loadFromBytes reads the stream in a fixed order (images, sub-parts, blocks, part entries,
 * frames, then palettes and pixels), and each reader returns the offset where the next section
 * starts. Drawing goes from a frame's part entry to a block, then to the block's sub-parts and
 * finally to paintImage. paintImage draws a cached Image with a transform, builds one through
 * decodePixels, or plots pixels one by one. The same path with measureMode set only grows the
 * static bounds fields, which is how measure and the text layout get glyph widths. Text needs
 * setFontData after loading; drawText and the multi-line helpers share the static
 * textStart/textEnd range and the maxLineWidth/totalHeight results, and every call overwrites
 * them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	/**
	 * Allocated by initCrcTable only as the sign that the table was built; its null check keeps
	 * the loop from running twice, and the computed values go to crcValues.
	 */
	public static byte[] crcTable;
	/**
	 * 256 entries, one per byte value, filled by initCrcTable; the static initializer must
	 * allocate it first.
	 */
	public static int[] crcValues;
	public static byte[] defaultBytes;
	/**
	 * Maps character codes 33..255 to block indices for text; the constructor sets it from
	 * defaultBytes and setFontData replaces it.
	 */
	private byte[] charMap;
	/**
	 * Half the height of image 0, set by setFontData; added to lineSpacing it gives the pitch
	 * between text lines.
	 */
	public int glyphHeight;
	public int spaceWidth;
	public int letterSpacing;
	public int lineSpacing;
	/**
	 * Four ints (minX, minY, maxX, maxY) that every measure call in the text methods reuses, so
	 * its contents only hold the last measured glyph.
	 */
	private int[] bounds;
	/**
	 * Character range for the next text call: a textStart of -1 means 0 and a textEnd of -1 means
	 * the string length; drawLines and drawLinesRange set both per line and reset them to -1.
	 */
	public static int textStart;
	public static int textEnd;
	/**
	 * Palette in force when a drawText call began; text code 1 followed by 255 returns to it, and
	 * the call restores it at its end.
	 */
	public int savedPalette;

	/**
	 * Colors as 0xAARRGGBB, one array per palette; readPixelData allocates 16 slots when this is
	 * null, so a paletteCount above 16 needs a larger array set beforehand.
	 */
	public int[][] palettes;
	public int paletteCount;
	public int paletteSize;
	public int currentPalette;
	/**
	 * With compression mode 25840, indexMask picks the palette index from the low indexShift bits
	 * of each byte, and the remaining high bits give the run length.
	 */
	public int indexMask;
	public int indexShift;
	/**
	 * Encoded bytes of all images packed back to back; imageDataOffset holds where each image
	 * starts.
	 */
	public byte[] pixelData;
	/**
	 * Stored as short but read through getImageDataOffset with & 65535, so start offsets up to
	 * 65535 survive the cast.
	 */
	public short[] imageDataOffset;
	/**
	 * Indexed [palette][image]; paintImage looks up and stores images under currentPalette.
	 */
	public Image[][] imageCache;
	public boolean debugLog;

	/**
	 * Set by readPixelData when any entry of any palette is not fully opaque, and passed to
	 * Image.createRGBImage as its alpha switch.
	 */
	public boolean hasAlpha;

	public int imageCount;
	public short[] imageOffsetX;
	public short[] imageOffsetY;
	public short[] imageWidth;
	public short[] imageHeight;

	/**
	 * Per block: the number of sub-parts and the index of its first sub-part in the sub arrays.
	 */
	public byte[] partCount;
	public short[] partStart;
	/**
	 * Four raw bytes per block; getPartData reads the third byte of each.
	 */
	public byte[] partData;

	/**
	 * Per sub-part: image index, signed x and y offsets, a palette (extended format only) and flip
	 * flags.
	 */
	public byte[] subImage;
	public short[] subOffsetX;
	public short[] subOffsetY;
	public byte[] subPalette;
	public byte[] subFlags;

	/**
	 * Per frame: the number of part entries and the index of the first one.
	 */
	public byte[] frameCount;
	public short[] frameStart;
	/**
	 * Per part entry: block index, one extra byte, signed offsets and flags.
	 */
	public byte[] partImage;
	public byte[] partAux;
	public short[] partOffsetX;
	public short[] partOffsetY;
	public byte[] partFlags;

	/**
	 * Recently built images, oldest at index 0; when null, paintImage draws each image it builds
	 * without caching it.
	 */
	public Image[] imageLru;
	/**
	 * Selects the pixel decoder in decodePixels and paintImageRegion; a value matched by no branch
	 * leaves the pixels undecoded.
	 */
	public short compressionMode;

	/**
	 * When set, an image not already in imageCache is plotted pixel by pixel by paintImageRegion
	 * instead of being built as an Image.
	 */
	public static boolean cacheEnabled;
	/**
	 * When set, each sub-part record carries one extra palette byte, and drawSubPart switches
	 * currentPalette to it.
	 */
	public static boolean extendedFormat;

	/**
	 * Maps flags & 7 to the transform argument of Graphics.drawRegion.
	 */
	public static final int[] rotationMap;
	/**
	 * Grown by paintImage while measureMode is 1; measure resets them to the opposite extremes
	 * first.
	 */
	public static int boundsMinX;
	public static int boundsMinY;
	public static int boundsMaxX;
	public static int boundsMaxY;
	public static int measureMode;
	/**
	 * Shared decode buffer, created with 256 ints; decodeImage and getPixels return it, so each
	 * decode overwrites the previous result.
	 */
	public static int[] tempPixels;
	/**
	 * Outputs of measureText: the widest line in pixels, and below, the total height.
	 */
	public static int maxLineWidth;
	public static int totalHeight;
	/**
	 * Advance for characters drawn with FontHolder.font; the static initializer sets it to 13.
	 */
	public static int unknownGlyphWidth;

	// Each method only runs while its value matches the entry in GuardTable
	public static int guard14 = 36456;
	public static int guard15 = 60258;
	public static int guard16 = 63717;
	public static int guard17 = 56164;

	// Load a sprite from a byte array
	public final void load(byte[] data, int offset)
	{
		if (guard15 != GuardTable.guards[15])
		{
			return;
		}
		// Parsing starts at offset, so a sprite that lies inside a larger buffer is read in place.
		loadFromBytes(data, offset, 16777215, 1);
	}

	private int readImages(int offset, byte[] data)
	{
		if (guard15 != GuardTable.guards[15])
		{
			return 0;
		}
		// Every 16-bit value in the stream is little-endian, low byte first: bytes 3, 1 give 3 +
		// 256 = 259. Each image record then takes 8 bytes: x, y, width, height.
		this.imageCount = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
		if (this.imageCount > 0)
		{
			this.imageOffsetX = new short[this.imageCount];
			this.imageOffsetY = new short[this.imageCount];
			this.imageWidth = new short[this.imageCount];
			this.imageHeight = new short[this.imageCount];
			for (int i = 0; i < this.imageCount; i++)
			{
				// Offsets keep their sign, while widths and heights are masked later by
				// getImageWidth and getImageHeight, so bytes 255, 255 read as -1 for an offset but
				// as 65535 for a width.
				this.imageOffsetX[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				this.imageOffsetY[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				this.imageWidth[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				this.imageHeight[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
			}
		}
		return offset;
	}

	private int readSubParts(int offset, byte[] data)
	{
		if (guard14 != GuardTable.guards[14])
		{
			return 0;
		}
		short num_entries;
		// Each sub-part record is 6 bytes, or 7 when extendedFormat adds the palette byte after
		// the offsets; a count of zero leaves every sub array null.
		if ((num_entries = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8))) > 0)
		{
			this.subImage = new byte[num_entries];
			this.subOffsetX = new short[num_entries];
			this.subOffsetY = new short[num_entries];
			this.subFlags = new byte[num_entries];
			if (Sprite.extendedFormat)
			{
				this.subPalette = new byte[num_entries];
			}
			for (int i = 0; i < num_entries; i++)
			{
				this.subImage[i] = data[offset++];
				this.subOffsetX[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				this.subOffsetY[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				if (Sprite.extendedFormat)
				{
					this.subPalette[i] = data[offset++];
				}
				this.subFlags[i] = data[offset++];
			}
		}
		return offset;
	}

	private int readPartBlocks(int offset, byte[] data)
	{
		if (guard15 != GuardTable.guards[15])
		{
			return 0;
		}
		short num_entries;
		if ((num_entries = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8))) > 0)
		{
			this.partCount = new byte[num_entries];
			this.partStart = new short[num_entries];
			for (int i = 0; i < num_entries; i++)
			{
				// Each block record is 4 bytes: count, one skipped byte, then the 16-bit start
				// index into the sub-part arrays.
				this.partCount[i] = data[offset++];
				offset++;
				this.partStart[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
			}
			// Four bytes per block, so 10 blocks copy 40 bytes.
			int byte_count = num_entries << 2;
			this.partData = new byte[byte_count];
			for (int i = 0; i < byte_count; i++)
			{
				this.partData[i] = data[offset++];
			}
		}
		return offset;
	}

	private int readPartEntries(int offset, byte[] data)
	{
		if (guard17 != GuardTable.guards[17])
		{
			return 0;
		}
		short num_entries;
		// Each part entry record is 7 bytes: block, extra byte, 16-bit x, 16-bit y, flags.
		if ((num_entries = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8))) > 0)
		{
			this.partImage = new byte[num_entries];
			this.partAux = new byte[num_entries];
			this.partOffsetX = new short[num_entries];
			this.partOffsetY = new short[num_entries];
			this.partFlags = new byte[num_entries];
			for (int i = 0; i < num_entries; i++)
			{
				this.partImage[i] = data[offset++];
				this.partAux[i] = data[offset++];
				this.partOffsetX[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				this.partOffsetY[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				this.partFlags[i] = data[offset++];
			}
		}
		return offset;
	}

	private int readFrames(int offset, byte[] data)
	{
		if (guard15 != GuardTable.guards[15])
		{
			return 0;
		}
		short num_entries;
		// Each frame record is 4 bytes: count, one skipped byte, then the 16-bit start into the
		// part entry arrays.
		if ((num_entries = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8))) > 0)
		{
			this.frameCount = new byte[num_entries];
			this.frameStart = new short[num_entries];
			for (int i = 0; i < num_entries; i++)
			{
				this.frameCount[i] = data[offset++];
				offset++;
				this.frameStart[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
			}
		}
		return offset;
	}

	// Parse sprite data - chain: header -> images -> sub parts -> part blocks -> part entries -> frames -> palettes and pixel data
	private void loadFromBytes(byte[] data, int offset, int transparent, int ver_ptr)
	{
		if (guard17 != GuardTable.guards[17])
		{
			return;
		}
		Debug.collectGarbage();
		// The first two bytes must read 991; the four header bytes after them are skipped.
		Debug.assertTrue((data[offset++] & 255) + ((data[offset++] & 255) << 8) == 991, "ASprite.Load.Invalid BSprite version !");
		offset++;
		offset++;
		offset++;
		offset++;
		// Each reader returns the offset just past its own section, so this nesting fixes the
		// section order; reading them in another order would misread every later field.
		int byte_offset = readPartEntries(readPartBlocks(readSubParts(readImages(offset, data), data), data), data);
		byte_offset = readFrames(byte_offset, data);
		// A sprite without images has no palette or pixel section to read.
		if (this.imageCount <= 0)
		{
			Debug.collectGarbage();
		}
		else
		{
			try
			{
				// Data that ends right after the frames leaves pixelData null, and drawing then
				// returns early in decodeImage and paintImageRegion.
				if (byte_offset >= data.length)
				{
					return;
				}
				readPixelData(byte_offset, data);
				Debug.collectGarbage();
			}
			catch (Exception exception_)
			{
				Debug.assertTrue(false, new StringBuffer().append("Asprite.Load. error while loading sprite : ").append(exception_).toString());
				return;
			}
		}
	}

	public final int getFrameCount(int frame)
	{
		if (guard15 != GuardTable.guards[15])
		{
			return 0;
		}
		// Masked so counts from 128 to 255, stored as negative bytes, come back positive.
		return this.frameCount[frame] & 255;
	}

	public final int getImageWidth(int image_index)
	{
		if (guard16 != GuardTable.guards[16])
		{
			return 0;
		}
		// Masked to 0..65535 to undo the sign that the short cast gave large widths.
		return this.imageWidth[image_index] & 65535;
	}

	public final int getImageHeight(int image_index)
	{
		if (guard14 != GuardTable.guards[14])
		{
			return 0;
		}
		return this.imageHeight[image_index] & 65535;
	}

	private int getPartOffsetX(int part_index)
	{
		if (guard14 != GuardTable.guards[14])
		{
			return 0;
		}
		// Returned signed, unlike widths and heights, so offsets may point left of or above the
		// anchor.
		return this.partOffsetX[part_index];
	}

	private int getPartOffsetY(int part_index)
	{
		if (guard16 != GuardTable.guards[16])
		{
			return 0;
		}
		return this.partOffsetY[part_index];
	}

	private int getSubOffsetX(int sub_index)
	{
		if (guard17 != GuardTable.guards[17])
		{
			return 0;
		}
		return this.subOffsetX[sub_index];
	}

	private int getSubOffsetY(int sub_index)
	{
		if (guard17 != GuardTable.guards[17])
		{
			return 0;
		}
		return this.subOffsetY[sub_index];
	}

	public final int getPartData(int index)
	{
		if (guard16 != GuardTable.guards[16])
		{
			return 0;
		}
		// The third byte of the block's 4-byte record in partData.
		return this.partData[index * 4 + 2] & 255;
	}

	public final int getSubFlags(int block, int sub_part)
	{
		if (guard15 != GuardTable.guards[15])
		{
			return 0;
		}
		// partStart[block] is the block's first sub-part.
		return this.subFlags[this.partStart[block] + sub_part];
	}

	public final int getSubImageWidth(int block, int sub_part)
	{
		if (guard15 != GuardTable.guards[15])
		{
			return 0;
		}
		// Sub-part index partStart[block] + sub_part selects the image, and that image's width is
		// returned.
		return getImageWidth(this.subImage[this.partStart[block] + sub_part] & 255);
	}

	public final int getPartImage(int frame, int part)
	{
		if (guard16 != GuardTable.guards[16])
		{
			return 0;
		}
		// Entry frameStart[frame] + part gives the block that the part entry draws.
		return this.partImage[this.frameStart[frame] + part] & 255;
	}

	/**
	 * Fills bounds with minX, minY, maxX, maxY of the block by running the draw path in measure
	 * mode. If no part reaches paintImage, the fields keep their start values, with max below min.
	 */
	public final void measure(int[] bounds, int block, int x, int y, int flags)
	{
		if (guard14 != GuardTable.guards[14])
		{
			return;
		}
		boundsMinX = Integer.MAX_VALUE;
		boundsMinY = Integer.MAX_VALUE;
		boundsMaxX = Integer.MIN_VALUE;
		boundsMaxY = Integer.MIN_VALUE;
		measureMode = 1;
		// drawFrameAt works with a null Graphics here because paintImage returns in measure mode
		// before g is read.
		drawFrameAt(null, block, x, y, flags);
		measureMode = 0;
		bounds[0] = boundsMinX;
		bounds[1] = boundsMinY;
		bounds[2] = boundsMaxX;
		bounds[3] = boundsMaxY;
	}

	public final Object getPalette(int index)
	{
		if (guard14 != GuardTable.guards[14])
		{
			return null;
		}
		// Null for a negative or too large index, or before any palette has been read.
		if (index >= 0 && index < this.paletteCount && this.palettes != null && index < this.palettes.length)
		{
			return this.palettes[index];
		}
		return null;
	}

	private int getImageDataOffset(int image_index)
	{
		if (guard16 != GuardTable.guards[16])
		{
			return 0;
		}
		return this.imageDataOffset[image_index] & 65535;
	}

	/**
	 * Draws one part entry of a frame, with its offset applied.
	 */
	public final void drawFrame(Graphics g, int frame, int part, int x, int y, int flags)
	{
		if (guard15 != GuardTable.guards[15])
		{
			return;
		}
		drawPart(g, frame, part, x, y, flags, 0, 0);
	}

	private void drawPart(Graphics g, int frame, int part, int x, int y, int flags, int offset_x, int offset_y)
	{
		if (guard14 != GuardTable.guards[14])
		{
			return;
		}
		// The path is frame to part entry, whose block index then selects the run of sub-parts
		// that drawAllParts draws.
		int entry = this.frameStart[frame] + part;
		int block = this.partImage[entry] & 255;
		int part_x;
		int part_y;
		if ((flags & 4) != 0)
		{
			if ((flags & 1) != 0)
			{
				part_x = offset_x + getPartOffsetX(entry);
			}
			else
			{
				part_x = offset_x - getPartOffsetX(entry);
			}
			if ((flags & 2) != 0)
			{
				part_y = offset_y + getPartOffsetY(entry);
			}
			else
			{
				part_y = offset_y - getPartOffsetY(entry);
			}
		}
		else
		{
			// With bit 1 clear the offset is negated and x - part_x adds it back: offset 10 at x =
			// 100 draws the block at 110, and with bit 1 set at 90.
			if ((flags & 1) != 0)
			{
				part_x = offset_x + getPartOffsetX(entry);
			}
			else
			{
				part_x = offset_x - getPartOffsetX(entry);
			}
			if ((flags & 2) != 0)
			{
				part_y = offset_y + getPartOffsetY(entry);
			}
			else
			{
				part_y = offset_y - getPartOffsetY(entry);
			}
		}
		// Precedence makes this flags ^ (partFlags & 15), so only the part's low four flag bits are
		// toggled and the caller's higher bits pass through unchanged.
		drawAllParts(g, block, x - part_x, y - part_y, flags ^ this.partFlags[entry] & 15, part_x, part_y);
	}

	public final void drawFrameAt(Graphics g, int block, int x, int y, int flags)
	{
		if (guard15 != GuardTable.guards[15])
		{
			return;
		}
		// Draws one block directly, with no part entry offset.
		drawAllParts(g, block, x, y, flags, 0, 0);
	}

	private void drawAllParts(Graphics g, int block, int x, int y, int flags, int offset_x, int offset_y)
	{
		if (guard14 != GuardTable.guards[14])
		{
			return;
		}
		// Sub-parts are drawn in storage order, so later ones paint over earlier ones.
		int sub_part_count = this.partCount[block] & 255;
		for (int sub_part = 0; sub_part < sub_part_count; sub_part++)
		{
			drawSubPart(g, block, sub_part, x, y, flags);
		}
	}

	private void drawSubPart(Graphics g, int block, int sub_part, int x, int y, int flags)
	{
		if (guard17 != GuardTable.guards[17])
		{
			return;
		}
		// partStart[block] is the first of the block's sub-parts, and sub_part counts from there.
		int index = this.partStart[block] + sub_part;
		int sub_flags = this.subFlags[index] & 255;
		int image_index = this.subImage[index] & 255;
		if (Sprite.extendedFormat)
		{
			// The sub-part's palette stays in currentPalette after the call, so later images and
			// text use it until something changes it.
			this.currentPalette = this.subPalette[index] & 255;
		}
		int draw_y;
		int draw_x;
		// With bit 4 set, the sub-part's x offset and width move draw_y, and its y offset and
		// height move draw_x, so the axes swap to match the rotated transform that paintImage
		// applies.
		if ((flags & 4) != 0)
		{
			if ((flags & 1) != 0)
			{
				draw_y = y - (getSubOffsetX(index) + getImageWidth(image_index));
			}
			else
			{
				draw_y = y + getSubOffsetX(index);
			}
			if ((flags & 2) != 0)
			{
				draw_x = x - (getSubOffsetY(index) + getImageHeight(image_index));
			}
			else
			{
				draw_x = x + getSubOffsetY(index);
			}
		}
		else
		{
			if ((flags & 1) != 0)
			{
				// Mirroring places the sub-part on the other side of x: offset 3 and width 8 at x
				// = 50 cover 53..60 normally and 39..46 when flipped, both 8 pixels wide.
				draw_x = x - (getSubOffsetX(index) + getImageWidth(image_index));
			}
			else
			{
				draw_x = x + getSubOffsetX(index);
			}
			if ((flags & 2) != 0)
			{
				draw_y = y - (getSubOffsetY(index) + getImageHeight(image_index));
			}
			else
			{
				draw_y = y + getSubOffsetY(index);
			}
		}
		// Same precedence as in drawPart: only the low four bits of sub_flags toggle the incoming
		// flags.
		paintImage(g, image_index, draw_x, draw_y, flags ^ sub_flags & 15);
	}

	private int readPixelData(int offset, byte[] data)
	{
		if (guard14 != GuardTable.guards[14])
		{
			return 0;
		}
		// The palette format decides how each color entry is stored; a format matched by no branch
		// leaves the palette arrays all zero, which draws as transparent.
		short palette_format = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
		this.paletteCount = data[offset++] & 255;
		this.paletteSize = data[offset++] & 255;
		// A stored size of 0 stands for 256 entries, since one byte cannot hold 256.
		if (this.paletteSize == 0)
		{
			this.paletteSize = 256;
		}
		if (this.palettes == null)
		{
			this.palettes = new int[16][];
		}
		for (int i = 0; i < this.paletteCount; i++)
		{
			this.palettes[i] = new int[this.paletteSize];
			int j;
			if (palette_format == -30584)
			{
				for (j = 0; j < this.paletteSize; j++)
				{
					// Four bytes per entry in blue, green, red, alpha order, packed into
					// 0xAARRGGBB.
					int blue = data[offset++] & 255;
					int green = data[offset++] & 255;
					int red = data[offset++] & 255;
					int alpha = data[offset++] & 255;
					int color = blue + (green << 8) + (red << 16) + (alpha << 24);
					// hasAlpha is set once any entry has alpha below 255 and is never cleared
					// here.
					if ((color & -16777216) != -16777216)
					{
						this.hasAlpha = true;
					}
					this.palettes[i][j] = color;
				}
			}
			else if (palette_format == 17476)
			{
				for (j = 0; j < this.paletteSize; j++)
				{
					short c = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
					if ((c & 61440) != 61440)
					{
						this.hasAlpha = true;
					}
					// Each 4-bit channel is copied into both halves of its 8-bit channel, so c =
					// 0x1234 becomes 0x11223344.
					this.palettes[i][j] = ((c & 61440) << 16) | ((c & 61440) << 12) | ((c & 3840) << 12) | ((c & 3840) << 8) | ((c & 240) << 8) | ((c & 240) << 4) | ((c & 15) << 4) | (c & 15);
				}
			}
			else if (palette_format == 21781)
			{
				for (j = 0; j < this.paletteSize; j++)
				{
					short c = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
					int color = -16777216;
					// With bit 15 clear the alpha byte is 0, so the entry draws as transparent;
					// its RGB bits are still ORed in below.
					if ((c & 32768) != 32768)
					{
						color = 0;
						this.hasAlpha = true;
					}
					// Each 5-bit channel moves to the top of its byte: blue bits 0..4 shift by 3,
					// so 31 becomes 248, green bits 5..9 land at 11..15, and red bits 10..14 at
					// 19..23.
					this.palettes[i][j] = color | ((c & 31744) << 9) | ((c & 992) << 6) | ((c & 31) << 3);
				}
			}
			else if (palette_format == 25861)
			{
				for (j = 0; j < this.paletteSize; j++)
				{
					short c = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
					int color = -16777216;
					// 0xF81F (magenta) marks the transparent color
					if ((c & 65535) == 63519)
					{
						color = 0;
						this.hasAlpha = true;
					}
					// Red bits 11..15 move to 19..23, green bits 5..10 to 10..15, and blue bits
					// 0..4 to 3..7.
					this.palettes[i][j] = color | ((c & 63488) << 8) | ((c & 2016) << 5) | ((c & 31) << 3);
				}
			}
		}
		this.compressionMode = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
		if (this.compressionMode == 25840)
		{
			// indexShift becomes the bit width of paletteSize - 1 and indexMask its all-ones mask:
			// size 16 gives s = 15, four shifts, mask 15 and shift 4; size 256 gives shift 8,
			// which leaves no run bits.
			int s = this.paletteSize - 1;
			this.indexMask = 1;
			this.indexShift = 0;
			while (s != 0)
			{
				s >>= 1;
				this.indexMask <<= 1;
				this.indexShift++;
			}
			this.indexMask--;
		}
		if (this.imageCount > 0)
		{
			this.imageDataOffset = new short[this.imageCount];
			int encSize = 0;
			// Two passes over the same records: the first sums the sizes into start offsets and a
			// total, the second rewinds to marker and copies each image's bytes into the single
			// pixelData array.
			int marker = offset;
			for (int i = 0; i < this.imageCount; i++)
			{
				short imgSize = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				this.imageDataOffset[i] = (short)encSize;
				encSize += imgSize;
				offset += imgSize;
			}
			offset = marker;
			this.pixelData = new byte[encSize];
			for (int i = 0; i < this.imageCount; i++)
			{
				short imgSize = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				// Each record is a 16-bit size followed by that many encoded bytes.
				System.arraycopy(data, offset, this.pixelData, getImageDataOffset(i), imgSize);
				offset += imgSize;
			}
		}
		return offset;
	}

	/**
	 * Draws image image_index at x, y pixel by pixel, showing only the part from ox, oy that is
	 * width by height.
	 */
	private void paintImageRegion(Graphics g, int image_index, int x, int y, int ox, int oy, int width, int height)
	{
		if (guard14 != GuardTable.guards[14])
		{
			return;
		}
		if (this.imageDataOffset == null)
		{
			return;
		}
		if (this.pixelData == null)
		{
			return;
		}
		int offset = 0;
		int ref_width = getImageWidth(image_index);
		int ref_height = getImageHeight(image_index);
		// A negative ox or oy shrinks the shown area rather than shifting it: ox = -3 with width
		// 10 shows columns 0 to 6.
		if (ox < 0)
		{
			width += ox;
			ox = 0;
		}
		if (oy < 0)
		{
			height += oy;
			oy = 0;
		}
		if (ox >= ref_width || oy >= ref_height)
		{
			return;
		}
		if (width <= 0 || height <= 0)
		{
			return;
		}
		if (oy + height > ref_height)
		{
			height = ref_height - oy;
		}
		int pixel_offset = getImageDataOffset(image_index);
		int pixel_count = 0;
		int width_x = 0;
		int width_y = 0;
		// Decoding always starts at the image's first byte, since runs cannot be skipped, and
		// stops after the last shown row, ref_width * (oy + height) pixels in.
		int bound_max = ref_width * (oy + height);
		if (this.palettes == null)
		{
			return;
		}
		int[] pal = this.palettes[this.currentPalette];
		// The current clip is saved, narrowed to the shown area with clipRect and restored at the
		// end, so Graphics cuts off every decoded pixel outside x, y, width, height.
		int clip_x = g.getClipX();
		int clip_y = g.getClipY();
		int clip_width = g.getClipWidth();
		int clip_height = g.getClipHeight();
		g.clipRect(x, y, width, height);
		// Moving the origin back by ox, oy puts image pixel (ox, oy) at (x, y).
		int draw_x = x - ox;
		int draw_y = y - oy;
		int counter = 0;
		if (this.compressionMode == 25840)
		{
			while (pixel_count < bound_max)
			{
				// Same run format as in decodePixels: with indexShift 4, byte 0x35 plots four
				// pixels of pal[5].
				offset = (this.pixelData[pixel_offset++] & 255);
				int color = pal[offset & this.indexMask];
				offset >>= this.indexShift;
				// the run covers the shifted count plus one pixel
				for (; offset >= 0; offset--)
				{
					// Pixels whose alpha byte is 0 are skipped; setColor uses only the low 24
					// bits, so any other alpha is drawn fully opaque.
					if (color >> 24 != 0)
					{
						g.setColor(color);
						g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
					}
					width_x++;
					if (width_x == ref_width)
					{
						width_x = 0;
						width_y++;
					}
					pixel_count++;
				}
			}
		}
		else if (this.compressionMode == 10225)
		{
			while (pixel_count < bound_max)
			{
				offset = this.pixelData[pixel_offset++] & 255;
				// A byte above 127 is a run of byte - 128 pixels in the color of the next byte; a
				// smaller byte is itself one palette index.
				if (offset > 127)
				{
					int color = pal[this.pixelData[pixel_offset++] & 255];
					for (offset -= 128; offset > 0; offset--)
					{
						if ((counter = color) >> 24 != 0)
						{
							g.setColor(counter);
							g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
						}
						width_x++;
						if (width_x == ref_width)
						{
							width_x = 0;
							width_y++;
						}
						pixel_count++;
					}
				}
				else
				{
					if ((counter = pal[offset]) >> 24 != 0)
					{
						g.setColor(counter);
						g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
					}
					width_x++;
					if (width_x == ref_width)
					{
						width_x = 0;
						width_y++;
					}
					pixel_count++;
				}
			}
		}
		else if (this.compressionMode == 22258)
		{
			while (pixel_count < bound_max)
			{
				offset = this.pixelData[pixel_offset++] & 255;
				// The opposite layout: a byte above 127 is followed by byte - 128 literal indices,
				// and a smaller byte by one index repeated that many times.
				if (offset > 127)
				{
					for (offset -= 128; offset > 0; offset--)
					{
						if ((counter = pal[this.pixelData[pixel_offset++] & 255]) >> 24 != 0)
						{
							g.setColor(counter);
							g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
						}
						width_x++;
						if (width_x == ref_width)
						{
							width_x = 0;
							width_y++;
						}
						pixel_count++;
					}
				}
				else
				{
					int color = pal[this.pixelData[pixel_offset++] & 255];
					for (; offset > 0; offset--)
					{
						if ((counter = color) >> 24 != 0)
						{
							g.setColor(counter);
							g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
						}
						width_x++;
						if (width_x == ref_width)
						{
							width_x = 0;
							width_y++;
						}
						pixel_count++;
					}
				}
			}
		}
		else if (this.compressionMode == 5632)
		{
			// Two pixels per byte, high nibble first; the loop header adds the second pixel_count
			// step.
			for (; pixel_count < bound_max; pixel_count++)
			{
				byte bval = this.pixelData[pixel_offset++];
				int color = pal[(bval >> 4) & 15];
				if ((counter = color) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
				pixel_count++;
				if ((counter = pal[bval & 15]) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
			}
		}
		else if (this.compressionMode == 1024)
		{
			// Four 2-bit indices per byte, most significant pair first.
			for (; pixel_count < bound_max; pixel_count++)
			{
				byte bval = this.pixelData[pixel_offset++];
				int color = pal[(bval >> 6) & 3];
				if ((counter = color) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
				pixel_count++;
				if ((counter = pal[(bval >> 4) & 3]) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
				pixel_count++;
				if ((counter = pal[(bval >> 2) & 3]) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
				pixel_count++;
				if ((counter = pal[bval & 3]) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
			}
		}
		else if (this.compressionMode == 512)
		{
			// Eight 1-bit indices per byte, most significant bit first.
			for (; pixel_count < bound_max; pixel_count++)
			{
				byte bval = this.pixelData[pixel_offset++];
				int color = pal[(bval >> 7) & 1];
				if ((counter = color) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
				pixel_count++;
				if ((counter = pal[(bval >> 6) & 1]) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
				pixel_count++;
				if ((counter = pal[(bval >> 5) & 1]) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
				pixel_count++;
				if ((counter = pal[(bval >> 4) & 1]) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
				pixel_count++;
				if ((counter = pal[(bval >> 3) & 1]) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
				pixel_count++;
				if ((counter = pal[(bval >> 2) & 1]) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
				pixel_count++;
				if ((counter = pal[(bval >> 1) & 1]) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
				pixel_count++;
				if ((counter = pal[bval & 1]) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
			}
		}
		else if (this.compressionMode == 22018)
		{
			// One byte per pixel, used directly as the palette index.
			for (; pixel_count < bound_max; pixel_count++)
			{
				if ((counter = pal[this.pixelData[pixel_offset++] & 255]) >> 24 != 0)
				{
					g.setColor(counter);
					g.fillRect(draw_x + width_x, draw_y + width_y, 1, 1);
				}
				width_x++;
				if (width_x == ref_width)
				{
					width_x = 0;
					width_y++;
				}
			}
		}
		g.setClip(clip_x, clip_y, clip_width, clip_height);
	}

	public final void clearCachedImage(int slot, int image_index)
	{
		if (guard16 != GuardTable.guards[16])
		{
			return;
		}
		// slot indexes the palette dimension of imageCache; an image_index of -1 drops every image
		// of that palette at once.
		if (this.imageCache == null || slot >= this.imageCache.length)
		{
			return;
		}
		if (image_index == -1)
		{
			this.imageCache[slot] = null;
			return;
		}
		if (this.imageCache[slot] != null)
		{
			this.imageCache[slot][image_index] = null;
		}
	}

	public final void clear()
	{
		if (guard16 != GuardTable.guards[16])
		{
			return;
		}
		// Images already in imageCache still draw after this, but nothing new can be decoded,
		// because decodeImage and paintImageRegion return early.
		this.pixelData = null;
		this.imageDataOffset = null;
		Debug.collectGarbage();
	}

	private void paintImage(Graphics g, int image_index, int x, int y, int flags)
	{
		if (guard14 != GuardTable.guards[14])
		{
			return;
		}
		if (this.debugLog)
		{
			System.out.println(new StringBuffer().append("PaintModule(g_  ").append(image_index).append(", ").append(x).append(", ").append(y).append(", 0x").append(Integer.toHexString(flags)).append(")").toString());
		}
		int image_width = getImageWidth(image_index);
		int image_height = getImageHeight(image_index);
		// In measure mode nothing is drawn and g may be null; only the static bounds grow, with
		// the max edges exclusive (x plus width).
		if (measureMode == 1)
		{
			if (x < boundsMinX)
			{
				boundsMinX = x;
			}
			if (y < boundsMinY)
			{
				boundsMinY = y;
			}
			if (x + image_width > boundsMaxX)
			{
				boundsMaxX = x + image_width;
			}
			if (y + image_height > boundsMaxY)
			{
				boundsMaxY = y + image_height;
			}
			return;
		}
		if (image_width <= 0 || image_height <= 0)
		{
			return;
		}
		if (g != null)
		{
			int clip_x = g.getClipX();
			int clip_y = g.getClipY();
			int clip_width = g.getClipWidth();
			int clip_height = g.getClipHeight();
			// Skips images that lie wholly outside the clip rectangle.
			if (x + image_width < clip_x || y + image_height < clip_y || x >= clip_x + clip_width || y >= clip_y + clip_height)
			{
				return;
			}
		}
		Image image = null;
		if (this.imageCache != null && this.imageCache[this.currentPalette] != null)
		{
			image = this.imageCache[this.currentPalette][image_index];
		}
		if (cacheEnabled && image == null)
		{
			paintImageRegion(g, image_index, x, y, 0, 0, image_width, image_height);
			return;
		}
		if (image == null)
		{
			int[] pixels;
			if ((pixels = decodeImage(image_index)) == null)
			{
				return;
			}
			// The Image is built from the shared tempPixels at the image's stored width and
			// height.
			image = Image.createRGBImage(pixels, image_width, image_height, this.hasAlpha);
			if (this.imageLru != null)
			{
				// evict the oldest cached image before adding the new one
				if (this.imageLru[0] != null)
				{
					// Searches every palette row for the image being evicted and clears its cache
					// slot; setting i to paletteCount ends the outer loop after the first match.
					for (int i = 0; i < this.paletteCount; i++)
					{
						if (this.imageCache[i] == null)
						{
							continue;
						}
						for (int j = 0; j < this.imageCount; j++)
						{
							if (this.imageCache[i][j] == this.imageLru[0])
							{
								this.imageCache[i][j] = null;
								this.imageLru[0] = null;
								i = this.paletteCount;
								break;
							}
						}
					}
				}
				// Moves every entry down one place so the newest image goes last: with length 3,
				// slots 1 and 2 move to 0 and 1.
				for (int i = 0; i < this.imageLru.length - 1; i++)
				{
					this.imageLru[i] = this.imageLru[i + 1];
				}
				// This store needs imageCache[currentPalette] to be allocated whenever imageLru is
				// set.
				this.imageCache[this.currentPalette][image_index] = image;
				this.imageLru[this.imageLru.length - 1] = image;
			}
		}
		// rotationMap turns flag bits into MIDP transforms: bit 1 alone gives 2 (mirror), bit 2
		// alone gives 1 (mirror rotated 180, a vertical flip), and both give 3 (rotate 180).
		g.drawRegion(image, 0, 0, image_width, image_height, rotationMap[flags & 7], x, y, 0);
	}

	private static void initCrcTable()
	{
		if (guard15 != GuardTable.guards[15])
		{
			return;
		}
		if (crcTable == null)
		{
			crcTable = new byte[13000];
			// Each entry is n shifted right eight times, XORing the constant after each shift
			// whose dropped bit was 1; shift binds tighter than ^, so the XOR applies to the
			// shifted value.
			for (int n = 0; n < 256; n++)
			{
				int c = n;
				for (int k = 8; k > 0; k--)
				{
					if ((c & 1) == 1)
					{
						c = c >>> 1 ^ -306674912;
					}
					else
					{
						c >>>= 1;
					}
				}
				crcValues[n] = c;
			}
		}
	}

	public final Object getPixels(int index)
	{
		if (guard15 != GuardTable.guards[15])
		{
			return null;
		}
		// Returns the shared tempPixels, colored with currentPalette; a caller must copy it before
		// another image is decoded.
		return decodeImage(index);
	}

	private int[] decodeImage(int index)
	{
		if (guard17 != GuardTable.guards[17])
		{
			return null;
		}
		if (this.imageDataOffset == null)
		{
			return null;
		}
		if (this.pixelData == null)
		{
			return null;
		}
		decodePixels(this.pixelData, getImageDataOffset(index), getImageWidth(index), getImageHeight(index));
		return tempPixels;
	}

	private void decodePixels(byte[] data, int src_offset, int width, int height)
	{
		if (guard15 != GuardTable.guards[15])
		{
			return;
		}
		int count = 0;
		int pixel_count = 0;
		int total = width * height;
		if (tempPixels == null)
		{
			tempPixels = new int[256];
		}
		// Precondition: width * height must fit tempPixels, 256 entries as created here, for
		// example 16 by 16.
		Debug.assertTrue(width * height <= tempPixels.length, new StringBuffer().append("ERROR: sizeX x sizeY > temp_int.length (").append(width).append(" x ").append(height).append(" = ").append(width * height).append(" > ").append(tempPixels.length).append(") !!!").toString());
		if (this.palettes == null)
		{
			return;
		}
		// Colors come from currentPalette, so the same image decodes to different colors per
		// palette.
		int[] pal = this.palettes[this.currentPalette];
		int run_color = 0;
		if (this.compressionMode == 25840)
		{
			while (count < total)
			{
				pixel_count = (data[src_offset++] & 255);
				run_color = pal[pixel_count & this.indexMask];
				pixel_count >>= this.indexShift;
				// the run covers the shifted count plus one pixel
				for (; pixel_count >= 0; pixel_count--)
				{
					tempPixels[count++] = run_color;
				}
			}
		}
		else if (this.compressionMode == 10225)
		{
			while (count < total)
			{
				pixel_count = data[src_offset++] & 255;
				if (pixel_count > 127)
				{
					int color = pal[data[src_offset++] & 255];
					for (pixel_count -= 128; pixel_count > 0; pixel_count--)
					{
						tempPixels[count++] = color;
					}
				}
				else
				{
					tempPixels[count++] = pal[pixel_count];
				}
			}
		}
		else if (this.compressionMode == 22258)
		{
			while (count < total)
			{
				pixel_count = data[src_offset++] & 255;
				if (pixel_count > 127)
				{
					for (pixel_count -= 128; pixel_count > 0; pixel_count--)
					{
						tempPixels[count++] = pal[data[src_offset++] & 255];
					}
				}
				else
				{
					int c1 = pal[data[src_offset++] & 255];
					for (; pixel_count > 0; pixel_count--)
					{
						tempPixels[count++] = c1;
					}
				}
			}
		}
		else if (this.compressionMode == 5632)
		{
			while (count < total)
			{
				byte c1 = data[src_offset++];
				tempPixels[count++] = pal[(c1 >> 4) & 15];
				tempPixels[count++] = pal[c1 & 15];
			}
		}
		else if (this.compressionMode == 1024)
		{
			while (count < total)
			{
				byte c1 = data[src_offset++];
				tempPixels[count++] = pal[(c1 >> 6) & 3];
				tempPixels[count++] = pal[(c1 >> 4) & 3];
				tempPixels[count++] = pal[(c1 >> 2) & 3];
				tempPixels[count++] = pal[c1 & 3];
			}
		}
		else if (this.compressionMode == 512)
		{
			while (count < total)
			{
				byte c1 = data[src_offset++];
				tempPixels[count++] = pal[(c1 >> 7) & 1];
				tempPixels[count++] = pal[(c1 >> 6) & 1];
				tempPixels[count++] = pal[(c1 >> 5) & 1];
				tempPixels[count++] = pal[(c1 >> 4) & 1];
				tempPixels[count++] = pal[(c1 >> 3) & 1];
				tempPixels[count++] = pal[(c1 >> 2) & 1];
				tempPixels[count++] = pal[(c1 >> 1) & 1];
				tempPixels[count++] = pal[c1 & 1];
			}
		}
		else if (this.compressionMode == 22018)
		{
			while (count < total)
			{
				tempPixels[count++] = pal[data[src_offset++] & 255];
			}
		}
	}

	public static int getMaxLineWidth()
	{
		if (guard14 != GuardTable.guards[14])
		{
			return 0;
		}
		// Result of the last measureText, including the one drawText runs for anchored text.
		return Sprite.maxLineWidth;
	}

	public final void setFontData(byte[] data)
	{
		if (guard17 != GuardTable.guards[17])
		{
			return;
		}
		// The metrics all come from image 0 and sub-part 0, so the sprite must be loaded before
		// this call.
		this.charMap = data;
		computeLineHeight();
		computeSpaceWidth();
		computeLineSpacing();
		computeLetterSpacing();
	}

	private void computeLineHeight()
	{
		if (guard15 != GuardTable.guards[15])
		{
			return;
		}
		// glyphHeight is half of image 0's height while lineSpacing is the full height, so a
		// height of 10 gives a line pitch of 5 + 10 = 15.
		this.glyphHeight = getImageHeight(0) >> 1;
	}

	private void computeSpaceWidth()
	{
		if (guard16 != GuardTable.guards[16])
		{
			return;
		}
		this.spaceWidth = getImageWidth(0);
	}

	private void computeLetterSpacing()
	{
		if (guard14 != GuardTable.guards[14])
		{
			return;
		}
		this.letterSpacing = getSubOffsetX(0);
	}

	private void computeLineSpacing()
	{
		if (guard17 != GuardTable.guards[17])
		{
			return;
		}
		this.lineSpacing = getImageHeight(0);
	}

	public final void measureText(String text)
	{
		if (guard17 != GuardTable.guards[17])
		{
			return;
		}
		// totalHeight starts at one lineSpacing, and each newline adds glyphHeight + lineSpacing.
		Sprite.maxLineWidth = 0;
		Sprite.totalHeight = this.lineSpacing;
		int width = 0;
		int start;
		if ((start = Sprite.textStart) < 0)
		{
			start = 0;
		}
		int end;
		if ((end = Sprite.textEnd) < 0)
		{
			end = text.length();
		}
		for (int i = start; i < end; i++)
		{
			int char_1;
			char_1 = text.charAt(i);
			// Codes 33..255 go through charMap, as drawTextImpl maps them; higher codes are kept
			// as they are.
			if (char_1 > 32)
			{
				if (char_1 <= 255)
				{
					char_1 = this.charMap[char_1] & 255;
				}
			}
			else
			{
				if (char_1 == 32)
				{
					width += this.spaceWidth;
					continue;
				}
				if (char_1 == 10)
				{
					if (width > Sprite.maxLineWidth)
					{
						Sprite.maxLineWidth = width;
					}
					width = 0;
					Sprite.totalHeight += this.glyphHeight + this.lineSpacing;
					continue;
				}
				// Code 1 and the char after it, a palette switch in drawTextImpl, take no width.
				if (char_1 == 1)
				{
					i++;
					continue;
				}
				if (char_1 != 2)
				{
					continue;
				}
				// Code 2 makes the next char a raw block index that bypasses charMap.
				i++;
				char_1 = text.charAt(i);
			}
			if (char_1 <= 255)
			{
				// A glyph's width is its block's measured span, bounds[2] - bounds[0].
				measure(this.bounds, char_1, 0, 0, 0);
				width += this.bounds[2] - this.bounds[0];
				width += this.letterSpacing;
				// A following char above 127 gets 2 extra pixels, as drawTextImpl draws it.
				if (i < text.length() - 1 && text.charAt(i + 1) > 127)
				{
					width += 2;
				}
			}
			else if (char_1 <= 127)
			{
				width += getImageWidth(this.subImage[char_1] & 255) + getSubOffsetX(char_1) + this.letterSpacing;
			}
			else
			{
				width += Sprite.unknownGlyphWidth;
			}
		}
		if (width > Sprite.maxLineWidth)
		{
			Sprite.maxLineWidth = width;
		}
		// Removes the spacing after the last glyph: widths 5 and 6 with spacing 1 give 5 + 1 + 6 +
		// 1 - 1 = 12.
		if (Sprite.maxLineWidth > 0)
		{
			Sprite.maxLineWidth -= this.letterSpacing;
		}
	}

	public final void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		if (guard17 != GuardTable.guards[17])
		{
			return;
		}
		drawTextImpl(g, text, x, y, anchor, true);
	}

	/**
	 * When restore_palette is set, currentPalette is saved here and restored at the end, so palette
	 * codes in the text do not outlast the call.
	 */
	private void drawTextImpl(Graphics g, String text, int x, int y, int anchor, boolean restore_palette)
	{
		if (guard14 != GuardTable.guards[14])
		{
			return;
		}
		Debug.beginProfile("DrawString");
		Debug.assertTrue(true, "DrawString. Configuration flags sprite_useOperationRecord and sprite_useOperationRect must be enabled when using sprite_fontUseOneFramePerLetter");
		y -= getSubOffsetY(0);
		int draw_x;
		int draw_y;
		// Only HCENTER, VCENTER, RIGHT and BOTTOM need the text measured.
		// RIGHT wins over HCENTER and BOTTOM over VCENTER; a width of 41 centered moves x left by
		// 20.
		if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0)
		{
			measureText(text);
			if ((anchor & Graphics.RIGHT) != 0)
			{
				x -= Sprite.maxLineWidth;
			}
			else if ((anchor & Graphics.HCENTER) != 0)
			{
				x -= Sprite.maxLineWidth >> 1;
			}
			if ((anchor & Graphics.BOTTOM) != 0)
			{
				y -= Sprite.totalHeight;
			}
			else if ((anchor & Graphics.VCENTER) != 0)
			{
				y -= Sprite.totalHeight >> 1;
			}
		}
		draw_x = x;
		draw_y = y;
		// Saved before the loop so that code 1 followed by 255 and the end of the call can return
		// to it.
		if (restore_palette)
		{
			this.savedPalette = this.currentPalette;
		}
		int start;
		if ((start = Sprite.textStart) < 0)
		{
			start = 0;
		}
		int end;
		if ((end = Sprite.textEnd) < 0)
		{
			end = text.length();
		}
		for (int i = start; i < end; i++)
		{
			int char_1;
			char_1 = text.charAt(i);
			if (char_1 > 32)
			{
				if (char_1 <= 255)
				{
					char_1 = this.charMap[char_1] & 255;
				}
			}
			else
			{
				if (char_1 == 32)
				{
					draw_x += this.spaceWidth;
					continue;
				}
				if (char_1 == 10)
				{
					draw_x = x;
					draw_y += this.glyphHeight + this.lineSpacing;
					continue;
				}
				if (char_1 == 1)
				{
					i++;
					// The char after code 1 selects a palette when it is below paletteCount, and
					// 255 restores the palette saved at the start.
					if (text.charAt(i) < this.paletteCount)
					{
						this.currentPalette = text.charAt(i);
					}
					if (text.charAt(i) == 255)
					{
						this.currentPalette = this.savedPalette;
					}
					continue;
				}
				if (char_1 != 2)
				{
					continue;
				}
				i++;
				char_1 = text.charAt(i);
			}
			if (char_1 <= 255)
			{
				// Draws the block, then measures it to move draw_x by its width plus
				// letterSpacing, the same advance measureText adds up.
				drawAllParts(g, char_1, draw_x, draw_y, 0, 0, 0);
				measure(this.bounds, char_1, 0, 0, 0);
				draw_x += this.bounds[2] - this.bounds[0];
				draw_x += this.letterSpacing;
				if (i < text.length() - 1 && text.charAt(i + 1) > 127)
				{
					draw_x += 2;
				}
			}
			else
			{
				int module = 0;
				if (char_1 <= 127)
				{
					module = this.subImage[char_1] & 255;
				}
				if (char_1 > 127)
				{
					// Codes above 255 are drawn with FontHolder.font in a fixed color chosen by
					// currentPalette; any other palette keeps the current Graphics color.
					if (this.currentPalette == 1)
					{
						g.setColor(16291864);
					}
					else if (this.currentPalette == 0)
					{
						g.setColor(16316664);
					}
					else if (this.currentPalette == 2)
					{
						g.setColor(16316416);
					}
					else if (this.currentPalette == 3)
					{
						// outline drawn around the glyph
						g.setColor(0);
						FontHolder.font.drawChar(g, (char)char_1, draw_x + 1, draw_y - 2);
						FontHolder.font.drawChar(g, (char)char_1, draw_x, draw_y - 1);
						FontHolder.font.drawChar(g, (char)char_1, draw_x - 1, draw_y - 2);
						FontHolder.font.drawChar(g, (char)char_1, draw_x, draw_y - 3);
						g.setColor(16316664);
					}
					FontHolder.font.drawChar(g, (char)char_1, draw_x, draw_y - 2);
				}
				else
				{
					drawSubPart(g, 0, char_1, draw_x, draw_y, 0);
				}
				if (char_1 > 127)
				{
					draw_x += Sprite.unknownGlyphWidth;
				}
				else
				{
					draw_x += getImageWidth(module) + getSubOffsetX(char_1) + this.letterSpacing;
				}
			}
		}
		if (restore_palette)
		{
			this.currentPalette = this.savedPalette;
		}
		Debug.endProfile();
	}

	public static int findSplitPoints(String text, int start, int end, char delimiter, short[] indices)
	{
		if (guard16 != GuardTable.guards[16])
		{
			return 0;
		}
		int count = 0;
		// indices[0] is start - 1, so line i spans indices[i] + 1 up to indices[i + 1]: "ab\ncd"
		// from 0 to 5 gives -1, 2, 5 and returns 2. indices needs room for the delimiter count
		// plus 2 entries.
		indices[0] = (short)(start - 1);
		for (int i = start; i < end; i++)
		{
			if (text.charAt(i) == delimiter)
			{
				count++;
				indices[count] = (short)i;
			}
		}
		indices[++count] = (short)end;
		return count;
	}

	public final void drawMultilineText(Graphics g, String text, int x, int y, int anchor)
	{
		if (guard14 != GuardTable.guards[14])
		{
			return;
		}
		drawLines(g, text, x, y, anchor, 0, text.length());
	}

	private void drawLines(Graphics g, String text, int x, int y, int anchor, int start, int end)
	{
		if (guard14 != GuardTable.guards[14])
		{
			return;
		}
		// Room for 100 split points, so up to 98 newlines.
		short[] indices = new short[100];
		int line_count = findSplitPoints(text, start, end, '\n', indices);
		int line_pitch = this.glyphHeight + this.lineSpacing;
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			// BOTTOM lifts the text by all but one line pitch and VCENTER by half of that, since *
			// binds tighter than >>: pitch 12 and 3 lines give 24 >> 1 = 12. drawText still
			// applies the anchor to each line on top of this.
			y -= line_pitch * (line_count - 1);
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= line_pitch * (line_count - 1) >> 1;
		}
		for (int line = 0; line < line_count; line++)
		{
			// Each line is drawn as the textStart..textEnd slice of the whole string; resetting
			// both to -1 afterwards makes later drawText calls cover full strings again.
			Sprite.textStart = indices[line] + 1;
			Sprite.textEnd = indices[line + 1];
			drawText(g, text, x, y + line * line_pitch, anchor);
		}
		Sprite.textStart = -1;
		Sprite.textEnd = -1;
	}

	/**
	 * Draws lines first_line up to end_line, but no further than line_count, from split points made
	 * by findSplitPoints. The first drawn line lands at y, and vertical anchoring uses all
	 * line_count lines.
	 */
	public final void drawLinesRange(Graphics g, String text, int x, int y, int first_line, int end_line, short[] indices, int line_count, int anchor)
	{
		if (guard16 != GuardTable.guards[16])
		{
			return;
		}
		int line_pitch = this.glyphHeight + this.lineSpacing;
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= line_pitch * (line_count - 1);
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= line_pitch * (line_count - 1) >> 1;
		}
		// Stops at end_line or line_count, whichever comes first; indices needs line_count + 1
		// entries.
		for (int line = first_line; line < end_line && line < line_count; line++)
		{
			Sprite.textStart = indices[line] + 1;
			Sprite.textEnd = indices[line + 1];
			drawText(g, text, x, y + (line - first_line) * line_pitch, anchor);
		}
		Sprite.textStart = -1;
		Sprite.textEnd = -1;
	}

	static
	{
		// PNG chunk templates, not used further
		byte[] pngSignature = new byte[]
		{
			(byte)-119, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10
		};
		byte[] ihdrTag = new byte[]
		{
			(byte)73, (byte)72, (byte)68, (byte)82
		};
		byte[] plteTag = new byte[]
		{
			(byte)80, (byte)76, (byte)84, (byte)69
		};
		byte[] trnsTag = new byte[]
		{
			(byte)116, (byte)82, (byte)78, (byte)83
		};
		byte[] idatTag = new byte[]
		{
			(byte)73, (byte)68, (byte)65, (byte)84
		};
		byte[] iendTag = new byte[]
		{
			(byte)73, (byte)69, (byte)78, (byte)68
		};
		byte[] rgbaHeader = new byte[]
		{
			(byte)8, (byte)6, (byte)0, (byte)0, (byte)0
		};
		byte[] indexedHeader = new byte[]
		{
			(byte)8, (byte)3, (byte)0, (byte)0, (byte)0
		};
		byte[] iendChunk = new byte[]
		{
			(byte)0, (byte)0, (byte)0, (byte)0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)-82, (byte)66, (byte)96, (byte)-126
		};
		byte[] zlibHeader = new byte[]
		{
			(byte)120, (byte)-100, (byte)1
		};
		// crcValues must exist before initCrcTable runs at the end of this block, which fills it.
		Sprite.crcValues = new int[256];
		Sprite.textStart = -1;
		Sprite.textEnd = -1;
		Sprite.measureMode = 0;
		rotationMap = new int[]
		{
			0, 2, 1, 3, 5, 7, 4, 6
		};
		Sprite.unknownGlyphWidth = 13;
		initCrcTable();
	}

	public Sprite()
	{
		// bounds belongs to each instance, but measure works through the static bounds fields and
		// measureMode, so only one measurement can run at a time.
		this.charMap = Sprite.defaultBytes;
		this.bounds = new int[4];
	}
}
