/*
 * Runs against the MIDlet as the headless host starts it, with its own game thread still running.
 * The tests check start-up, a second startApp and exiting from the menu.
 */
package caltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name order runs hostResume first and menuExit last; menuExit must come last because it ends the
 * MIDlet the other tests need.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		screen = Game.start();
	}

	@Test
	public void hostStartsTheGameAtTheMainMenu() throws Exception {
		assertSame(Caltenex.getInstance(), MIDletBridge.getCurrentMIDlet());
		assertTrue(screen.getSprite("/ingame.png", 130).width > 0);
		assertEquals(2, Game.num("gameState"));
		assertSame(screen, Game.current());
	}

	@Test
	public void hostResumeKeepsTheGameThreadAndClock() throws Exception {
		Thread thread = screen.gameThread;
		// Waits until the running thread has moved the clock past 200 ms before calling startApp.
		while (GameScreen.gameTime < 200) {
			Thread.sleep(20);
		}
		long time = GameScreen.gameTime;
		MIDletBridge.getMIDletAccess(Caltenex.getInstance()).startApp();
		assertSame(thread, screen.gameThread);
		assertTrue(GameScreen.gameTime >= time);
	}

	@Test
	public void menuExitEndsTheMidlet() throws Exception {
		Game.stopThread();
		Game.choose(4);
		Game.fire();
		assertNotSame(Caltenex.getInstance(), MIDletBridge.getCurrentMIDlet());
	}
}
