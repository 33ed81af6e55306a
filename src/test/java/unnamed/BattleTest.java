package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;

import com.npc.lib.SMSLib;

/**
 * The battle (BattleScene, panel 3), started with the script's `fight` and driven with keys as a
 * player does: the command menu (攻击, 魔法, 物品, 逃跑), '*' for automatic attacks and '#' for
 * automatic flight. Turns go by speed: 林风 12, 山贼头目 (enemy 6, 160 HP, flees never) 11, 苏雨 10,
 * 青皮史莱姆 (enemy 3, 40 HP) 8.
 */
public class BattleTest {
	/**
	 * Raw MIDP codes as Input.mask reads them: -1..-5 arrows and fire, 42 is '*' and 35 is '#'.
	 */
	private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, STAR = 42, HASH = 35;

	private Phone phone;
	private ScriptEngine engine;
	private Hero linFeng, suYu;

	@After
	public void close() throws Exception {
		// Resets the payment answer so a paid answer set by one test does not reach the next.
		SMSLib.answer(0);
		if (phone != null) {
			phone.close();
		}
	}

	private void start() throws Exception {
		phone = Phone.start();
		play();
	}

	/** From the title to the map, then to the field. */
	private void play() throws Exception {
		engine = phone.newGame();
		phone.run("scene 1 10 1 2;scenter 0;"); // the field, where fights happen (its images)
		linFeng = (Hero) engine.players.elementAt(0);
		suYu = (Hero) engine.players.elementAt(1);
	}

	private Object field(String name) throws Exception {
		// subsystems[3] is the battle panel; its state is private and read by reflection.
		return Phone.read(engine.subsystems[3], BattleScene.class, name);
	}

	/** The length of one of the battle's message queues. */
	private int queued(String name) throws Exception {
		return ((RingBuffer) field(name)).count;
	}

	/** Starts the fight and reads its opening (the enemies, 进入战斗, the boss's words) with fire. */
	private void begin(String fight) throws Exception {
		engine.pushValues(Utils.splitRecords(fight, ';', ' '), false);
		assertTrue(Phone.waitFor(10000, () -> engine.subsystems[3].active));
		long end = System.currentTimeMillis() + 20000;
		// activeActor stays null until the opening messages are read, and each needs a fire press.
		while (field("activeActor") == null) {
			assertTrue(System.currentTimeMillis() < end);
			if (queued("popupMessages") > 0 || !engine.dialog.isClosed()) {
				phone.press(FIRE);
			} else {
				Thread.sleep(20);
			}
		}
	}

	/** Waits for a hero's command menu and returns the hero, or null once the fight is decided. */
	private Hero turn() throws Exception {
		// Keys are pressed only when no action, banner or log message is pending, so they reach
		// the command menu.
		assertTrue(Phone.waitFor(30000, () -> {
			Hero actor = (Hero) field("activeActor");
			return (Boolean) field("battleOver") || actor != null && !actor.enemy && (Integer) field("action") == 0
					&& (Integer) field("bannerTimer") == 0 && queued("logMessages") == 0;
		}));
		return (Boolean) field("battleOver") ? null : (Hero) field("activeActor");
	}

	/**
	 * Waits for the end of the fight and reads its closing messages with fire (battleOver is set
	 * before finishBattle queues them).
	 */
	private void finish() throws Exception {
		assertTrue(Phone.waitFor(60000, () -> (Boolean) field("battleOver")));
		assertTrue(Phone.waitFor(20000, () -> {
			if (queued("popupMessages") > 0) {
				phone.press(FIRE);
			}
			return !engine.subsystems[3].active;
		}));
	}

	/** Waits until that panel is on (a fight's closing script switches after the battle is off). */
	private boolean shows(int panel) throws Exception {
		return Phone.waitFor(5000, () -> engine.subsystems[panel].active);
	}

	/** Waits for the game-over screen (the panel is on before its screen is built). */
	private boolean gameOver() throws Exception {
		return Phone.waitFor(5000,
				() -> Phone.read(engine.subsystems[0], SceneSwitcher.class, "current") instanceof ResultScreen);
	}

