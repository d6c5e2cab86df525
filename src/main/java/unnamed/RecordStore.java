/*
 * Keeps the game's saved values (settings, progress, high scores) by key, and writes them all to
 * one record of the MIDP record store on flush; they are read back when the instance is first
 * used.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A single in-memory table of string values. Reads and writes touch only the table, and nothing
 * reaches the device until flush.
 */
public final class RecordStore {
	private static final String STORE_NAME = "settings";
	private static RecordStore instance;
	private final Hashtable values = new Hashtable();

	/**
	 * Creates the instance and loads it on the first call. Later calls return the same table, so
	 * unflushed writes are seen by every caller.
	 */
	public static final RecordStore getInstance() {
		if (instance == null) {
			instance = new RecordStore();
			instance.load();
		}
		return instance;
	}

	/**
	 * Reads record 1 as an int count followed by that many UTF key/value pairs, the format flush
	 * writes. The store is created if absent. Any failure is printed, and the pairs read so far
	 * are kept.
	 */
	private void load() {
		try {
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore
					.openRecordStore(STORE_NAME, true);
			try {
				if (store.getNumRecords() > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(
							store.getRecord(1)));
					for (int count = in.readInt(); count > 0; count--) {
						values.put(in.readUTF(), in.readUTF());
					}
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}

	public final int readInt(String key) {
		String value = readString(key);
		// A missing key yields Integer.MIN_VALUE, so it can be told apart from a saved 0. A stored
		// non-numeric string makes parseInt throw.
		return value == null ? Integer.MIN_VALUE : Integer.parseInt(value);
	}

	public final String readString(String key) {
		return (String) values.get(key);
	}

	public final void writeInt(String key, int value) {
		writeString(key, String.valueOf(value));
	}

	public final void writeString(String key, String value) {
		values.put(key, value);
	}

	/**
	 * Rewrites the whole table. Record 1 is replaced when present; otherwise the data is added as
	 * the first record, which RMS numbers 1, so load finds it.
	 */
	public final synchronized void flush() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(values.size());
			for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) values.get(key));
			}
			byte[] data = bytes.toByteArray();
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore
					.openRecordStore(STORE_NAME, true);
			try {
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}
}
