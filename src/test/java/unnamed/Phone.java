package unnamed;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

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
	/** The last game started, closed before the next start in case a failed test left it running. */
	private static Phone last;

	final MIDlet midlet;
	final GameCanvas canvas;

	private Phone(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		// GameMIDlet keeps its canvas private, so it is read by reflection.
		this.canvas = (GameCanvas) read(midlet, GameMIDlet.class, "canvas");
	}

	/** Reads a field the game keeps private: a static one when target is null. */
	static Object read(Object target, Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/** Sets up the emulator once per JVM, with record stores in memory. */
	static synchronized void host() {
		if (common != null) {
			return;
		}
		// A one-element array lets the anonymous classes refer to the display, which can only be
		// made once the context exists.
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
				// Resources come from the test classpath, where the game's data files are found.
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		display[0] = new J2SEDeviceDisplay(context);
		common = new Common(context);
		// In-memory record stores: saved data lasts only for this JVM and is shared by every test
		// in it.
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		common.initParams(new ArrayList(), new DeviceEntry("Default", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
	}

	/** Starts the game with fresh statics, as a new launch of the suite does. */
	static Phone start() throws Exception {
		host();
		return start(new GameMIDlet());
	}

	/** Starts the game on a MIDlet the test made (a GameMIDlet subclass it watches), after host(). */
	static Phone start(MIDlet midlet) throws Exception {
		// A game left running by a failed test is closed before the new one starts.
		if (last != null) {
			last.close();
		}
		MIDletBridge.getMIDletAccess(midlet).startApp();
		return last = new Phone(midlet);
	}

	/** The canvas's script engine, once its loop has made one. */
	ScriptEngine engine() throws Exception {
		return (ScriptEngine) read(canvas, GameCanvas.class, "world");
	}

	/** The list of the title's main menu while it is shown, else null. */
	ItemListView titleMenu() throws Exception {
		Object screen = read(engine().subsystems[0], SceneSwitcher.class, "current");
		return screen instanceof MenuScreen ? (ItemListView) read(screen, MenuScreen.class, "menu") : null;
	}

	/**
	 * From the launch to the first map, as a player does it: the sound question, the title and
	 * 新游戏 (the intro plays on the first launch in this JVM only). Returns the engine.
	 */
	ScriptEngine newGame() throws Exception {
		// The canvas's loop thread makes the engine; wait for it before reading panels.
		waitFor(5000, () -> engine() != null);
		final ScriptEngine engine = engine();
		if (!waitFor(20000, () -> engine.subsystems[0].active && engine.subsystems[0].state == 1)) {
			throw new AssertionError("no title menu");
		}
		pastTheTitle();
		// Up to 3 fire presses, until 新游戏 has queued its commands or left the title; an early
		// press may be ignored.
		for (int i = 0; i < 3 && engine.subsystems[0].active && engine.commandQueue.count == 0; i++) {
			press(-5); // 新游戏, the first entry of cfg.bin's menu
			waitFor(2000, () -> engine.commandQueue.count > 0 || !engine.subsystems[0].active);
		}
		if (!waitFor(10000, () -> engine.subsystems[4].active && engine.map.findSprite(0) != null)) {
			throw new AssertionError("no map");
		}
		// Runs the opening script and closes its boxes.
		settle();
		return engine;
	}

	/**
	 * Answers the sound question with its first entry and passes the title, each asked once a run
	 * (here once a JVM); fire is pressed again while a press came too early to be taken.
	 */
	void pastTheTitle() throws Exception {
		for (String step : new String[] { "soundChosen", "started" }) {
			// The flags are static on MenuScreen, so after the first launch in a JVM they stay
			// true and no key is pressed.
			for (int i = 0; i < 20 && !(Boolean) read(null, MenuScreen.class, step); i++) {
				Thread.sleep(300);
				press(-5);
			}
		}
		Thread.sleep(300);
	}

	/** True when no script step, box or black screen is pending. */
	static boolean idle(ScriptEngine engine) {
		return engine.commandQueue.count == 0 && engine.blackCount == 0 && engine.delayTicks == 0 && engine.dialog.isClosed();
	}

	/**
	 * Queues a script written as in event.bin ("cmd a b;cmd2 c;") and waits until it has run,
	 * closing each message box with fire as a player does.
	 */
	void run(String script) throws Exception {
		engine().pushValues(Utils.splitRecords(script, ';', ' '), false);
		settle();
	}

	/** Waits until the queued script has run, closing each message box with fire. */
	void settle() throws Exception {
		final ScriptEngine engine = engine();
		// Gives the loop time to take a just-queued script before idle is checked.
		Thread.sleep(100);
		long end = System.currentTimeMillis() + 15000;
		while (!idle(engine)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the script did not finish");
			}
			if (!engine.dialog.isClosed()) {
				press(-5);
			} else {
				Thread.sleep(20);
			}
		}
	}

	/**
	 * Ends the game loop and waits for its thread, so the next test's launch runs alone (the loop's
	 * end destroys the MIDlet and starts the emulator's launcher, which would take over a newer one).
	 */
	void close() throws Exception {
		Field running = GameCanvas.class.getDeclaredField("running");
		running.setAccessible(true);
		// Clearing running ends the loop; its thread is then found and joined.
		running.setBoolean(canvas, false);
		// The loop thread is found by its stack, a frame in GameCanvas.run.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().equals(GameCanvas.class.getName()) && frame.getMethodName().equals("run")) {
					thread.getKey().join(10000);
				}
			}
		}
		// Input is static, so its keys are cleared for the next start.
		Input.clear();
	}

	/**
	 * Presses and releases each MIDP key in turn, held for a few frames as a finger does, and waits until the
	 * game has taken it, so that a slow frame loses no press.
	 */
	void press(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			canvas.keyPressed(keyCode);
			// 150 ms holds the key over several frames.
			Thread.sleep(150);
			canvas.keyReleased(keyCode);
			// held returns to 0 only after the release has been dropped at a frame end, so the
			// game has seen the press.
			waitFor(3000, () -> (Integer) read(null, Input.class, "held") == 0);
			Thread.sleep(100);
		}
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
		// One last check after the deadline, so a condition that turns true right at the end still
		// counts.
		return condition.holds();
	}

	interface Condition {
		boolean holds() throws Exception;
	}
}
