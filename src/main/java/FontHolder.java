/*
 * Holds one shared instance, built at class load with the small plain system font, and draws
 * single chars with it, anchored at the top left.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the chars that the sprite font has no glyph for, with a MIDP system font.
 */
public final class FontHolder
{
	public static FontHolder font;
	private Font systemFont;

	public final void drawChar(Graphics g, char c, int x, int y)
	{
		// The font stays set on g after this call and affects later text drawn with it.
		g.setFont(this.systemFont);
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static
	{
		font = new FontHolder();
		font.systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
}
