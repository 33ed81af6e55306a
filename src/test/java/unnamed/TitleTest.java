package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import engine.GameMIDlet;

/** The title and main menu (MenuScreen): sound question, volume, option, help, quit, kept settings. */
public class TitleTest {

	/**
	 * This is set by the overridden destroyApp, so quitting can be observed.
	 */
	private boolean destroyed;

	@After
	public void reset() throws Exception {
		// The stored settings and the statics are put back, so the next test launches with
		// defaults and no sound question.
		try {
			RecordStore.deleteRecordStore("config");
		} catch (Exception e) {
		}
		GameCanvas.volumeLevel = 2;
		GameCanvas.soundOn = true;
		set(MenuScreen.class, "soundChosen", Boolean.TRUE);
		set(MenuScreen.class, "started", Boolean.TRUE);
	}

	private static void set(Class c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A new launch with this saved volume level, up to the sound question (asked once a run). */
	private Phone launch(int level) throws Exception {
		// The saved level is set as a static before launch, and both flags are cleared so the
		// sound question is asked again.
		GameCanvas.volumeLevel = level;
		set(MenuScreen.class, "soundChosen", Boolean.FALSE);
		set(MenuScreen.class, "started", Boolean.FALSE);
		Phone.host();
		Phone phone = Phone.start(new GameMIDlet() {
			public void destroyApp(boolean unconditional) {
				destroyed = true;
			}
		});
		assertTrue(Phone.waitFor(5000, () -> phone.engine() != null));
		final ScriptEngine e = phone.engine();
		assertTrue(Phone.waitFor(20000, () -> e.subsystems[0].active && e.subsystems[0].state == 1));
		Thread.sleep(300);
		return phone;
	}

	/** Moves the cursor of the list at this depth to row and fires it. */
	private static void pick(Phone phone, int depth, int row) throws Exception {
		final ItemListView menu = phone.titleMenu();
		assertTrue(Phone.waitFor(2000, () -> menu.depth == depth));
		// Presses are capped, so a missing row fails at the assertion instead of hanging.
		for (int i = 0; i < 20 && menu.getStackCursor(depth) != row; i++) {
			phone.press(-2);
		}
		assertEquals(row, menu.getStackCursor(depth));
		phone.press(-5);
		Thread.sleep(200);
	}

	/** Fires the main-menu entry with this cfg.bin action code. */
	private static void entry(Phone phone, int code) throws Exception {
		int row = 0;
		// This searches by action code. A code with no entry runs past the array and throws.
		while (GameData.entryLengths[row] != code) {
			row++;
		}
		pick(phone, 0, row);
	}

	@Test
	public void quitSavesTheSettingsEndsTheLoopAndDestroysTheMidletAndTheNextStartReadsThem() throws Exception {
		Phone phone = launch(2);
		phone.pastTheTitle(); // 开启声音, then past the title
		entry(phone, 3); // 音量设置
		pick(phone, 1, 1); // 较小
		entry(phone, 7); // 联网方式
		pick(phone, 1, 0); // 直连
		Object screen = Phone.read(phone.engine().subsystems[0], SceneSwitcher.class, "current");
		entry(phone, 11); // 退出游戏
		assertTrue(Phone.waitFor(2000, () -> destroyed));
		assertFalse((Boolean) Phone.read(phone.canvas, GameCanvas.class, "running"));
		// cloudX is read twice, 300 ms apart. If it is unchanged, the menu no longer ticks.
		Object cloud = Phone.read(screen, MenuScreen.class, "cloudX");
		Thread.sleep(300);
		assertEquals(cloud, Phone.read(screen, MenuScreen.class, "cloudX")); // no more ticks
		phone.close(); // its thread has ended before the next launch
		GameCanvas.volumeLevel = 2; // the statics of a fresh run
		GameCanvas.soundOn = true;
		phone = Phone.start();
		// Because the statics were reset, 1 and false can only come from the settings saved on
		// quit.
		assertEquals(1, GameCanvas.volumeLevel);
		assertFalse(GameCanvas.soundOn);
		phone.close();
	}

	@Test
	public void theSoundQuestionProposesTheSavedChoiceAndSetsTheVolume() throws Exception {
		// Each pair is a saved level and its expected volume. Volume is 33 per level, so 0 gives 0
		// and 1 gives 33.
		int[][] levelVolume = { { 0, 0 }, { 1, 33 } }; // a saved 关闭 proposes 关闭声音, any other level 开启声音
		for (int i = 0; i < levelVolume.length; i++) {
			Phone phone = launch(levelVolume[i][0]);
			phone.press(-5);
			assertEquals(levelVolume[i][1], Phone.read(Audio.getInstance(), Audio.class, "volume"));
			assertEquals(levelVolume[i][0], GameCanvas.volumeLevel);
			phone.close();
		}
		Phone phone = launch(0);
		phone.press(-1); // 开启声音 at level 0 raises the level to 中等
		phone.press(-5);
		// Level 2 gives 2 × 33 = 66.
		assertEquals(66, Phone.read(Audio.getInstance(), Audio.class, "volume"));
		assertEquals(2, GameCanvas.volumeLevel);
		phone.close();
	}

	@Test
	public void helpShowsItsTextAndFireGoesBack() throws Exception {
		Phone phone = launch(2);
		phone.pastTheTitle();
		entry(phone, 9); // 游戏帮助
		Thread.sleep(300);
		int[] px = new int[200 * 280];
		// This scans a 200 by 280 area starting at (20,20). Any pure white pixel, with alpha
		// ignored, counts as text.
		Utils.images[0].getRGB(px, 0, 200, 20, 20, 200, 280);
		boolean text = false;
		for (int i = 0; i < px.length; i++) {
			text |= (px[i] & 0xFFFFFF) == 0xFFFFFF;
		}
		assertTrue("help text drawn over the panel", text);
		phone.press(-5);
		assertTrue(Phone.waitFor(1000, () -> phone.titleMenu().depth == 0));
		phone.close();
	}
}