	/** Waits for the box starting with text and closes it with fire, on its first option or after keys. */
	private void reply(String text, int... keys) throws Exception {
		assertTrue(Phone.waitFor(30000, () -> !engine.dialog.isClosed() && engine.dialog.text.startsWith(text)));
		String shown = engine.dialog.text;
		if (keys.length > 0) {
			assertTrue(Phone.waitFor(10000, () -> !engine.dialog.revealing)); // the options take keys
			phone.press(keys);
		}
		// Reference comparison: the loop stops when the box closes or shows another text object.
		while (!engine.dialog.isClosed() && engine.dialog.text == shown) { // not the next box
			phone.press(FIRE);
		}
	}

	/** At 1 HP the party falls to the boss before it can win; terrain 1 (random fights) asks. */
	private void loseAndAskToRevive(int... answer) throws Exception {
		phone.run("state 1 -1;");
		begin("fight 1 1 1 1 6;");
		phone.press(STAR); // automatic attacks
		reply("全队倒下了"); // 支付2元即可让全体同伴当场复活
		reply("是否复活？", answer); // 复活, or 取消 after RIGHT
	}

	/**
	 * 800 experience, 300 银币 and a sure 疾风护符 (item 14); 林风 made level 2 with 750 to go, 苏雨
	 * at level 1 needs 378. Then a slime's 60 reaches neither new threshold (1146 and 750).
	 */
	@Test
	public void wonFightPaysExperienceMoneyAndDropsThenLevelsUpAndTeachesSkills() throws Exception {
		start();
		linFeng.setStat(0, 0, 2, true);
		linFeng.setStat(1, 0, 750, true);
		begin("fight 0 0 3 1 6 哼，不自量力！&;"); // the boss fight of scene 1
		assertEquals(linFeng, turn());
		// The flight fails here, so the turn stays with 林风 and his menu comes back.
		phone.press(UP, FIRE); // 逃跑: not from this fight
		assertEquals(linFeng, turn());
		int casts = 0;
		for (Hero hero; (hero = turn()) != null;) {
			if (hero == suYu) { // 火球术 (the menu keeps her last choices)
				phone.press(casts++ == 0 ? new int[] { DOWN, FIRE, DOWN, FIRE, FIRE } : new int[] { FIRE, FIRE, FIRE });
			} else {
				phone.press(FIRE, FIRE); // 攻击
			}
		}
		finish();
		assertEquals(1, engine.result);
		assertTrue(shows(4));
		// 200 at the start plus the 300 reward.
		assertEquals(500, engine.money);
		assertEquals(1, Assets.getItem(14).count);
		assertEquals(3, linFeng.getStat(0, 0));
		assertEquals(50, linFeng.getStat(1, 4)); // 800 - 750 carried over
		assertEquals(25, linFeng.skills[1]); // 旋风斩, learned at level 3
		assertEquals(2, suYu.getStat(0, 0));
		assertEquals(44, suYu.getStat(1, 4)); // 800 % 378
		assertEquals(22, suYu.skills[2]); // 复苏术, learned at level 2
		assertEquals(90, suYu.getStat(3, 0)); // max HP 85 + 85*3/60 + 1, refilled
		assertEquals(53, suYu.getStat(5, 0)); // max MP 50 + 50*3/56 + 1, refilled
		begin("fight 0 0 1 1 3;");
		phone.press(STAR);
		finish();
		assertEquals(1, engine.result);
		assertEquals(3, linFeng.getStat(0, 0));
		assertEquals(2, suYu.getStat(0, 0));
		// 44 plus the slime's 60, still under the 750 threshold.
		assertEquals(104, suYu.getStat(1, 4));
	}

