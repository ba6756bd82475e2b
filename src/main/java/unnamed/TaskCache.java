/*
 * Caches up to twelve keyed byte arrays in the MIDP record store, listing their keys, versions and
 * record ids in a separate index record so entries survive restarts. Slots are kept in recency
 * order with slot 0 newest, and only slots 0 to 5 also hold their bytes in memory. Each public
 * cache method is synchronized and first calls loadIndex, which loads everything once. A negative
 * version skips the store and goes to a two-entry in-memory list, which getCached checks first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class TaskCache extends Thread {
	private static final String STORE = "taskui_cache";

	private static final String INDEX_STORE = "taskui_cache_index";

	private static boolean loaded = false;

	/**
	 * getCached and store move the touched key to slot 0 and shift the other slots back.
	 */
	private static String[] keys = new String[12];

	private static int[] versions = new int[12];

	/**
	 * Sized six, so only slots 0 to 5 have an in-memory copy.
	 */
	private static byte[][] data = new byte[6][];

	/**
	 * Record id in STORE for each slot: -1 after invalidate and 0 for a slot restored empty from
	 * the index.
	 */
	private static int[] recordIds = new int[12];

	/**
	 * Cleared for good once one insert write takes more than 1500 ms; after that, new keys get no
	 * record and the index is not saved for them.
	 */
	private static boolean writeEnabled = true;

	/**
	 * The two newest negative-version keys, index 0 newest; these are never written to the store.
	 */
	private static String[] pinnedKeys = new String[2];

	private static byte[][] pinnedData = new byte[2][];

	private static void loadIndex() {

		if (loaded)
			return;

		byte[] indexBytes;

		// The index holds twelve entries, each a UTF key, an int version and an int record id. An
		// exception stops reading at that entry and is ignored, and loaded is still set, so
		// loading is not retried.
		if ((indexBytes = GameWorld.loadRecord(INDEX_STORE)) != null) {
			try {
				DataInputStream indexIn = new DataInputStream(new ByteArrayInputStream(indexBytes));

				for (int i = 0; i < 12; i++) {
					keys[i] = indexIn.readUTF();
					if (keys[i].length() == 0) {
						keys[i] = null;
					}
					versions[i] = indexIn.readInt();
					recordIds[i] = indexIn.readInt();
				}

			} catch (Exception ex) {
			}

		}

		// Only the first six entries keep their data in memory
		for (int i = 0; i < 6; i++) {
			// An empty key is a free slot, which invalidate can leave between entries.
			if (keys[i] == null)
				continue;
			data[i] = readRecord(STORE, recordIds[i]);
		}

		loaded = true;
	}

	public static final synchronized byte[] getCached(String key) {
		loadIndex();

		if (key.equals(pinnedKeys[0])) {
			return pinnedData[0];
		}
		if (key.equals(pinnedKeys[1])) {
			return pinnedData[1];
		}

		for (int i = 0; i < 12; i++) {
			if (key.equals(keys[i])) {
				byte[] cached;

				if (i < 6) {
					cached = data[i];
				} else {
					// A slot past the in-memory part without a positive record id counts as a miss
					// and is not moved.
					if (recordIds[i] <= 0)
						return null;
					cached = readRecord(STORE, recordIds[i]);
				}

				// Move the hit to the front, shifting the newer entries back
				if (i > 0) {
					int id = recordIds[i];
					int version = versions[i];

					// For a hit at slot 7, slots 0 to 6 move to 1 to 7 and the hit takes slot 0.
					// Only data 0 to 4 shift, so the bytes of old slot 5 are dropped when it
					// becomes slot 6, which keeps nothing in memory.
					for (int j = i - 1; j >= 0; j--) {
						keys[j + 1] = keys[j];
						versions[j + 1] = versions[j];
						if (j < 5) {
							data[j + 1] = data[j];
						}
						recordIds[j + 1] = recordIds[j];
					}
					keys[0] = key;
					versions[0] = version;
					data[0] = cached;
					recordIds[0] = id;
				}

				return cached;
			}
		}

		return null;
	}

	public static final synchronized void store(String key, int version, byte[] dataBytes) {
		loadIndex();

		// Negative versions are only kept in memory
		if (version < 0) {
			pinnedKeys[1] = pinnedKeys[0];
			pinnedKeys[0] = key;
			pinnedData[1] = pinnedData[0];
			pinnedData[0] = dataBytes;
			return;
		}

		int newId = -1;
		int newSlot = -1;

		update: {
			// An existing key is updated in place and keeps its position. A slot without a record
			// (id -1) gets a new one. Either way the index below is saved with the new version.
			for (int i = 0; i < 12; i++) {
				if (key.equals(keys[i])) {
					versions[i] = version;
					if (i < 6) {
						data[i] = dataBytes;
					}
					newId = recordIds[i] = writeRecord(STORE, 12, recordIds[i], dataBytes);
					break update;
				}
			}

			// With no free slot, slot 11 (the least recent) is evicted and its record is
			// overwritten instead of a new record being added.
			for (int i = 0; i < 12; i++) {
				if (keys[i] == null) {
					newSlot = i;
					break;
				}
			}

			long writeStart = System.currentTimeMillis();

			if (writeEnabled) {
				if (newSlot == -1) {
					newId = writeRecord(STORE, 12, recordIds[11], dataBytes);
				} else {
					newId = writeRecord(STORE, 12, -1, dataBytes);
				}
			}

			if (newSlot == -1) {
				newSlot = 11;
			}

			// Stop writing to the record store when it is too slow
			if (System.currentTimeMillis() - writeStart > 1500L) {
				writeEnabled = false;
			}

			// For newSlot 3, slots 0 to 2 move to 1 to 3 over the free or evicted slot, and the
			// new key then takes slot 0.
			for (int i = newSlot - 1; i >= 0; i--) {
				keys[i + 1] = keys[i];
				versions[i + 1] = versions[i];
				if (i < 5) {
					data[i + 1] = data[i];
				}
				recordIds[i + 1] = recordIds[i];
			}
			keys[0] = key;
			versions[0] = version;
			data[0] = dataBytes;
			recordIds[0] = newId;
		}

		if (newId != -1) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);

				for (int i = 0; i < 12; i++) {
					// Slots without a positive id and a positive version are saved as empty, so a
					// version 0 entry is not restored after a reload.
					if (recordIds[i] > 0 && versions[i] > 0) {
						dos.writeUTF(keys[i] == null ? "" : keys[i]);
						dos.writeInt(versions[i]);
						dos.writeInt(recordIds[i]);

					} else {
						dos.writeUTF("");
						dos.writeInt(0);
						dos.writeInt(0);
					}
				}
				dos.flush();
				GameWorld.saveRecord(INDEX_STORE, bos.toByteArray());

			} catch (Exception ex) {
			}

		}

	}

	/**
	 * Removes the first slot holding key whose version differs from the given one and deletes its
	 * record; a matching version keeps the entry. The slot is left null, the index record is not
	 * rewritten, and pinned entries are untouched.
	 */
	public static final synchronized void invalidate(String key, int version) {
		loadIndex();

		for (int i = 0; i < 12; i++) {
			if (!key.equals(keys[i]) || versions[i] == version)
				continue;
			keys[i] = null;
			versions[i] = -1;
			if (i < 6) {
				data[i] = null;
			}
			deleteRecord(STORE, recordIds[i]);
			recordIds[i] = -1;
			break;
		}

	}

	/**
	 * Opens the named store, creating it if needed. It adds a record when recordId is -1 and
	 * otherwise replaces that record. It returns the new or given id, or -1 on any failure, and
	 * closes the store whenever it was opened.
	 */
	public static final int writeRecord(String name, int max, int recordId, byte[] data) {

		RecordStore rs = null;
		int outcome = -1;

		try {
			rs = RecordStore.openRecordStore(name, true);
			if (recordId == -1) {
				outcome = rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(recordId, data, 0, data.length);
				outcome = recordId;
			}

		} catch (Exception ex) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}

			}

		}

		return outcome;
	}

	/**
	 * Opens the store without creating it, so a missing store or record yields null.
	 */
	public static final byte[] readRecord(String name, int recordId) {

		RecordStore rs = null;
		byte[] data = null;

		try {
			rs = RecordStore.openRecordStore(name, false);
			data = rs.getRecord(recordId);

		} catch (Exception ex) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}

			}

		}

		return data;
	}

	public static final void deleteRecord(String name, int recordId) {

		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(name, false);
			rs.deleteRecord(recordId);

		} catch (Exception ex) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}

			}

		}

	}

}
