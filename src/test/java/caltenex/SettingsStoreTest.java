/*
 * Checks SettingsStore against the emulator's record store, which needs the MIDlet started once.
 * Each test deletes the "Settings" store first, so reads return the defaults until something is
 * saved.
 */
package caltenex;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsStoreTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		Game.stopThread();
	}

	@Before
	public void freshStore() throws Exception {
		Game.freshStore();
	}

	@Test
	public void freshStoreHoldsTheDefaults() {
		// The defaults are: every setting "empty" with value 1, every rank "--------" with score
		// 0, and the three bytes 1, 1 and 0.
		for (int i = 0; i != SettingsStore.COUNT; i++) {
			assertEquals("empty", SettingsStore.load(i).name);
			assertEquals(1, SettingsStore.load(i).value);
		}
		assertEquals(table("--------", 0), SettingsStore.loadTable());
		assertEquals(1, SettingsStore.loadByte11());
		assertEquals(1, SettingsStore.loadByte12());
		assertEquals(0, SettingsStore.loadByte13());
	}

	@Test
	public void eachRecordReadsBackWhatWasSavedAndLeavesTheOthers() {
		Setting setting = new Setting();
		setting.name = "speed";
		setting.value = 7;
		// Saving setting 4 must leave its neighbours, settings 3 and 5, at their defaults.
		SettingsStore.save(4, setting);
		SettingsStore.saveTable(table("ace", 90));
		SettingsStore.saveByte11((byte) 5);
		SettingsStore.saveByte12((byte) 6);
		SettingsStore.saveByte13((byte) 3);
		assertEquals("speed", SettingsStore.load(4).name);
		assertEquals(7, SettingsStore.load(4).value);
		assertEquals("empty", SettingsStore.load(3).name);
		assertEquals("empty", SettingsStore.load(5).name);
		assertEquals(table("ace", 90), SettingsStore.loadTable());
		assertEquals(5, SettingsStore.loadByte11());
		assertEquals(6, SettingsStore.loadByte12());
		assertEquals(3, SettingsStore.loadByte13());
	}

	/**
	 * Builds COUNT name, score pairs in the same shape that loadTable returns.
	 */
	private static Vector table(String name, int score) {
		Vector table = new Vector();
		for (int i = 0; i != SettingsStore.COUNT; i++) {
			table.addElement(name);
			table.addElement(new Integer(score));
		}
		return table;
	}
}
