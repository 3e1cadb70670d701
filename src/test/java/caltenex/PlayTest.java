/*
 * Plays levels with the game thread stopped, so only Game.step moves the clock. Tests write
 * records into GameScreen's private slot tables, which are flat int arrays of 7 ints per shot, 8
 * per car and 10 per traffic entry. Field 0 of each record holds a kind, or -1 when the slot is
 * free. After writing a record, a test steps 40 ms ticks until it resolves.
 */
package caltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class PlayTest extends MenuFixture {
	/** A new game from the menu, with nothing on the road. */
	private static void newGame() throws Exception {
		Game.newGame();
		clearRoad();
	}

	/** Stops new cars, traffic and items from coming, so that a test places its own. */
	private static void clearRoad() throws Exception {
		// Gaps of 462000 ms outlast any test, so only records the test places appear; tests call
		// this again after each restart.
		Game.set("spawnGap", 462000);
		Game.set("trafficGap", 462000);
	}

	@Test
	public void newGameShowsLevelOneThenAccelerates() throws Exception {
		Game.choose(0);
		// FIRE runs on its own thread so that this thread can poll gameState every 10 ms and catch
		// state 6.
		Thread key = new Thread() {
			public void run() {
				Game.fire();
			}
		};
		key.start();
		int splash = 0;
		for (int i = 0; i != 100 && splash != 6; i++) {
			Thread.sleep(10);
			splash = Game.num("gameState");
		}
		key.join();
		assertEquals(6, splash);
		Game.step(800);
		assertEquals(15, Game.num("gameState"));
		assertEquals(0, screen.currentLevel);
		assertEquals(0, Game.num("score"));
		assertEquals(3, Game.num("livesLeft"));
		// FIRE is still ignored 1200 ms after the menu FIRE, but at 1900 ms it starts play in
		// state 0; 1900 ms is the wait Game.newGame uses.
		Game.step(400);
		Game.fire();
		assertEquals(15, Game.num("gameState"));
		Game.step(700);
		Game.fire();
		assertEquals(0, Game.num("gameState"));
		// Counting from the start of play, roadMode is 4 at 2760 ms and 1 at 2840 ms, and speed
		// reaches 1000 by 5040 ms.
		Game.step(2760);
		assertEquals(4, Game.num("roadMode"));
		Game.step(80);
		assertEquals(1, Game.num("roadMode"));
		Game.step(2200);
		assertEquals(1000, Game.num("speed"));
	}

	@Test
	public void steeringMovesTheCarAndTheVergeSlowsIt() throws Exception {
		newGame();
		Game.step(5000);
		int x = Game.num("playerX");
		screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
		Game.step(200);
		assertTrue(Game.num("playerX") < x);
		screen.keyReleased(screen.getKeyCode(Canvas.LEFT));
		x = Game.num("playerX");
		Game.step(200);
		assertEquals(x, Game.num("playerX"));
		// Keys '6' and '4' steer like RIGHT and LEFT. Held left for 3 s, the car stops at playerX
		// 21 with speedPenalty 500 and speed 500. Once it is back past 28, the penalty clears
		// within 1200 ms.
		screen.keyPressed('6');
		Game.step(200);
		assertTrue(Game.num("playerX") > x);
		screen.keyReleased('6');

		screen.keyPressed('4');
		Game.step(3000);
		assertEquals(21, Game.num("playerX"));
		assertEquals(500, Game.num("speedPenalty"));
		assertEquals(500, Game.num("speed"));
		screen.keyReleased('4');
		screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
		Game.step(400);
		assertTrue(Game.num("playerX") > 28);
		screen.keyReleased(screen.getKeyCode(Canvas.RIGHT));
		Game.step(1200);
		assertEquals(0, Game.num("speedPenalty"));
		assertEquals(1000, Game.num("speed"));
		screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
		Game.step(3000);
		assertEquals(109, Game.num("playerX"));
		screen.keyReleased(screen.getKeyCode(Canvas.RIGHT));
	}

	@Test
	public void shotsHitTrafficAndItemsScore() throws Exception {
		newGame();
		// Shots fire when '5' is released, but none fires right after a new game. Two releases at
		// the same instant add only one shot.
		screen.keyReleased('5');
		assertEquals(0, shots());
		Game.step(5000);
		Game.set("carPosition", 64 << 6);
		int n = shots();
		GameScreen.gameTime += 300;
		screen.keyReleased('5');
		screen.keyReleased('5');
		assertEquals(n + 1, shots());

		int[] traffic = (int[]) Game.get("trafficSlots");
		Arrays.fill(traffic, 0, 10, 0);
		// Traffic slot 0 gets kind 1, with field 9 set to 2. A shot turns field 9 to 1 within 1 s,
		// but the 10 points come only when the slot is freed.
		traffic[0] = 1;
		traffic[1] = 150000;
		traffic[2] = (int) GameScreen.gameTime;
		traffic[8] = 2;
		traffic[9] = 2;
		for (int i = 0; i != 25 && traffic[9] == 2; i++) {
			Game.step(40);
		}
		assertEquals(1, traffic[9]);
		assertEquals(0, Game.num("score"));
		Game.step(1000);
		assertEquals(-1, traffic[0]);
		assertEquals(10, Game.num("score"));

		// Item kind 1 adds 20 points. After kind 2, two shots appear within 280 ms with no key
		// pressed.
		place(1);
		assertEquals(30, Game.num("score"));
		place(2);
		Arrays.fill((int[]) Game.get("shotSlots"), -1);
		Game.step(280);
		assertEquals(2, shots());

		int[] cars = (int[]) Game.get("vehicleSlots");
		// A hit on a car uses up the shot, so the car slot is freed before the shot is tried on
		// traffic.
		assertEquals(-1, shootThrough(cars, 8)[0]);
		cars[0] = -1;
		shootThrough(traffic, 10);
		assertEquals(1, traffic[9]);
	}

	/**
	 * Puts slot 0 of a car or traffic table (records of the given size), on screen under the hit
	 * point, between the two depths of a shot's last move, and checks for hits. Returns the shots.
	 */
	private static int[] shootThrough(int[] slots, int size) throws Exception {
		int[] shots = (int[]) Game.get("shotSlots");
		Arrays.fill(shots, -1);
		// The shot sits at screen point 64, 64 and moved from depth 60000 to 40000. The target's
		// box spans 0 to 128, and its depths of 50000 and 52000 lie between the shot's two depths.
		int[] shot = { 1, 0, 60000, (int) GameScreen.gameTime, 64, 64, 40000 };
		System.arraycopy(shot, 0, shots, 0, 7);
		int[] target = { 0, 50000, (int) GameScreen.gameTime, 0, 0, 128, 128, 52000, 0, 2 };
		// Car records take only 8 values, so the field 9 value of 2 reaches traffic records alone.
		System.arraycopy(target, 0, slots, 0, size);
		screen.checkShotCollisions();
		return shots;
	}

	@Test
	public void crashesCostLivesUntilTheFailScreen() throws Exception {
		newGame();
		Game.step(5000);
		Game.set("carPosition", 64 << 6);
		// While lives remain, a crash costs one and sets roadMode 2. A crash on the last life
		// opens the fail screen, state 1, with failReason 0.
		crash();
		assertEquals(2, Game.num("livesLeft"));
		assertEquals(2, Game.num("roadMode"));
		assertEquals(0, Game.num("gameState"));
		Game.set("livesLeft", 1);
		crash();
		assertEquals(1, Game.num("gameState"));
		assertEquals(0, screen.failReason);

		// The fail screen ignores keys at 1000 ms but takes them by 3100 ms. pauseChoice stops at
		// 1; choice 0 restarts the level and choice 1 quits to the menu.
		Game.step(1000);
		Game.action(Canvas.DOWN);
		Game.fire();
		assertEquals(1, Game.num("gameState"));
		assertEquals(0, Game.num("pauseChoice"));
		Game.step(2100);
		Game.action(Canvas.DOWN);
		Game.action(Canvas.DOWN);
		assertEquals(1, Game.num("pauseChoice"));
		Game.action(Canvas.UP);
		Game.fire();
		assertEquals(15, Game.num("gameState"));
		assertEquals(0, Game.num("score"));
		assertEquals(3, Game.num("livesLeft"));

		Game.step(1100);
		Game.fire();
		clearRoad();
		Game.step(5000);
		Game.set("carPosition", 64 << 6);
		Game.set("livesLeft", 1);
		crash();
		Game.step(3100);
		Game.action(Canvas.DOWN);
		Game.fire();
		assertEquals(2, Game.num("gameState"));
	}

	@Test
	public void levelEndsWithItsTargetOrTimeAndTheLastOneWins() throws Exception {
		newGame();
		finishTrack();
		assertEquals(1, Game.num("gameState"));
		assertEquals(1, screen.failReason);

		retry();
		// With levelScore 300 the level is won: state is 14, score is 500 and 1 is saved as the
		// next level. FIRE is taken only after 5100 ms.
		Game.set("levelScore", 300);
		finishTrack();
		assertEquals(14, Game.num("gameState"));
		assertEquals(500, Game.num("score"));
		assertEquals(1, SettingsStore.loadByte13());
		Game.step(4000);
		Game.fire();
		assertEquals(14, Game.num("gameState"));
		Game.step(1100);
		Game.fire();
		assertEquals(15, Game.num("gameState"));
		assertEquals(1, screen.currentLevel);

		Game.step(1100);
		Game.fire();
		// Jumping the clock 133000 ms fails the level on time, with failReason 2.
		GameScreen.gameTime += 133000;
		Game.step(40);
		assertEquals(1, Game.num("gameState"));
		assertEquals(2, screen.failReason);

		// Level 9 is won with no levelScore and saves 0. It then shows state 16 at level 0 before
		// FIRE brings up the name TextBox.
		screen.currentLevel = 9;
		retry();
		finishTrack();
		assertEquals(14, Game.num("gameState"));
		assertEquals(0, SettingsStore.loadByte13());
		Game.step(5100);
		Game.fire();
		assertEquals(16, Game.num("gameState"));
		assertEquals(0, screen.currentLevel);
		Game.step(2100);
		Game.fire();
		assertTrue(Game.current() instanceof TextBox);
	}

	/** Chooses retry on the fail screen once it takes keys, and starts the level again. */
	private static void retry() throws Exception {
		Game.step(3100);
		Game.fire();
		Game.step(1100);
		Game.fire();
		clearRoad();
	}

	/** Drives up to speed, then to the end of the track. */
	private static void finishTrack() throws Exception {
		Game.step(5000);
		// Setting distance 10 short of timeCap lets the next 40 ms tick reach the track's end.
		Game.set("distance", (Integer) Game.get("timeCap") - 10);
		Game.step(40);
	}

	@Test
	public void pauseStopsTheClockUntilResumedOrQuit() throws Exception {
		newGame();
		Game.step(5000);
		Game.press('7');
		assertEquals(13, Game.num("gameState"));
		long time = GameScreen.gameTime;
		// A real game thread runs for 300 ms; running is set first because stopThread cleared it.
		// The unchanged clock shows that pause holds it still.
		screen.running = true;
		screen.gameThread = new Thread(screen);
		screen.gameThread.start();
		Thread.sleep(300);
		Game.stopThread();
		assertEquals(time, GameScreen.gameTime);

		Game.action(Canvas.DOWN);
		Game.action(Canvas.UP);
		Game.fire();
		assertEquals(0, Game.num("gameState"));
		int distance = Game.num("distance");
		Game.step(200);
		assertTrue(Game.num("distance") > distance);
		Game.press('7');
		Game.action(Canvas.DOWN);
		Game.fire();
		assertEquals(2, Game.num("gameState"));
	}

	/** Puts a car in the middle lane just ahead and drives on until it has passed. */
	private static void crash() throws Exception {
		driveInto((int[]) Game.get("vehicleSlots"), 2);
	}

	private static int shots() throws Exception {
		int[] slots = (int[]) Game.get("shotSlots");
		int n = 0;
		for (int i = 0; i < slots.length; i += 7) {
			n += slots[i] == -1 ? 0 : 1;
		}
		return n;
	}

	/** Puts an item of the given kind on the road in front of the car and drives into it. */
	private static void place(int kind) throws Exception {
		int[] items = (int[]) Game.get("itemSlots");
		items[8] = 2;
		driveInto(items, kind);
	}

	/** Fills slot 0 of a table with an object just ahead and steps until it has passed the car. */
	private static void driveInto(int[] slots, int kind) throws Exception {
		slots[0] = kind;
		// Field 1 at 60000 puts the object just ahead, and field 2 stamps it with the current
		// time. 125 ticks allow it up to 5 s to reach the car.
		slots[1] = 60000;
		slots[2] = (int) GameScreen.gameTime;
		for (int i = 0; i != 125 && slots[0] != -1; i++) {
			Game.step(40);
		}
		assertEquals(-1, slots[0]);
	}
}
