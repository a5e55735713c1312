/*
 * Builds byte arrays for Sprite.load from chained writers that append in call order. Sections must
 * be written in the order Sprite reads them: geometry, then palettes, then the pixel format and
 * images, as standard does.
 */
import java.io.ByteArrayOutputStream;

/**
 * Test helper: writes sprite data as Sprite's readers read it, 16-bit values little-endian.
 */
final class SpriteData
{
	/**
	 * Opaque ARGB colours that match palette entries.
	 */
	static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, Y = 0xFFFFFF00;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	SpriteData bytes(int... values)
	{
		for (int value : values)
		{
			// ByteArrayOutputStream keeps only the low 8 bits, so -2 is written as 0xFE.
			out.write(value);
		}
		return this;
	}

	SpriteData shorts(int... values)
	{
		for (int value : values)
		{
			// Low byte first: 991 (0x03DF) is written as 0xDF, 0x03, and -2 as 0xFE, 0xFF.
			bytes(value, value >> 8);
		}
		return this;
	}

	SpriteData ints(int... values)
	{
		for (int value : values)
		{
			// The low half is written first, so 0xFFFF0000 becomes 00 00 FF FF.
			shorts(value, value >>> 16);
		}
		return this;
	}

	SpriteData image(int... pixels)
	{
		// A length prefix with the number of values, then each value as one byte.
		return shorts(pixels.length).bytes(pixels);
	}

	/**
	 * Version, then image 0 of 2 by 2 and image 1 of 1 by 1; sub-parts 0 (image 0 at 1, 0),
	 * 1 (image 1 at 3, 1) and 2 (image 0 at 0, 0, mirrored), each with palette byte 1 when
	 * extended; blocks 0 (sub-part 0), 1 (sub-parts 0 and 1) and 2 (sub-part 2) with part data
	 * 7, 8, 9; part entries 0 (block 0 at 5, 6) and 1 (block 2 at -2, 0, flipped); frame 0 of
	 * both entries.
	 */
	SpriteData geometry(boolean extended)
	{
		shorts(991).bytes(0, 0, 0, 0);
		// Image count 2, then four shorts per image, ending with width and height.
		shorts(2, 0, 0, 2, 2, 0, 0, 1, 1);
		// Each row is image, x, y and flags.
		int[][] subParts = {{0, 1, 0, 0}, {1, 3, 1, 0}, {0, 0, 0, 1}};
		shorts(3);
		for (int[] sub : subParts)
		{
			bytes(sub[0]).shorts(sub[1], sub[2]);
			if (extended)
			{
				bytes(1);
			}
			bytes(sub[3]);
		}
		// Block count 3, then per block a sub-part count, a zero byte and the first sub-part
		// index: block 1 covers sub-parts 0 and 1, and block 2 starts at sub-part 2.
		shorts(3).bytes(1, 0).shorts(0).bytes(2, 0).shorts(0).bytes(1, 0).shorts(2);
		bytes(0, 0, 7, 0, 0, 0, 8, 0, 0, 0, 9, 0);
		// Part entries: block byte, zero byte, x and y shorts, flags byte; flags 2 flips entry 1.
		shorts(2).bytes(0, 0).shorts(5, 6).bytes(0, 2, 0).shorts(-2, 0).bytes(2);
		// One frame of 2 part entries starting at entry 0.
		return shorts(1).bytes(2, 0).shorts(0);
	}

	/**
	 * Two 4-entry 0x8888 palettes, transparent then R, G, B and then Y, cyan, magenta, and one
	 * palette index a byte.
	 */
	SpriteData palettes()
	{
		return shorts(0x8888).bytes(2, 4).ints(0, R, G, B, 0, Y, 0xFF00FFFF, 0xFFFF00FF).shorts(22018);
	}

	/**
	 * Image 0 is R G over B and transparent; image 1 is B.
	 */
	static byte[] standard()
	{
		// Written without palette bytes to match Sprite.extendedFormat's default of false.
		return new SpriteData().geometry(false).palettes().image(1, 2, 3, 0).image(3).toArray();
	}

	byte[] toArray()
	{
		return out.toByteArray();
	}
}
