package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The map as a player meets it (town = scene 0, field = scene 1, as in src/main/resources/scene). */
public class MapTest {

	/** Holds a key for ms, as a finger does, then waits for the step under way to end. */
	private static void hold(Phone phone, int keyCode, long ms) throws Exception {
		phone.canvas.keyPressed(keyCode);
		Thread.sleep(ms);
		phone.canvas.keyReleased(keyCode);
		// 400 ms lets the step started during the hold finish before the test reads the position.
		Thread.sleep(400);
	}

	@Test
	public void walkingStopsAtWallsSlidesRoundACornerTheCameraFollowsAndSoftKeysOpenTheMenu() throws Exception {
		Phone phone = Phone.start();
		ScriptEngine engine = phone.newGame();
		GameSprite player = engine.map.findSprite(0);
		phone.run("msprite 0 7 7 0;"); // below the middle of the wall row (6..8, 6)
		hold(phone, -1, 500);
		assertEquals(7, player.posX);
		assertEquals(7, player.posY);
		phone.run("msprite 0 8 7 0;"); // below its end: slides right, then goes on up
		hold(phone, -1, 300);
		assertEquals(9, player.posX);
		assertTrue(player.posY < 7);
		// The field is larger than the screen. (A command after scene keeps run waiting while the
		// scene loads.)
		phone.run("scene 1 10 12 0;scenter 0;");
		// Keeps this short walk from rolling an encounter, unlike -1 below.
		engine.map.eventDelay = 100;
		int offsetY = engine.map.offsetY;
		player = engine.map.findSprite(0);
		hold(phone, -1, 300);
		assertTrue(player.posY < 12);
		assertTrue(engine.map.offsetY > offsetY);
		// The camera centres the player; with screen height 320 and pixelY 200 the offset is 160 -
		// 200 - 12 = -52.
		assertEquals(Config.screenHeight / 2 - player.pixelY - 12, engine.map.offsetY);
		// Both soft keys, -7 then -6, open the menu; stage 4 0 returns to the map before the next.
		for (int key = -7; key <= -6; key++) {
			phone.press(key);
			assertTrue(Phone.waitFor(2000, () -> engine.activeIndex == 1));
			phone.run("stage 4 0;");
		}
		phone.close();
	}

	@Test
	public void bumpingTheElderTalksOncePerBumpAndTheChoiceBranches() throws Exception {
		Phone phone = Phone.start();
		ScriptEngine engine = phone.newGame();
		GameSprite elder = engine.map.findSprite(1);
		phone.run("msprite 0 4 4 3;"); // right of the elder, facing him
		hold(phone, -3, 300);
		assertEquals(1, elder.shapeType); // he turns to the player
		// Fire reads the talk until its options appear, at most 20 presses.
		for (int i = 0; i < 20 && engine.dialog.optionsText == null; i++) {
			phone.press(-5);
		}
		// The options take keys only once the text is fully shown.
		Phone.waitFor(2000, () -> !engine.dialog.revealing);
		phone.press(-4); // 再想想
		phone.settle();
		assertEquals(1, engine.choice);
		assertEquals(0, Assets.getItem(30).count);
		Thread.sleep(1000);
		assertTrue(Phone.idle(engine)); // the talk does not start again
		assertEquals(2, elder.shapeType); // and he faces down again
		hold(phone, -3, 300);
		// Bumping again starts the talk anew; settle answers with the first option.
		phone.settle(); // 愿意, the first option
		assertEquals(0, engine.choice);
		assertEquals(1, Assets.getItem(30).count);
		phone.close();
	}

	@Test
	public void theChestCellRewardsOnceTheDoorLoadsTheFieldAndAnEventStepRollsNoEncounter() throws Exception {
		Phone phone = Phone.start();
		ScriptEngine engine = phone.newGame();
		GameSprite player = engine.map.findSprite(0);
		assertNull(engine.map.getEventAt((short) 7, (short) 11));
		assertEquals("scene", ((String[]) engine.map.getEventAt((short) 7, (short) 14)[0])[0]);
		int money = engine.money;
		phone.run("msprite 0 11 8 2;");
		// The second pass checks the chest pays once: money and item count do not grow.
		for (int i = 0; i < 2; i++) { // onto the chest cell (11, 9), off and on again
			hold(phone, -2, 150);
			phone.settle();
			assertEquals(9, player.posY);
			assertEquals(money + 100, engine.money);
			assertEquals(1, Assets.getItem(3).count);
			hold(phone, -1, 150);
		}
		phone.run("msprite 0 7 13 2;");
		hold(phone, -2, 150); // the door (7, 14)
		Phone.waitFor(3000, () -> !engine.dialog.isClosed()); // the field's name, once it has loaded
		phone.settle();
		assertEquals(1, engine.map.mapId);
		player = engine.map.findSprite(0);
		assertEquals(10, player.posX);
		assertEquals(1, player.posY);
		phone.run("msprite 0 12 3 0;state 1 0;");
		engine.map.eventDelay = -1; // the next step rolls an encounter
		hold(phone, -1, 150); // the spring (12, 2): its event runs instead
		phone.settle();
		assertEquals(2, player.posY);
		assertEquals(4, engine.activeIndex);
		assertEquals(120, ((Hero) engine.players.elementAt(0)).getStat(3, 0));
		hold(phone, -2, 150); // a plain cell: the encounter comes
		assertTrue(Phone.waitFor(3000, () -> engine.activeIndex == 3));
		phone.close();
	}

	@Test
	public void theMapPassesOverASpriteWithoutItsImageAndDrawsAnAnimatedTileFrameByFrame() throws Exception {
		Phone phone = Phone.start();
		ScriptEngine engine = phone.newGame();
		phone.run("csprite 9 x 1 1 2 0 2 2 4*2*2 99 still 0 0 0 16 24;"); // no /sprite/99.png ships
		// Ending the loop keeps its thread from drawing or updating while the test does.
		phone.close(); // from here the test draws the frames itself
		GameMap map = engine.map;
		Image screen = Image.createImage(Config.screenWidth, Config.screenHeight);
		map.paint(screen.getGraphics());
		// A 1x1 map whose tile is -1, animation 1: one tick each of frame 1 and frame 0 (nothing).
		map.readMap(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, 1, 0, 0, 0, 1, 2, -1, 0, 1, 2, 1, 1, 0 })));
		// With no sprites and the camera at 0, the pixel at (8, 8) shows only the tile.
		map.activeSprites.removeAllElements();
		map.focusSprite = null;
		map.offsetX = map.offsetY = 0;
		map.onActiveChanged(true);
		int[] pixel = new int[1];
		for (int tick = 0; tick < 2; tick++) {
			map.update();
			map.paint(screen.getGraphics());
			screen.getRGB(pixel, 0, 1, 8, 8, 1, 1);
			// The mask drops the alpha byte before comparing colours.
			assertEquals(tick == 0 ? 0x8b5a2b : 0, pixel[0] & 0xFFFFFF); // the placeholder's colour, then black
		}
	}
}
