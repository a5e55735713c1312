import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest
{
	private static final int R = SpriteData.R, G = SpriteData.G, B = SpriteData.B, Y = SpriteData.Y, BLACK = 0xFF000000;
	/**
	 * The seven pixel formats, each writing image 0 as transparent, R over R, transparent, and
	 * image 1 as R, with the 4-entry palette of the standard sprite.
	 */
	private static final int[][][] FORMATS = {
		{{25840}, {0x00, 0x05, 0x00}, {0x01}},
		{{10225}, {0x00, 0x82, 0x01, 0x00}, {0x01}},
		{{22258}, {0x81, 0x00, 0x02, 0x01, 0x01, 0x00}, {0x81, 0x01}},
		{{5632}, {0x01, 0x10}, {0x10}},
		{{1024}, {0x14}, {0x40}},
		{{512}, {0x60}, {0x80}},
		{{22018}, {0x00, 0x01, 0x01, 0x00}, {0x01}},
	};

	private Sprite sprite = new Sprite();
	private Image canvas = Emulator.canvas(40, 40);
	private Graphics g = canvas.getGraphics();

	@BeforeClass
	public static void startDevice() throws Exception
	{
		Emulator.start();
	}

	@After
	public void resetStatics()
	{
		Sprite.extendedFormat = false;
		Sprite.cacheEnabled = false;
	}

	private int pixel(int x, int y)
	{
		return Emulator.pixels(canvas)[y * 40 + x];
	}

	private static byte[] inFormat(int[][] format)
	{
		return new SpriteData().geometry(false).shorts(0x8888).bytes(1, 4).ints(0, R, G, B).shorts(format[0][0]).image(format[1]).image(format[2]).toArray();
	}

	@Test
	public void loadReadsGeometryAndPixels()
	{
		sprite.load(new SpriteData().bytes(7, 7, 7).geometry(false).palettes().image(1, 2, 3, 0).image(3).toArray(), 3);
		assertEquals(2, sprite.getFrameCount(0));
		assertEquals(2, sprite.getImageWidth(0));
		assertEquals(1, sprite.getImageHeight(1));
		assertEquals(8, sprite.getPartData(1));
		assertEquals(1, sprite.getSubFlags(2, 0));
		assertEquals(1, sprite.getSubImageWidth(1, 1));
		assertEquals(2, sprite.getPartImage(0, 1));
		assertEquals(B, ((int[])sprite.getPixels(1))[0]);
	}

	@Test
	public void extendedFormatReadsAPaletteBytePerSubPart()
	{
		Sprite.extendedFormat = true;
		sprite.load(new SpriteData().geometry(true).palettes().image(1, 2, 3, 0).image(3).toArray(), 0);
		assertEquals(1, sprite.getSubFlags(2, 0));
		sprite.drawFrameAt(g, 0, 0, 0, 0);
		assertEquals(Y, pixel(1, 0));
	}

	@Test
	public void loadStopsOnBadDataAndKeepsGeometryWithoutPixels()
	{
		byte[] data = SpriteData.standard();
		data[0]++;
		try
		{
			sprite.load(data, 0);
			fail();
		}
		catch (RuntimeException e)
		{
			assertEquals("ASprite.Load.Invalid BSprite version !", e.getMessage());
		}
		try
		{
			sprite.load(new SpriteData().geometry(false).shorts(0x8888).bytes(1, 4).toArray(), 0);
			fail();
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getMessage().startsWith("Asprite.Load. error while loading sprite : "));
		}
		sprite = new Sprite();
		sprite.load(new SpriteData().geometry(false).toArray(), 0);
		assertEquals(2, sprite.getPartImage(0, 1));
		assertNull(sprite.getPixels(0));
		assertNull(sprite.getPalette(0));
	}

	@Test
	public void palettesBecomeArgb()
	{
		// Format, two entries as stored, the two ARGB values and whether the sprite has alpha.
		int[][] cases = {
			{0x8888, 0xFF112233, 0x7F445566, 0xFF112233, 0x7F445566, 1},
			{0x4444, 0xF84C, 0xF000, 0xFF8844CC, 0xFF000000, 0},
			{0x5515, 0xFFFF, 0x7C00, 0xFFF8F8F8, 0x00F80000, 1},
			{0x6505, 0xFFFF, 0xF81F, 0xFFF8FCF8, 0x00F800F8, 1},
		};
		for (int[] c : cases)
		{
			SpriteData data = new SpriteData().geometry(false).shorts(c[0]).bytes(1, 2);
			if (c[0] == 0x8888)
			{
				data.ints(c[1], c[2]);
			}
			else
			{
				data.shorts(c[1], c[2]);
			}
			sprite = new Sprite();
			sprite.load(data.shorts(22018).image(1, 1, 1, 1).image(1).toArray(), 0);
			assertArrayEquals(new int[] {c[3], c[4]}, (int[])sprite.getPalette(0));
			assertEquals(c[5] == 1, sprite.hasAlpha);
			assertNull(sprite.getPalette(1));
			assertNull(sprite.getPalette(-1));
		}
	}

	@Test
	public void getPixelsDecodesEachPixelFormat()
	{
		for (int[][] format : FORMATS)
		{
			sprite.load(inFormat(format), 0);
			assertArrayEquals("format " + format[0][0], new int[] {0, R, R, 0}, Arrays.copyOf((int[])sprite.getPixels(0), 4));
			assertEquals("format " + format[0][0], R, ((int[])sprite.getPixels(1))[0]);
		}
		sprite.clear();
		assertNull(sprite.getPixels(0));
	}

	@Test
	public void imagesLargerThanTheDecodeBufferStop()
	{
		sprite.load(SpriteData.standard(), 0);
		sprite.imageWidth[0] = 17;
		sprite.imageHeight[0] = 16;
		try
		{
			sprite.getPixels(0);
			fail();
		}
		catch (RuntimeException e)
		{
			assertEquals("ERROR: sizeX x sizeY > temp_int.length (17 x 16 = 272 > 256) !!!", e.getMessage());
		}
	}

	@Test
	public void drawFrameAtPlacesMirrorsFlipsAndRotatesSubParts()
	{
		sprite.load(SpriteData.standard(), 0);
		sprite.drawFrameAt(g, 1, 2, 2, 0);
		assertEquals(R, pixel(3, 2));
		assertEquals(G, pixel(4, 2));
		assertEquals(BLACK, pixel(4, 3));
		assertEquals(B, pixel(5, 3));
		sprite.drawFrameAt(g, 1, 12, 2, 1);
		assertEquals(G, pixel(9, 2));
		assertEquals(B, pixel(8, 3));
		sprite.drawFrameAt(g, 1, 2, 12, 2);
		assertEquals(B, pixel(3, 10));
		assertEquals(G, pixel(4, 11));
		assertEquals(B, pixel(5, 10));
		sprite.drawFrameAt(g, 1, 12, 12, 4);
		assertEquals(B, pixel(12, 13));
		assertEquals(G, pixel(13, 14));
		assertEquals(B, pixel(13, 15));
		sprite.currentPalette = 1;
		sprite.drawFrameAt(g, 0, 20, 0, 0);
		assertEquals(Y, pixel(21, 0));
	}

	@Test
	public void imagesOutsideTheClipAreSkipped()
	{
		sprite.load(SpriteData.standard(), 0);
		sprite.imageCache = new Image[2][2];
		sprite.imageLru = new Image[2];
		g.setClip(0, 0, 5, 5);
		sprite.drawFrameAt(g, 0, 10, 0, 0);
		assertNull(sprite.imageCache[0][0]);
		sprite.drawFrameAt(g, 0, 3, 0, 0);
		assertNotNull(sprite.imageCache[0][0]);
	}

	@Test
	public void drawFramePlacesThePartsBlockWithItsFlags()
	{
		sprite.load(SpriteData.standard(), 0);
		sprite.drawFrame(g, 0, 0, 10, 10, 0);
		assertEquals(R, pixel(16, 16));
		sprite.drawFrame(g, 0, 0, 10, 10, 1);
		assertEquals(G, pixel(2, 16));
		assertEquals(R, pixel(3, 16));
		// Part 1 is flipped and its block's sub-part mirrored: rotated by 180 degrees.
		sprite.drawFrame(g, 0, 1, 10, 2, 0);
		assertEquals(B, pixel(9, 0));
		assertEquals(R, pixel(9, 1));
	}

	@Test
	public void measureFillsTheBoundsOfABlock()
	{
		sprite.load(SpriteData.standard(), 0);
		int[] bounds = new int[4];
		sprite.measure(bounds, 1, 10, 10, 0);
		assertArrayEquals(new int[] {11, 10, 14, 12}, bounds);
		sprite.measure(bounds, 1, 10, 10, 1);
		assertArrayEquals(new int[] {6, 10, 9, 12}, bounds);
	}

	@Test
	public void cachedImagesAreEvictedOldestFirstAndOutliveClear()
	{
		sprite.load(SpriteData.standard(), 0);
		sprite.imageCache = new Image[2][];
		sprite.imageCache[0] = new Image[2];
		sprite.imageLru = new Image[1];
		sprite.drawFrameAt(g, 1, 0, 0, 0);
		assertNull(sprite.imageCache[0][0]);
		assertNotNull(sprite.imageCache[0][1]);
		sprite.clear();
		sprite.drawFrameAt(g, 1, 10, 0, 0);
		assertEquals(BLACK, pixel(11, 0));
		assertEquals(B, pixel(13, 1));
		sprite.clearCachedImage(0, 1);
		assertNull(sprite.imageCache[0][1]);
		sprite.clearCachedImage(0, -1);
		assertNull(sprite.imageCache[0]);
	}

	@Test
	public void directPaintingDrawsEachPixelFormatInsideTheClip()
	{
		Sprite.cacheEnabled = true;
		for (int[][] format : FORMATS)
		{
			sprite.load(inFormat(format), 0);
			canvas = Emulator.canvas(40, 40);
			g = canvas.getGraphics();
			g.setClip(0, 0, 2, 2);
			sprite.drawFrameAt(g, 0, 0, 0, 0);
			assertEquals("format " + format[0][0], R, pixel(1, 1));
			assertEquals("format " + format[0][0], BLACK, pixel(2, 0));
			assertEquals(2, g.getClipWidth());
		}
	}

	private void font()
	{
		sprite.load(SpriteData.standard(), 0);
		byte[] charMap = new byte[256];
		charMap['B'] = 1;
		charMap[0xC9] = 1;
		sprite.setFontData(charMap);
	}

	@Test
	public void textIsMeasuredAndAnchored()
	{
		font();
		assertEquals(1, sprite.glyphHeight);
		assertEquals(2, sprite.spaceWidth);
		assertEquals(2, sprite.lineSpacing);
		assertEquals(1, sprite.letterSpacing);
		sprite.measureText("A B\nA");
		assertEquals(8, Sprite.getMaxLineWidth());
		assertEquals(5, Sprite.totalHeight);
		sprite.drawText(g, "AB", 0, 0, Graphics.TOP | Graphics.LEFT);
		assertEquals(R, pixel(4, 0));
		assertEquals(B, pixel(6, 1));
		sprite.drawText(g, "A", 10, 10, Graphics.RIGHT | Graphics.BOTTOM);
		assertEquals(R, pixel(9, 8));
		sprite.drawText(g, "A", 10, 14, Graphics.HCENTER | Graphics.VCENTER);
		assertEquals(R, pixel(10, 13));
	}

	@Test
	public void textCodesSwitchPalettesDrawFramesAndBreakLines()
	{
		font();
		sprite.drawText(g, "\u0001\u0001A\u0001\u00ffA\nA", 0, 0, 0);
		assertEquals(Y, pixel(1, 0));
		assertEquals(R, pixel(4, 0));
		assertEquals(R, pixel(1, 3));
		assertEquals(0, sprite.currentPalette);
		sprite.drawText(g, "\u0002\u0001", 10, 0, 0);
		assertEquals(B, pixel(13, 1));
		// Chars up to 255 go through the char map when measured, as when drawn, and a glyph
		// before a char above 127 gets its 2 extra pixels.
		sprite.measureText("\u00c9\u00c9");
		assertEquals(9, Sprite.getMaxLineWidth());
	}

	@Test
	public void charsAbove255UseFontHolderInThePaletteColourAndDrawTextIsTimed()
	{
		font();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
		{
			sprite.drawText(g, "\u0001\u0001\u03a9", 10, 10, 0);
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().startsWith("DrawString: "));
		int orange = 0;
		for (int rgb : Emulator.pixels(canvas))
		{
			orange += rgb == 0xFFF89818 ? 1 : 0;
		}
		assertTrue(orange > 0);
	}

	@Test
	public void multilineTextIsSplitAndDrawnByLine()
	{
		font();
		short[] indices = new short[4];
		assertEquals(2, Sprite.findSplitPoints("A\nB", 0, 3, '\n', indices));
		assertArrayEquals(new short[] {-1, 1, 3, 0}, indices);
		sprite.drawMultilineText(g, "A\nB", 0, 10, Graphics.BOTTOM);
		assertEquals(R, pixel(1, 5));
		assertEquals(B, pixel(3, 9));
		sprite.drawLinesRange(g, "A\nB", 20, 3, 1, 2, indices, 2, 0);
		assertEquals(BLACK, pixel(21, 0));
		assertEquals(B, pixel(23, 4));
	}

	@Test
	public void crcTableIsFilledWhenTheClassLoads()
	{
		assertEquals(0x77073096, Sprite.crcValues[1]);
		assertEquals(0x2D02EF8D, Sprite.crcValues[255]);
	}
}
