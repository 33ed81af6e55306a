/*
 * Tests slot saves and loads from the map menu, their refusals, continuing from the title after a
 * restart, and the script's own `save`/`load` record, all by simulated key presses and script
 * text. A slot test first snapshots the engine with `saveGame`, then saves, alters nearly
 * everything, loads, and compares the bytes. Record stores outlive each test inside the JVM, so
 * `dropSaves` deletes them after every test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Slot saves (存档/读档, 继续游戏 on the title) and the script's carried-over save. */
public class SaveTest {

	/** The record stores are shared by the whole test JVM: a save left behind would change the title menu. */
	@After
	public void dropSaves() {
		// Every store these tests can write; deleting one that does not exist throws, which is
		// ignored.
		String[] names = { "record1", "record2", "record3", "time", "save" };
		for (int i = 0; i < names.length; i++) {
			try {
				RecordStore.deleteRecordStore(names[i]);
			} catch (Exception e) {
			}
		}
	}

	/** Everything a slot save holds, in saveGame's own full form. */
	private static byte[] state(ScriptEngine e) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The test expects `saveGame` to return null here; the bytes written to the stream are the
		// snapshot.
		assertNull(e.saveGame(0, new DataOutputStream(b)));
		return b.toByteArray();
	}

	/** In the map's menu, tab 4 (存档) or 5 (读档), then slot 1-3; returns the message shown. */
	private static String slot(Phone phone, final ScriptEngine e, int tab, int slot) throws Exception {
		// A press can be lost while the map is busy, so up to five presses are tried, each waiting
		// up to a second.
		for (int i = 0; i < 5 && !e.subsystems[1].active; i++) { // as a player presses again
			phone.press(-6);
			Phone.waitFor(1000, () -> e.subsystems[1].active);
		}
		assertTrue(e.subsystems[1].active);
		// The menu is a private field of the inventory screen, read by reflection.
		ItemListView menu = (ItemListView) Phone.read(e.subsystems[1], InventoryScreen.class, "menu");
		// Key -2 moves the cursor down (DOWN in ShopTest); at most 20 presses, stopping once tab
		// `tab` is under the cursor.
		for (int i = 0; i < 20 && menu.getStackCursor(0) != tab; i++) {
			phone.press(-2);
		}
		for (int i = 0; i < 3 && menu.depth == 0; i++) { // again if the menu's opening cleared the press
			phone.press(-5);
			Phone.waitFor(1000, () -> menu.depth > 0);
		}
		for (int i = 0; i < 20 && menu.getStackCursor(1) != slot - 1; i++) {
			phone.press(-2);
		}
		assertEquals(slot - 1, menu.getStackCursor(1));
		// Fires the slot until a dialog opens or the engine leaves subsystem 1. A successful load
		// switches `activeIndex` and shows no message, which is why it returns null.
		for (int i = 0; i < 3 && e.dialog.isClosed() && e.subsystems[1].active && menu.depth == 1; i++) {
			phone.press(-5);
			Phone.waitFor(3000, () -> !e.dialog.isClosed() || e.activeIndex != 1);
		}
		// The text is read before `settle`, while the dialog is still open.
		String text = e.dialog.isClosed() ? null : e.dialog.text;
		phone.settle();
		return text;
	}

	/**
	 * Slot 2 is saved, then party, magic, items, equipment, sprite, scene and hero stat are all
	 * changed. Loading slot 2 must reproduce the snapshot byte for byte.
	 */
	@Test
	public void aSlotSaveBringsBackEveryPartOnLoad() throws Exception {
		Phone phone = Phone.start();
		ScriptEngine e = phone.newGame();
		Hero lin = (Hero) e.players.elementAt(0);
		lin.setStat(3, 0, 50, true);
		phone.run("fplayer 2;magic 1 1 20;item 4 2;item 14 1;equip 1 14;trigger 1;splayer 1;sanimation 4*2*2;scene 0 9 10 3;stage 4 0;");
		byte[] saved = state(e);
		assertTrue(slot(phone, e, 4, 2).startsWith("成功"));
		// `timeStamps[0]` holds the last slot used, here 2, and `timeStamps[2]` that slot's time.
		assertEquals(2, e.timeStamps[0]);
		assertTrue(e.timeStamps[2] > 0);

		Assets.getEventScript(2);
		phone.run("jplayer 2;magic 1 0 20;item 4 -2;equip 1 14 0;money 999;splayer 0;sanimation 4*2*3;scene 1 10 1 0;stage 4 0;");
		lin = (Hero) e.players.elementAt(0);
		lin.setStat(3, 0, 9, true);
		assertNull(slot(phone, e, 5, 2));
		// Comparing `saveGame` output covers every saved part at once; the asserts below
		// spot-check single fields.
		assertArrayEquals(saved, state(e));
		GameSprite player = e.map.findSprite(0);
		assertEquals(0, e.map.mapId);
		assertEquals(9, player.posX);
		assertEquals(10, player.posY);
		assertEquals(3, player.direction);
		// `money 999` was run after the save, so 300 shows the money came from the save.
		assertEquals(300, e.money);
		assertEquals(2, Assets.getItem(4).count);
		assertEquals(1, Assets.getItem(14).reservedCount);
		assertEquals(1, e.players.size());
		assertEquals("sprite_1", player.shapeKey);
		assertTrue(e.subsystems[4].active);
		phone.close();
	}

	/**
	 * Scene 1 and cell (4, 9) of map 0 both refuse to save, so `record1` is never written. Loading
	 * empty slot 3 only shows a message.
	 */
	@Test
	public void saveRefusalsAndAnEmptySlot() throws Exception {
		Phone phone = Phone.start();
		ScriptEngine e = phone.newGame();
		phone.run("scene 1 10 1 0;stage 4 0;");
		assertEquals("此场景不能", slot(phone, e, 4, 1));
		phone.run("scene 0 4 9 0;stage 4 0;");
		assertEquals("此位置不能", slot(phone, e, 4, 1));
		assertNull(Utils.loadRecord("record1"));

		phone.run("money 5;stage 4 0;");
		assertEquals("无效存档", slot(phone, e, 5, 3));
		// 200 from the opening plus `money 5`; the failed load changed nothing.
		assertEquals(205, e.money);
		assertEquals(0, e.map.mapId);
		assertEquals(4, e.map.findSprite(0).posX);
		phone.close();
	}

	/**
	 * The save in slot 3 must survive a full restart: the title offers it and loads it. Money is
	 * 200 + 77 = 277.
	 */
	@Test
	public void continueFromTheTitleAfterARestart() throws Exception {
		Phone phone = Phone.start();
		ScriptEngine e = phone.newGame();
		phone.run("money 77;scene 0 9 10 1;stage 4 0;");
		assertTrue(slot(phone, e, 4, 3).startsWith("成功"));
		long played = e.timeStamps[3];
		phone.close();

		final Phone again = Phone.start();
		assertTrue(Phone.waitFor(5000, () -> again.engine() != null));
		final ScriptEngine next = again.engine();
		assertTrue(Phone.waitFor(20000, () -> next.subsystems[0].active && next.subsystems[0].state == 1));
		assertEquals(played, next.timeStamps[3]);
		again.pastTheTitle();
		// With a save present, the title cursor starts on row 1.
		assertTrue(Phone.waitFor(3000, () -> again.titleMenu() != null && again.titleMenu().getStackCursor(0) == 1)); // 继续游戏
		ItemListView titleMenu = again.titleMenu();
		// Depth 0 selects the title entry and depth 1 the preselected slot. Each level is retried
		// up to three times until its depth changes or the title closes.
		for (int level = 0; level < 2; level++) { // 继续游戏, then the last slot used; again if a press was lost
			final int depth = level;
			for (int i = 0; i < 3 && titleMenu.depth == depth && next.subsystems[0].active; i++) {
				again.press(-5);
				Phone.waitFor(1000, () -> titleMenu.depth != depth || !next.subsystems[0].active);
			}
		}
		assertTrue(Phone.waitFor(10000, () -> next.subsystems[4].active && next.map.findSprite(0) != null));
		again.settle();
		assertEquals(277, next.money);
		assertEquals(9, next.map.findSprite(0).posX);
		assertEquals(2, next.players.size());
		// The elapsed-time counter resumes from the saved time rather than from zero.
		assertTrue(Utils.getElapsedTime() >= played);
		again.close();
	}

	/**
	 * Reads the `save` record field by field: tag, party count and heroes, hidden count and
	 * heroes, one pair of bytes per item, then money with nothing after it.
	 */
	@Test
	public void theScriptSaveAndLoadCarryThePartyItemsAndMoney() throws Exception {
		Phone phone = Phone.start();
		ScriptEngine e = phone.newGame();
		((Hero) e.players.elementAt(0)).setStat(3, 0, 1, true);
		phone.run("fplayer 2;save;");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Utils.loadRecord("save")));
		in.readUTF(); // the tag that load skips
		assertEquals(1, in.readInt()); // party
		assertEquals(1, in.readInt());
		Hero lin = new Hero(1, false);
		lin.readFrom(in);
		// Stat (3, 0) was set to 1, yet the record holds it equal to stat (2, 3).
		assertEquals(lin.getStat(2, 3), lin.getStat(3, 0)); // refilled before saving
		assertEquals(1, in.readInt()); // hidden
		assertEquals(2, in.readInt());
		new Hero(2, false).readFrom(in);
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			// Item 1 has a first byte of 3, items 10 to 12 have 1, and all others 0. The second
			// byte is 1 only for items 10 to 12.
			assertEquals(i == 1 ? 3 : i == 10 || i == 11 || i == 12 ? 1 : 0, in.readByte());
			assertEquals(i >= 10 && i <= 12 ? 1 : 0, in.readByte());
		}
		assertEquals(200, in.readInt());
		assertEquals(-1, in.read());

		// `load` undoes the money, item and party changes: item 1 drops to 0 and returns to 3, and
		// hero 2 joined by `jplayer` is gone.
		phone.run("jplayer 2;dplayer 1;money 40;item 1 -3;item 5 1;load;");
		assertEquals(200, e.money);
		assertEquals(3, Assets.getItem(1).count);
		assertEquals(0, Assets.getItem(5).count);
		assertEquals(1, e.players.size());
		assertEquals(1, ((Hero) e.players.elementAt(0)).id);
		phone.close();
	}
}
