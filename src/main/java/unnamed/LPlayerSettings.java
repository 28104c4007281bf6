package unnamed;

import javax.microedition.rms.RecordStore;

/*
 * LPlayer's settings, in the record store "CONFIGS": record 1 the language code,
 * record 2 byte 0 the volume + 1 (0: not set), record 3 one byte for each other setting.
 */
public final class LPlayerSettings {

	private static RecordStore store;

	/** Opens the settings; the first run makes records 1 to 3. */
	public static void open() throws Exception {
		// true creates the store on the first run.
		store = RecordStore.openRecordStore("CONFIGS", true);
		while (store.getNumRecords() < 3) store.addRecord(new byte[0], 0, 0);
	}

	/** Closes the settings, which keeps them for the next run. */
	public static void close() {
		try {
			// After close, reads return their default and setSetting does nothing, because store
			// is null and the exceptions are caught.
			store.closeRecordStore();
		} catch (Exception e) {
		}
		store = null;
	}

	/** Record id of the store name as text, or def. The settings stay open (MicroEmulator closes a store at the first close). */
	public static String readSetting(String name, int id, String def) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				byte[] b = rs.getRecord(id);
				// An empty record gives null, so def.
				if (b != null) return new String(b, "UTF-8");
			} finally {
				// Opening "CONFIGS" again returns the open settings store, which must stay open.
				if (rs != store) rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return def;
	}

	/** Byte pos of settings record id, or def. */
	public static int readSetting(int id, int pos, byte def) {
		try {
			// The byte is sign-extended, e.g. a stored 0xFF returns -1. An empty record or a pos
			// past its end gives def.
			return store.getRecord(id)[pos];
		} catch (Exception e) {
			return def;
		}
	}

	public static int getSetting(int idx) {
		// One byte per setting in record 3; 0 when never set.
		return readSetting(3, idx, (byte) 0);
	}

	public static void setSetting(int id, byte[] data) {
		try {
			// Replaces the whole record; failures are dropped silently.
			store.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
		}
	}
}
