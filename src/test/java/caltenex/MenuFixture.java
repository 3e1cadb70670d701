package caltenex;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the MIDlet once per test class and stops its thread; each test begins at the main menu
 * with a fresh store.
 */
abstract class MenuFixture {
	static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		screen = Game.start();
		// With the thread stopped, only Game.step moves the clock, so the state after each step is
		// repeatable.
		Game.stopThread();
	}

	@Before
	public void freshStoreAtMenu() throws Exception {
		Game.freshStore();
		Game.toMenu();
	}
}
