/*
 * Keeps nine settings, a high-score table and three single-byte values in a MIDP record store
 * named "Settings", seeding the records on first use. Each public method calls ensureStore to open
 * the store through the shared static rs, does one read or write, then calls closeStore. Record
 * IDs 1 to 9 hold settings, 10 holds the table, and 11 to 13 hold one byte each. Errors are
 * swallowed, and reads fall back to defaults.
 */
package caltenex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class SettingsStore {
	private static RecordStore rs = null;
	/**
	 * Number of setting records, and also the number of name/score rows in the table record.
	 */
	public static final int COUNT = 9;

	/**
	 * Writes writeUTF's two-byte length plus the name's bytes, then a four-byte int, so the
	 * default "empty"/1 setting becomes 2+5+4 = 11 bytes.
	 */
	private static byte[] serialize(Setting setting) {
		byte[] data = { 0 };
		try
		{
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DataOutputStream outputData = new DataOutputStream(outputStream);
			outputData.writeUTF(setting.name);
			outputData.writeInt(setting.value);
			outputData.close();
			data = outputStream.toByteArray();
		}
		catch (IOException e)
		{
		}
		return data;
	}

	private static void ensureStore() {
		try
		{
			if (rs == null)
			{
				rs = RecordStore.openRecordStore("Settings", true);
			}
			
			// Seeds only an empty store; a newly created store numbers records from 1, so these
			// adds get IDs 1 to 13 in order.
			if (rs.getNumRecords() == 0)
			{
				byte[] data = serialize(new Setting());
				
				for (int i = 0; i != COUNT; i++) {
					rs.addRecord(data, 0, data.length);
				}
				byte[] data2 = { 0 };
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				DataOutputStream outputData = new DataOutputStream(outputStream);
				// Each row is "--------" and 0, which is 2+8+4 = 14 bytes, so the table record
				// starts at 126 bytes.
				for (int i = 0; i != COUNT; i++) {
					String name = "--------";
					int score = 0;
					outputData.writeUTF(name);
					outputData.writeInt(score);
				}
				outputData.close();
				byte[] data3 = outputStream.toByteArray();
				rs.addRecord(data3, 0, data3.length);
				
				
				// Record 11 starts at 1, record 12 at 1 and record 13 at 0.
				byte[] data4 = { 1 };
				rs.addRecord(data4, 0, data4.length);

				//var zvuk ali dummy
				byte[] data5 = { 1 };
				rs.addRecord(data5, 0, data5.length);
				//tezavnost
				byte[] data6 = { 0 };
				rs.addRecord(data6, 0, data6.length);
				
			}
		}
		catch (Exception e)
		{
		}
	}

	public static Setting load(int index) {
		ensureStore();
		
		Setting setting = new Setting();
		try
		{
			// Index 0 to 8 maps to record IDs 1 to 9; on any failure the constructor's default
			// setting is returned.
			byte[] data = rs.getRecord(index + 1);
			DataInputStream inputData = new DataInputStream(new ByteArrayInputStream(data));
			setting.name = inputData.readUTF();
			setting.value = inputData.readInt();
			inputData.close();
		}
		catch (Exception e)
		{
		}

		closeStore();
		return setting;
	}

	public static void save(int index, Setting setting) {
		ensureStore();
		
		try
		{
			byte[] data = serialize(setting);
			rs.setRecord(index + 1, data, 0, data.length);
		}
		catch (Exception e)
		{
		}

		closeStore();
	}
	
	
	/**
	 * Clearing rs makes the next ensureStore reopen the store instead of reusing a closed handle.
	 */
	private static void closeStore() {
		try {
			if (rs != null) {
				rs.closeRecordStore();
				rs = null;
			}
		} catch (Exception e) {
		}
	}

	//high score
	public static Vector loadTable() {
		ensureStore();
		Vector settings = new Vector();
		try
		{
			byte[] data = rs.getRecord(10);
			DataInputStream inputData = new DataInputStream(new ByteArrayInputStream(data));
			// A pair is appended only after both of its fields are read, so the vector holds whole
			// name/Integer pairs: 18 elements on success, fewer or none on failure.
			for (int i = 0; i != COUNT; i++) {
				String name = inputData.readUTF();
				int score = inputData.readInt();
				settings.addElement(name);
				settings.addElement(new Integer(score));
			}
			inputData.close();
		}
		catch (Exception e)
		{
		}		
		closeStore();
		return settings;
	}

	public static void saveTable(Vector settings) {
		ensureStore();
		byte[] data = { 0 };
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DataOutputStream outputData = new DataOutputStream(outputStream);
			// Expects at least 18 elements that alternate a String name and an Integer score; row
			// i is read from positions i*2 and i*2+1.
			for (int i = 0; i != COUNT; i++) {
			String name = (String)settings.elementAt(i*2);
			int score = (Integer)settings.elementAt(i*2+1);
			outputData.writeUTF(name);
			outputData.writeInt(score);
			}
			outputData.close();
			data = outputStream.toByteArray();
		} catch (IOException e) {
		}
		try {
			rs.setRecord(10, data, 0, data.length);
		} catch (Exception e) {
		}

		closeStore();
	}

		//var zvuk ali dummy
		public static void saveByte11(byte zazvuk) {
		ensureStore();
		byte[] data = { 0 };
		data[0] = zazvuk;
		try {
			rs.setRecord(11, data, 0, data.length);
		} catch (Exception e) {
		}
			closeStore();
		}
	
	public static byte loadByte11() {
		ensureStore();
		byte[] data = { 0 };
		byte zazvuk;
		try {
		// Returns the first byte of record 11, or 0 if the store or record can't be read.
		data = rs.getRecord(11);
			zazvuk = data[0];
		} catch (Exception e) {	zazvuk = 0; }
			closeStore();
		return zazvuk;
	}
	//var tezavnost
	public static void saveByte12(byte zadetezavnost) {
		ensureStore();
		byte[] data = { 0 };
		data[0] = zadetezavnost;
		try {
			rs.setRecord(12, data, 0, data.length);
		} catch (Exception e) {
		}
		closeStore();
	}
		
	public static byte loadByte12() {
		ensureStore();
		byte[] data = { 0 };
		byte zadetezavnost;
		try {
			// Same read as record 11, applied to record 12, with 0 as the fallback.
			data = rs.getRecord(12);
			zadetezavnost = data[0];
		} catch (Exception e) {	zadetezavnost = 0; }
		closeStore();
		return zadetezavnost;
	}
	
	//vrsta igralca
	public static void saveByte13(byte vrsta) {
		ensureStore();
		byte[] data = { 0 };
		data[0] = vrsta;
		try {
			rs.setRecord(13, data, 0, data.length);
		} catch (Exception e) {
		}
		closeStore();
	}
		
	public static byte loadByte13() {
		ensureStore();
		byte[] data = { 0 };
		byte vrsta;
		try {
			data = rs.getRecord(13);
			vrsta = data[0];
		} catch (Exception e) {	vrsta = 0; }
		closeStore();
		return vrsta;
	}
	
}