	@Test
	public void goodsAreUsedUpOnTheTargetAndASkillCostsTheCasterItsMp() throws Exception {
		start();
		linFeng.setStat(3, 0, 10, true);
		begin("fight 0 0 1 1 3;");
		assertEquals(linFeng, turn());
		phone.press(DOWN, DOWN, FIRE, FIRE, FIRE); // 物品, 回春药, on 林风
		assertEquals(suYu, turn());
		// 10 plus the potion's 60.
		assertEquals(70, linFeng.getStat(3, 0));
		assertEquals(2, Assets.getItem(1).count);
		phone.press(DOWN, FIRE, DOWN, FIRE, FIRE); // 魔法, 火球术 (8 MP): 50 + 26 - 1 kills the slime
		finish();
		assertEquals(1, engine.result);
		// 50 minus the 8 MP of 火球术.
		assertEquals(42, suYu.getStat(5, 0));
		assertEquals(20, linFeng.getStat(5, 0));
		// 200 at the start plus the slime's 12.
		assertEquals(212, engine.money);
		assertEquals(60, suYu.getStat(1, 4));
		assertEquals(1, suYu.getStat(0, 0));
	}

	/** The boss in a random fight (terrain 1, mode 1), as he never flees first and ends it. */
	@Test
	public void fleeingARandomFightEndsItWithoutRewards() throws Exception {
		start();
		begin("fight 1 1 1 1 6;");
		phone.press(HASH); // each hero tries to flee, 60 percent a try
		finish();
		assertEquals(0, engine.result);
		assertTrue(shows(4));
		// Money, experience and the drop all stay at their starting values.
		assertEquals(200, engine.money);
		assertEquals(0, linFeng.getStat(1, 4));
		assertEquals(0, Assets.getItem(14).count);
	}

	/**
	 * A lost scripted fight (terrain 0) goes back to its script on the map. A lost random one asks
	 * to revive, and unpaid (the stand-in's answer) it ends on the game-over screen, then the title.
	 * 取消 ends it there too, even after an earlier paid payment.
	 */
	@Test
	public void aLostFightReturnsToTheScriptOrUnpaidEndsTheGameThenTheTitle() throws Exception {
		start();
		phone.run("state 1 -1;");
		begin("fight 0 0 3 1 6 哼，不自量力！&;");
		phone.press(STAR);
		finish();
		assertEquals(0, engine.result);
		assertTrue(shows(4));
		assertTrue(linFeng.dead && suYu.dead);
		loseAndAskToRevive();
		finish();
		assertEquals(0, engine.result);
		assertTrue(shows(0));
		assertEquals(2, engine.subsystems[0].state);
		assertTrue(gameOver()); // 游戏结束, 林风 dead
		// After the game-over screen the canvas builds a new engine and shows its title menu
		// (state 1).
		assertTrue(Phone.waitFor(20000, () -> phone.engine() != engine && phone.engine() != null
				&& phone.engine().subsystems[0].active && phone.engine().subsystems[0].state == 1));
		// The payment below writes the shared saved counters, so they are put back afterwards.
		int limit = Utils.loadInt("limit"), verify = Utils.loadInt("verify");
		try {
			play();
			// Answer 1 makes the payment paid.
			SMSLib.answer(1);
			phone.run("payment 1 250 7;"); // the trader's herbs, paid
			// RIGHT moves to 取消, which ends the game even after the paid payment above.
			loseAndAskToRevive(RIGHT);
			finish();
			assertEquals(0, engine.result);
			assertTrue(linFeng.dead && suYu.dead);
			assertTrue(shows(0));
			assertTrue(gameOver());
		} finally {
			Utils.saveInt("limit", limit);
			Utils.saveInt("verify", verify);
		}
	}

	@Test
	public void aPaidReviveRaisesThePartyAndTheFightGoesOn() throws Exception {
		start();
		int limit = Utils.loadInt("limit");
		try {
			SMSLib.answer(1);
			loseAndAskToRevive();
			assertTrue(Phone.waitFor(10000, () -> !linFeng.dead && !suYu.dead));
			assertEquals(50, linFeng.getStat(3, 0)); // as 还魂草 (item 3) does
			assertEquals(50, suYu.getStat(3, 0));
			// A paid revive adds 200 to the saved limit counter.
			assertEquals(limit + 200, Utils.loadInt("limit"));
			assertTrue(turn() != null); // a hero's command menu, not the end
		} finally {
			Utils.saveInt("limit", limit);
		}
	}
}
