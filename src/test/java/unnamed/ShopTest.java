package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The shop (script `shop`, panel 2), driven with the keys a player presses. */
public class ShopTest {
	/**
	 * These are the key codes for fire, down and the back soft key.
	 */
	private static final int FIRE = -5, DOWN = -2, BACK = -7;

	/** The opening gives 200 银币 and three 回春药 (item 1, 30 银币). */
	@Test
	public void buyingTakesThePriceAndAddsOneThenBackReturnsToTheMap() throws Exception {
		Phone phone = Phone.start();
		ScriptEngine engine = phone.newGame();
		phone.run("shop 0 1 14;");
		assertTrue(engine.subsystems[2].active);
		phone.press(FIRE); // 回春药
		phone.press(FIRE); // 购买
		// 200 - 30 = 170.
		assertEquals(170, engine.money);
		assertEquals(4, Assets.getItem(1).count);
		phone.press(BACK);
		assertTrue(engine.subsystems[4].active && !engine.subsystems[2].active);
		phone.close();
	}

	@Test
	public void buyingIsRefusedWithTooLittleMoneyAndAtTheCap() throws Exception {
		Phone phone = Phone.start();
		ScriptEngine engine = phone.newGame();
		phone.run("item 1 5;shop 0 1 14;");
		phone.press(DOWN);
		phone.press(FIRE); // 疾风护符 costs 400
		assertEquals("银币不足", engine.dialog.text);
		phone.settle();
		phone.press(DOWN);
		// 3 + 5 = 8 are held, and the cap is 9.
		phone.press(FIRE); // 回春药, 8 held: the ninth may be bought
		phone.press(FIRE);
		assertEquals(9, Assets.getItem(1).count);
		phone.press(FIRE); // but not a tenth
		assertEquals("已达该物品上限", engine.dialog.text);
		phone.settle();
		assertEquals(9, Assets.getItem(1).count);
		// Only the one purchase was paid: 200 - 30.
		assertEquals(170, engine.money);
		phone.close();
	}

	/** 铁剑 (item 10, 200 银币) is equipped once: only a second unit is for sale. */
	@Test
	public void sellingPaysSixtyPercentOfFreeUnitsOnly() throws Exception {
		Phone phone = Phone.start();
		ScriptEngine engine = phone.newGame();
		// There are now two units of item 10, one of them equipped.
		phone.run("item 10 1;shop 1;");
		assertEquals("[1, 10]", sellList(engine));
		phone.press(DOWN);
		phone.press(FIRE); // 铁剑
		phone.press(FIRE); // 卖出
		// 60% of 200 is 120, so the money is 200 + 120.
		assertEquals(320, engine.money);
		assertEquals(1, Assets.getItem(10).count);
		assertEquals("[1]", sellList(engine)); // the equipped unit stays
		phone.press(FIRE); // 回春药
		phone.press(FIRE);
		// 60% of 30 is 18, so the money is 320 + 18.
		assertEquals(338, engine.money);
		assertEquals(2, Assets.getItem(1).count);
		phone.close();
	}

	/** The ids the sell list offers. */
	private static String sellList(ScriptEngine engine) throws Exception {
		Vector refs = (Vector) Phone.read(engine.subsystems[2], ShopScreen.class, "slotItems");
		Vector ids = new Vector();
		for (int i = 0; i < refs.size(); i++) {
			ids.addElement(Integer.valueOf(((ItemRef) refs.elementAt(i)).id));
		}
		return ids.toString();
	}
}
