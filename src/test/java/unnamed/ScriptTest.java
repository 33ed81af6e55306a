/*
 * Feeds script text to the running game on a new game and checks the engine, map, sprite, audio
 * and hero state it leaves. `holds` tests a condition through an `if` that adds one coin. Each
 * test's phone is kept in a field so `close` shuts it even after a failure.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The script commands and the `if` evaluator, run by the game's loop on the town map. */
public class ScriptTest {
	/**
	 * Null until `newGame` runs; `close` then has nothing to shut.
	 */
	private Phone phone;
	private ScriptEngine engine;

	@After
	public void close() throws Exception {
		if (phone != null) {
			phone.close();
		}
	}

	private void newGame() throws Exception {
		phone = Phone.start();
		engine = phone.newGame();
	}

	/** Runs the condition in an `if` that adds 1 to the money, and tells whether it did. */
	private boolean holds(String condition) throws Exception {
		// Every true condition raises the money by 1, so callers must reread `engine.money` rather
		// than keep an earlier value.
		int money = engine.money;
		phone.run("if " + condition + ";money 1;end;");
		return engine.money > money;
	}

	@Test
	public void conditionsFollowPrecedenceBracketsAndNotAndIfsNest() throws Exception {
		newGame(); // 200 银币, three 回春药, the player at (7, 11)
		// `&` binds tighter than `|`: 1|(0&0) is 1, while brackets make (1|0)&0 equal 0.
		assertTrue(holds("1|0&0"));
		assertFalse(holds("(1|0)&0"));
		assertTrue(holds("!0&1"));
		assertFalse(holds("!(0|1)"));
		assertTrue(holds("2<3&3>2&!(2=3)"));
		assertTrue(holds("money>199&item[1,3]&!item[1,4]"));
		assertTrue(holds("x[0]=7&y[0]=11"));
		phone.run("random 1;");
		assertTrue(holds("random=0"));
		// An unbalanced bracket makes the condition false instead of failing.
		assertFalse(holds("(1"));
		assertFalse(holds("1)"));
		int money = engine.money;
		// A false outer `if` skips its nested `if` along with that block's `end`. Only the `money
		// 1` of the second block runs.
		phone.run("if 0;if 1;money 5;end;money 7;end;if 1;if 0;money 5;end;money 1;end;");
		assertEquals(money + 1, engine.money);
		// `halt` stops the script, so `money 9` never runs.
		phone.run("halt;money 9;");
		assertEquals(money + 1, engine.money);
	}

	@Test
	public void anUnknownOperandEndsTheProgram() throws Exception {
		newGame();
		// Pushed directly, not through `phone.run`: an unknown operand ends the MIDlet, and the
		// test waits for its context to disappear.
		engine.pushValues(Utils.splitRecords("if nothing;end;", ';', ' '), false);
		assertTrue(Phone.waitFor(3000, () -> MIDletBridge.getMIDletContext(phone.midlet) == null));
	}

	@Test
	public void spriteMapScreenAndPartyCommands() throws Exception {
		newGame();
		GameMap map = engine.map;
		GameSprite player = map.findSprite(0);
		// Sprite 9 is created at (10, 10), the player is moved to (10, 11), then `push 9` pushes
		// it one cell up to y 9.
		phone.run("csprite 9 x 10 10 2 0 2 2 4*2*2 1 still 0 0 0 16 24;msprite 0 10 11 0;push 9;");
		GameSprite sprite = map.findSprite(9);
		assertTrue(Phone.waitFor(2000, () -> sprite.posY == 9)); // pushed away from the player
		assertTrue(holds("x[9]=10&y[9]=9"));

		phone.run("caction 1 money,1/money,2/;saction 9 1;cserial 2 xmove,2/wait,99/;control 9 serial;sserial 9 2;");
		assertEquals(2, sprite.params.length);
		assertTrue(Phone.waitFor(3000, () -> sprite.posX == 12)); // walks its serial
		phone.run("control 9 manual;show 9 0;dserial;");
		assertTrue(sprite.playerControlled);
		assertFalse(sprite.alive);
		assertNull(((Object[]) Phone.read(engine, ScriptEngine.class, "serialSlots"))[2]);

		phone.run("backward;");
		assertTrue(Phone.waitFor(2000, () -> player.posY == 12 && player.direction == 2)); // one step back

		phone.run("map 2 5 5 3;pcenter 3 3 8;");
		// Base tiles are row-major, so cell (5, 5) is at index 5 * width + 5.
		assertEquals(3, map.baseTiles[5 * map.width + 5]);
		assertFalse(map.scrolling);
		assertNull(map.focusSprite);

		phone.run("flash 255 0 0 4;film 1;movie 1;mask 3;image /other/3.png 0 0;psound 1.mid -1;csound 50;delay 5;");
		assertTrue(engine.filmActive && engine.movieActive && engine.maskEnabled);
		assertEquals("1.mid", Audio.getInstance().currentName);
		Thread.sleep(500); // frames drawn with every effect on
		assertTrue((Boolean) Phone.read(phone.canvas, GameCanvas.class, "running"));
		phone.run("film 0;movie 0;mask 0;image;ssound;");
		assertFalse(engine.filmActive || engine.movieActive || engine.maskEnabled);
		assertNull(engine.imageName);
		assertNull(Audio.getInstance().currentName);
		// `ssound` stops the music but keeps the volume set by `csound 50`.
		assertEquals(50, Phone.read(Audio.getInstance(), Audio.class, "volume"));

		Hero suYu = (Hero) engine.players.elementAt(1);
		// With code 0 the hero is marked dead and stat (3, 0) drops to 0; code 5 clears the mark.
		phone.run("state 0 -2;");
		assertTrue(suYu.dead);
		assertEquals(0, suYu.getStat(3, 0));
		phone.run("state 5 -2;");
		assertFalse(suYu.dead);
		// `dplayer 1` removes the first hero, leaving the second hero at index 0.
		phone.run("levelup 100000;dplayer 1;");
		assertEquals(2, suYu.getStat(0, 0));
		assertEquals(1, engine.players.size());
		assertEquals(suYu, engine.players.elementAt(0));
	}
}
