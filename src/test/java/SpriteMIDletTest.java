/*
 * Starts the emulator, runs SpriteMIDlet through MicroEmulator's MIDletBridge, then polls the
 * emulated display until three expected colours all appear, failing if they do not.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.DeviceImpl;

public class SpriteMIDletTest
{
	@Test
	public void startShowsTheShippedFrameAndBothLinesOfText() throws Exception
	{
		Emulator.start();
		SpriteMIDlet midlet = new SpriteMIDlet();
		// The MIDlet is registered as current before its access object is taken and startApp is
		// called.
		MIDletBridge.setCurrentMIDlet(midlet);
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		access.startApp();
		// The emulator paints the screen on its own thread: wait for the frame's ball shade, the
		// text of line one and the text of line two in palette 1.
		boolean shown = false;
		// At most 100 polls of 50 ms, so the test gives up after about 5 seconds.
		for (int wait = 0; wait < 100 && !shown; wait++)
		{
			Thread.sleep(50);
			Image screen = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
			// The display image can be null before the first paint.
			if (screen != null)
			{
				shown = count(screen, 0xFFC02030) > 0 && count(screen, 0xFFFFFFFF) > 0 && count(screen, 0xFFFFE040) > 0;
			}
		}
		assertTrue(shown);
	}

	private static int count(Image image, int argb)
	{
		int found = 0;
		for (int rgb : Emulator.pixels(image))
		{
			// Compares full ARGB values, so the alpha byte must be 0xFF too.
			found += rgb == argb ? 1 : 0;
		}
		return found;
	}
}
