package unnamed;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import engine.GameMIDlet;

/**
 * Test helper: MicroEmulator's MIDP implementation in this JVM, with no window, and the game
 * started on it as the phone starts it (GameMIDlet.startApp, then the canvas's own loop thread).
 */
final class Phone {
	private static Common common;

	final MIDlet midlet;
	final GameCanvas canvas;

	private Phone(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		Field canvas = GameMIDlet.class.getDeclaredField("canvas");
		canvas.setAccessible(true);
		this.canvas = (GameCanvas) canvas.get(midlet);
	}

	/** Sets up the emulator once per JVM, with record stores in memory. */
	static synchronized void host() {
		if (common != null) {
			return;
		}
		final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
		final J2SEInputMethod input = new J2SEInputMethod();
		final J2SEFontManager fonts = new J2SEFontManager();
		// Paints each repaint request into an off-screen 240x320 image, as the phone's screen does.
		final DisplayComponent screen = new DisplayComponent() {
			private final BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);

			public void addDisplayRepaintListener(DisplayRepaintListener l) {
			}

			public void removeDisplayRepaintListener(DisplayRepaintListener l) {
			}

			public MutableImage getDisplayImage() {
				return null;
			}

			public void repaintRequest(int x, int y, int w, int h) {
				Graphics2D g = image.createGraphics();
				display[0].paintDisplayable(g, x, y, w, h);
				g.dispose();
			}
		};
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() {
				return screen;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display[0];
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		display[0] = new J2SEDeviceDisplay(context);
		common = new Common(context);
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		common.initParams(new ArrayList(), new DeviceEntry("Default", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
	}

	/** Starts the game with fresh statics, as a new launch of the suite does. */
	static Phone start() throws Exception {
		host();
		MIDlet midlet = new GameMIDlet();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		return new Phone(midlet);
	}

	/** The canvas's script engine, once its loop has made one. */
	ScriptEngine engine() throws Exception {
		Field world = GameCanvas.class.getDeclaredField("world");
		world.setAccessible(true);
		return (ScriptEngine) world.get(canvas);
	}

	/** Presses and releases a MIDP key, held for a few frames as a finger does. */
	void press(int keyCode) throws InterruptedException {
		canvas.keyPressed(keyCode);
		Thread.sleep(150);
		canvas.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** Waits up to ms for the condition, polling. */
	static boolean waitFor(long ms, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(20);
		}
		return condition.holds();
	}

	interface Condition {
		boolean holds() throws Exception;
	}
}
