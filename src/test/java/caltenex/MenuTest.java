/*
 * Checks menu navigation, the help screen, high-score entry and continue, starting from the
 * fixture's state: the thread is stopped, the menu is shown as gameState 2 and the store is empty.
 * Choosing an item shows state 5 first, then its screen's own state once 800 ms of steps have
 * passed.
 */
package caltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class MenuTest extends MenuFixture {
	@Test
	public void menuWrapsAndOpensEachScreen() throws Exception {
		Game.set("menuIndex", 0);
		Game.action(Canvas.LEFT);
		assertEquals(4, Game.num("menuIndex"));
		Game.action(Canvas.RIGHT);
		assertEquals(0, Game.num("menuIndex"));
		// Each pair maps a menu item to the state its screen opens in: item 1 opens 7, item 2
		// opens 8 and item 3 opens 3. From each screen, FIRE returns to the menu within 1200 ms.
		int[][] screens = { { 1, 7 }, { 2, 8 }, { 3, 3 } };
		for (int[] s : screens) {
			Game.choose(s[0]);
			Game.fire();
			assertEquals(5, Game.num("gameState"));
			Game.step(800);
			assertEquals(s[1], Game.num("gameState"));
			Game.fire();
			Game.step(1200);
			assertEquals(2, Game.num("gameState"));
		}
	}

	@Test
	public void helpScrollIsClamped() throws Exception {
		Game.choose(1);
		Game.fire();
		Game.step(800);
		// Five presses are more than the scroll range, so menuScroll clamps at 2 going down and at
		// 0 going up.
		for (int i = 0; i != 5; i++) {
			Game.action(Canvas.DOWN);
		}
		assertEquals(2, Game.num("menuScroll"));
		for (int i = 0; i != 5; i++) {
			Game.action(Canvas.UP);
		}
		assertEquals(0, Game.num("menuScroll"));
	}

	@Test
	public void highScoreIsEnteredAtItsRank() throws Exception {
		play(150);
		quitFromPause();
		enterName("ace");
		play(100);
		quitFromPause();
		enterName("");
		// The table holds name, score pairs, best first, in 18 entries. The empty name is stored
		// as "noname", and unused ranks hold "--------" and 0.
		Vector table = SettingsStore.loadTable();
		assertEquals(18, table.size());
		assertEquals("ace", table.elementAt(0));
		assertEquals(150, table.elementAt(1));
		assertEquals("noname", table.elementAt(2));
		assertEquals(100, table.elementAt(3));
		assertEquals("--------", table.elementAt(4));
		assertEquals(0, table.elementAt(17));

		// A score of 0 earns no rank, so no TextBox comes up and the stored table stays as it was.
		play(0);
		quitFromPause();
		assertSame(screen, Game.current());
		assertEquals(2, Game.num("gameState"));
		assertEquals(table, SettingsStore.loadTable());
	}

	@Test
	public void continueOpensTheSavedLevelAfterARestart() throws Exception {
		SettingsStore.saveByte13((byte) 3);
		// The canvas as the MIDlet's constructor builds it on the next start.
		Game.screen = new GameScreen();
		Game.screen.initGame();
		try {
			assertEquals(2, Game.num("gameState"));
			// With a saved level, item 11 comes first in the menu; choose matches item values, not
			// positions.
			assertEquals(11, ((byte[]) Game.get("menuItems"))[0]);
			Game.choose(11);
			Game.fire();
			Game.step(800);
			assertEquals(15, Game.num("gameState"));
			assertEquals(3, Game.screen.currentLevel);
			assertEquals(0, Game.num("score"));
			assertEquals(3, Game.num("livesLeft"));
		} finally {
			// Puts the fixture's canvas back in both places, so that later tests drive it and not
			// the canvas built here.
			Game.screen = screen;
			GameScreen.instance = screen;
		}
	}

	/** Starts a new game from the menu and sets the score that it ends with. */
	private void play(int score) throws Exception {
		Game.newGame();
		assertEquals(0, Game.num("gameState"));
		Game.set("score", score);
	}

	private void quitFromPause() {
		// '7' pauses; DOWN then FIRE picks the second pause option, which quits.
		Game.press('7');
		Game.action(Canvas.DOWN);
		Game.fire();
	}

	private void enterName(String name) throws Exception {
		TextBox box = (TextBox) Game.current();
		assertEquals(2, Game.num("gameState"));
		box.setString(name);
		screen.commandAction((Command) Game.get("enterCmd"), box);
		assertSame(screen, Game.current());
	}
}
