package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Launch to the first map, as a player does it: intro, sound question, title, new game. */
public class StartTest {

	@Test
	public void newGameReachesTheMapWithThePlayerAtItsStartCell() throws Exception {
		final Phone phone = Phone.start();
		assertTrue("engine made", Phone.waitFor(5000, () -> phone.engine() != null));
		final ScriptEngine engine = phone.engine();
		// the three intro images, then the sound question of the title panel
		assertTrue("menu panel", Phone.waitFor(20000, () -> engine.subsystems[0].active && engine.subsystems[0].state == 1));
		Thread.sleep(300);
		phone.press(-5); // 开启声音
		Thread.sleep(300);
		phone.press(-5); // past the title
		Thread.sleep(300);
		phone.press(-5); // 新游戏, the first entry of cfg.bin's menu
		assertTrue("map panel", Phone.waitFor(10000, () -> engine.subsystems[4].active && engine.map.findSprite(0) != null));
		GameSprite player = engine.map.findSprite(0);
		assertEquals(7, player.posX);
		assertEquals(11, player.posY);
		assertEquals(2, engine.players.size());
		assertEquals("林风", ((Hero) engine.players.elementAt(0)).name);
	}
}
