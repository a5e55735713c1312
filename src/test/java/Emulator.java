/*
 * Starts MicroEmulator's J2SE device once per class loader without a window, with this class as
 * the EmulatorContext that supplies its display, input method, font manager and resources. canvas
 * and pixels let tests draw on an image and read its ARGB values back; the tests call start before
 * making images.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's J2SE device set up without a window, as its own headless start does,
 * and reading pixels back from an Image.
 */
public final class Emulator implements EmulatorContext
{
	/**
	 * Guarded by the synchronized start, so repeated calls from several test classes set the
	 * device only once.
	 */
	private static boolean started;
	private final DisplayComponent displayComponent = new NoUiDisplayComponent();
	private final InputMethod inputMethod = new J2SEInputMethod();
	/**
	 * Takes this context in its constructor.
	 */
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();

	public static synchronized void start() throws Exception
	{
		if (!started)
		{
			Emulator context = new Emulator();
			// Loads the device description from DeviceImpl's default location through this class's
			// loader.
			DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
			started = true;
		}
	}

	/**
	 * A black image to draw on.
	 */
	public static Image canvas(int width, int height)
	{
		Image image = Image.createImage(width, height);
		// A new mutable MIDP image starts white, and the new Graphics draws in black by default,
		// so the fill turns it black.
		image.getGraphics().fillRect(0, 0, width, height);
		return image;
	}

	public static int[] pixels(Image image)
	{
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		// Scan length equals the width, so the pixel at x, y is at index y * width + x; in a
		// 40-wide image, 3, 2 is index 83.
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	public DisplayComponent getDisplayComponent()
	{
		return this.displayComponent;
	}

	public InputMethod getDeviceInputMethod()
	{
		return this.inputMethod;
	}

	public DeviceDisplay getDeviceDisplay()
	{
		return this.deviceDisplay;
	}

	public FontManager getDeviceFontManager()
	{
		return this.fontManager;
	}

	public InputStream getResourceAsStream(String name)
	{
		// Resolved against the test classpath, so a name beginning with "/" is absolute.
		return Emulator.class.getResourceAsStream(name);
	}

	public boolean platformRequest(String url)
	{
		// Platform requests are never handled here.
		return false;
	}
}
