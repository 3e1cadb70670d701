package caltenex;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless launcher, then drives the canvas with
 * keys and steps the game clock itself.
 */
class Game {
	static GameScreen screen;
	static Graphics g;

	/** Starts the MIDlet as the host does and waits for the canvas to be shown. */
	static GameScreen start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "caltenex.Caltenex" });
		// At most 100 polls of 50 ms, 5 s in all; on timeout it goes on without failing.
		for (int i = 0; i != 100 && (Caltenex.getInstance() == null || display().getCurrent() == null); i++) {
			Thread.sleep(50);
		}
		screen = GameScreen.instance;
		// An off-screen 128 by 128 image, so that step can paint without the host.
		g = Image.createImage(128, 128).getGraphics();
		return screen;
	}

	/** Stops the game thread, so that only the test moves the clock. */
	static void stopThread() throws Exception {
		// The flag is cleared before the wake-up, so a thread woken from waiting on the screen
		// sees it; the join waits at most 2 s.
		screen.running = false;
		synchronized (screen) {
			screen.notifyAll();
		}
		screen.gameThread.join(2000);
	}

	/** Deletes the settings store, so that the next call finds it fresh. */
	static void freshStore() throws Exception {
		// The read comes before the delete; deleteRecordStore throws when no store by that name
		// exists.
		SettingsStore.loadByte13();
		RecordStore.deleteRecordStore("Settings");
	}

	/** Goes back to the main menu, through the transition. */
	static void toMenu() {
		screen.setState((byte) 2);
		step(800);
	}

	static Display display() {
		return Display.getDisplay(Caltenex.getInstance());
	}

	/** The Display's current screen, once the host has handled the events queued before. */
	static Displayable current() throws Exception {
		final Object done = new Object();
		// The lock is taken before the runnable is posted, so its notify cannot come before the
		// wait and be lost.
		synchronized (done) {
			display().callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(2000);
		}
		return display().getCurrent();
	}

	/** Advances gameTime in 40 ms ticks, with an update and a paint on each. */
	static void step(int ms) {
		// A partial tick counts whole: step(50) runs two ticks and adds 80 ms, and step(0) runs
		// none.
		for (int t = 0; t < ms; t += 40) {
			GameScreen.gameTime += 40;
			screen.update();
			screen.paint(g);
		}
	}

	static void press(int keyCode) {
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
	}

	static void action(int gameAction) {
		press(screen.getKeyCode(gameAction));
	}

	static void fire() {
		action(Canvas.FIRE);
	}

	/** Moves RIGHT through the main menu until the given item is selected. */
	static void choose(int item) throws Exception {
		// At most six presses, one more than the five items the menu wraps over; an item not in
		// the menu leaves the selection where it stopped.
		for (int i = 0; i != 6 && ((byte[]) get("menuItems"))[num("menuIndex")] != item; i++) {
			action(Canvas.RIGHT);
		}
	}

	/** Starts a new game from the main menu and plays past the level-info screen. */
	static void newGame() throws Exception {
		choose(0);
		fire();
		step(1900);
		fire();
	}

	static Object get(String name) throws Exception {
		return field(name).get(screen);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(screen, value);
	}

	private static Field field(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
