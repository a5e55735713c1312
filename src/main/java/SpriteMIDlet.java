import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Loads the shipped sprite and shows its frame 0 and two lines of its bitmap-font text.
 */
public final class SpriteMIDlet extends MIDlet
{
	// Line two switches to palette 1, and its last char is drawn by FontHolder.
	private static final String TEXT = "SPRITE\n\u0001\u0001TEST \u03A9";
	private final Sprite sprite = new Sprite();

	protected void startApp()
	{
		this.sprite.load(readResource("/sprite.bin"), 0);
		this.sprite.setFontData(readResource("/charmap.bin"));
		Display.getDisplay(this).setCurrent(new Canvas()
		{
			protected void paint(Graphics g)
			{
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				for (int part = 0; part < sprite.getFrameCount(0); part++)
				{
					sprite.drawFrame(g, 0, part, getWidth() / 2 - 17, 40, 0);
				}
				sprite.drawMultilineText(g, TEXT, getWidth() / 2, 80, Graphics.HCENTER | Graphics.TOP);
			}
		});
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	private byte[] readResource(String name)
	{
		try
		{
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1)
			{
				out.write(b);
			}
			in.close();
			return out.toByteArray();
		}
		catch (IOException exception_)
		{
			throw new RuntimeException(exception_.toString());
		}
	}
}
