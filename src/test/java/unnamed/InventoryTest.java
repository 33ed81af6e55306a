package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The in-game menu (InventoryScreen), opened on the map with the right soft key and driven with
 * keys as a player does. Opening party: 林风 (剑士, 铁剑 and 皮甲 on, patk 18, HP 120) and 苏雨
 * (术士, 橡木杖 on, MP 50, knows 治愈术).
 */
public class InventoryTest {
	/**
	 * -7 is the right soft key: it opens the menu on the map and goes back inside it.
	 */
	private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, BACK = -7;

	private Phone phone;

	/** Also after a failure, so the next test's loop runs alone. */
	@After
	public void close() throws Exception {
		if (phone != null) {
			phone.close();
		}
	}

	private ScriptEngine open(String script) throws Exception {
		phone = Phone.start();
		ScriptEngine engine = phone.newGame();
		phone.run(script);
		// The right soft key opens the menu; subsystems[1] is the menu panel.
		phone.press(BACK);
		assertTrue(engine.subsystems[1].active);
		return engine;
	}

	private static Hero hero(ScriptEngine engine, int index) {
		return (Hero) engine.players.elementAt(index);
	}

	/** A list of the menu, by its field name in InventoryScreen. */
	private static Vector list(ScriptEngine engine, String name) throws Exception {
		return (Vector) Phone.read(engine.subsystems[1], InventoryScreen.class, name);
	}

	private static int idAt(Vector list, int index) {
		return ((ItemRef) list.elementAt(index)).id;
	}

	@Test
	public void equipReplacesAndUnequipsWithTheBonusAndTheReservedUnit() throws Exception {
		// a spare 铁剑 (剑士) and a spare 橡木杖 (术士 only)
		ScriptEngine engine = open("item 10 1;item 12 1;");
		Hero linFeng = hero(engine, 0);
		IconItem sword = Assets.getItem(10);
		// 26 is the base 18 plus the worn sword's 8; swapping it for an identical sword keeps it.
		assertEquals(26, linFeng.getStat(6));
		phone.press(DOWN, FIRE, FIRE); // 装备, 武器
		Vector candidates = list(engine, "filterItems");
		assertEquals(2, candidates.size()); // 卸下当前的装备 and the free 铁剑, not the 橡木杖
		assertEquals(10, idAt(candidates, 1));

		phone.press(DOWN, FIRE); // the spare 铁剑 replaces the one worn
		assertEquals(10, linFeng.equipSlots[0]);
		// The old worn unit is freed and the new one reserved, so one unit stays reserved.
		assertEquals(1, sword.reservedCount);
		assertEquals(26, linFeng.getStat(6));

		phone.press(FIRE, FIRE); // 武器, 卸下当前的装备
		assertEquals(0, linFeng.equipSlots[0]);
		assertEquals(0, sword.reservedCount);
		assertEquals(18, linFeng.getStat(6));

		phone.press(BACK, BACK); // back to the tabs, back to the map
		assertFalse(engine.subsystems[1].active);
		// Leaving the menu returns to the map panel, subsystems[4].
		assertTrue(engine.subsystems[4].active);
	}

	@Test
	public void goodsHealTheLivingOneOrAllAndReviveOnlyTheKnockedOut() throws Exception {
		ScriptEngine engine = open("item 2 1;item 3 1;");
		Hero linFeng = hero(engine, 0);
		Hero suYu = hero(engine, 1);
		linFeng.setStat(3, 0, 10, true);
		suYu.setStat(3, 0, 0, true);
		suYu.dead = true;
		phone.press(DOWN, DOWN, FIRE); // 物品: 回春药, 百草散, 还魂草
		Vector bag = list(engine, "bagItems");
		Vector targets = list(engine, "characters");
		assertEquals(3, bag.size());

		phone.press(FIRE); // 回春药: the living only
		assertEquals(1, targets.size());
		assertEquals(linFeng, targets.elementAt(0));
		phone.press(FIRE);
		// 10 plus the potion's 60.
		assertEquals(70, linFeng.getStat(3, 0));
		assertEquals(2, Assets.getItem(1).count);

		phone.press(DOWN, DOWN, FIRE); // 还魂草: the knocked-out only
		assertEquals(1, targets.size());
		assertEquals(suYu, targets.elementAt(0));
		phone.press(FIRE);
		assertFalse(suYu.dead);
		// A revive leaves the hero at 50 HP.
		assertEquals(50, suYu.getStat(3, 0));
		assertEquals(2, bag.size()); // used up, it leaves the bag

		phone.press(DOWN, FIRE, FIRE); // 百草散 on the whole side, one unit
		// Both end at their max HP, 120 and 85.
		assertEquals(120, linFeng.getStat(3, 0));
		assertEquals(85, suYu.getStat(3, 0));
		assertEquals(0, Assets.getItem(2).count);
		assertEquals(1, bag.size());
	}

	@Test
	public void castingOutsideBattleCostsTheCasterMpAndHealsTheTarget() throws Exception {
		ScriptEngine engine = open("");
		Hero linFeng = hero(engine, 0);
		Hero suYu = hero(engine, 1);
		linFeng.setStat(3, 0, 10, true);
		suYu.setStat(5, 0, 12, true);
		phone.press(DOWN, DOWN, DOWN, FIRE, RIGHT); // 魔法, 苏雨's page: 治愈术 (6 MP), 火球术 (8 MP)
		Vector skills = list(engine, "spellItems");
		assertEquals(2, skills.size());
		phone.press(FIRE, FIRE); // 治愈术 on 林风: 80 + matk 26 / 2
		// 12 minus the 6 MP of 治愈术.
		assertEquals(6, suYu.getStat(5, 0));
		// 10 + 80 + 13 = 103.
		assertEquals(103, linFeng.getStat(3, 0));
		// 6 MP is left, under 火球术's 8, so the list drops it.
		assertEquals(1, skills.size()); // 火球术 costs more than is left
		assertEquals(20, idAt(skills, 0));
	}

	@Test
	public void volumeIsKeptAndQuitEndsTheProgramAfterCancel() throws Exception {
		ScriptEngine engine = open("");
		Audio.getInstance().stop();
		phone.press(UP, UP, UP, FIRE, DOWN, FIRE); // 音量, 较小
		assertEquals(1, GameCanvas.volumeLevel);
		assertEquals(33, Phone.read(Audio.getInstance(), Audio.class, "volume"));
		assertEquals("0.mid", Audio.getInstance().currentName); // the town music again

		phone.press(DOWN, DOWN, FIRE, DOWN, FIRE); // 退出, 取消
		assertTrue(engine.subsystems[1].active);
		assertNotNull(MIDletBridge.getMIDletContext(phone.midlet));
		phone.press(FIRE, FIRE); // 退出, 确定
		assertTrue(Phone.waitFor(3000, () -> MIDletBridge.getMIDletContext(phone.midlet) == null));
		// The saved config keeps volume level 1; the store is deleted and the level set to 2 so
		// later tests start from that.
		assertEquals(1, Utils.loadRecord("config")[0]);
		RecordStore.deleteRecordStore("config");
		GameCanvas.volumeLevel = 2;
	}
}
