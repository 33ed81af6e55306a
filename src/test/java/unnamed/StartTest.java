package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Launch to the first map, as a player does it: intro, sound question, title, new game. */
public class StartTest {

	@Test
	public void newGameReachesTheMapWithThePlayerAtItsStartCell() throws Exception {
		Phone phone = Phone.start();
		ScriptEngine engine = phone.newGame();
		GameSprite player = engine.map.findSprite(0);
		// This is the start cell (7, 11) that ScriptTest's position conditions rely on.
		assertEquals(7, player.posX);
		assertEquals(11, player.posY);
		// The game starts with two heroes, which the other tests count on.
		assertEquals(2, engine.players.size());
		assertEquals("林风", ((Hero) engine.players.elementAt(0)).name);
		phone.close();
	}
}
