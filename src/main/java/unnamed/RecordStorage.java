/*
 * A key/value store kept in one RMS record store. Record 1 holds an index of (record id, key)
 * pairs, and each value lives in a record of its own. The constructor loads that index into the
 * parallel vectors keys and recordIds, whose positions must stay aligned. put and remove update
 * both vectors and rewrite record 1 whenever a key is added or dropped. Each access opens and
 * closes the store, and RMS exceptions are rethrown unchecked.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordStorage
{

	public RecordStorage(String storeName)
	{
		this.storeName = storeName;
		keys = new Vector();
		recordIds = new Vector();
		load();
	}

	public final int size()
	{
		return keys.size();
	}

	public final boolean contains(String key)
	{
		return indexOf(key) != -1;
	}

	public final byte[] getBytes(String key)
	{
		// An unknown key returns null without opening the store.
		int index = indexOf(key);
		if(index == -1)
		{
			return null;
		} else
		{
			try
			{
				RecordStore storage = RecordStore.openRecordStore(storeName, false);
				byte data[];
				try
				{
					data = storage.getRecord(recordId(index));
				}
				finally
				{
					storage.closeRecordStore();
				}
				return data;
			}
			catch(Throwable thrown)
			{
				// sneakyThrow throws by itself; the outer throw only tells the compiler that this
				// branch cannot fall through.
				throw sneakyThrow(thrown);
			}
		}
	}

	public final String getString(String key)
		throws UnsupportedEncodingException
	{
		byte data[] = getBytes(key);
		return data != null ? new String(data, "UTF-8") : null;
	}

	public final int getInt(String key)
	{
		// A missing key passes null on to MiscUtils.bytesToInt.
		return MiscUtils.bytesToInt(getBytes(key));
	}

	public final long getLong(String key)
	{
		return MiscUtils.bytesToLong(getBytes(key));
	}

	public final void put(String key, byte val[])
	{
		try
		{
			RecordStore storage = RecordStore.openRecordStore(storeName, false);
			try
			{
				// A null value is stored as an empty record of length 0.
				int length = val == null ? 0 : val.length;
				int index = indexOf(key);
				if(index == -1)
				{
					// A new key gets its value record first, then the key and its id are appended
					// at the same position in both vectors, and then the index is rewritten. An
					// existing key only overwrites its own record, so the index stays unchanged.
					int recordId = storage.addRecord(val, 0, length);
					keys.addElement(key);
					recordIds.addElement(new Integer(recordId));
					saveIndex(storage);
				} else
				{
					storage.setRecord(recordId(index), val, 0, length);
				}
			}
			finally
			{
				storage.closeRecordStore();
			}
		}
		catch(Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	public final void putString(String key, String value)
		throws UnsupportedEncodingException
	{
		put(key, value != null ? value.getBytes("UTF-8") : null);
	}

	public final void putInt(String key, int value)
	{
		put(key, MiscUtils.intToBytes(value));
	}

	public final void putLong(String key, long value)
	{
		put(key, MiscUtils.longToBytes(value));
	}

	public final boolean remove(String key)
	{
		int index = indexOf(key);
		if(index == -1)
		{
			return false;
		} else
		{
			try
			{
				RecordStore storage = RecordStore.openRecordStore(storeName, false);
				try
				{
					// If deleteRecord throws, the vectors are left untouched. Otherwise both
					// entries are removed at the same index so the vectors stay aligned, and the
					// shrunk index is saved.
					storage.deleteRecord(recordId(index));
					keys.removeElementAt(index);
					recordIds.removeElementAt(index);
					saveIndex(storage);
				}
				finally
				{
					storage.closeRecordStore();
				}
				return true;
			}
			catch(Throwable thrown)
			{
				throw sneakyThrow(thrown);
			}
		}
	}

	private final int recordId(int index)
	{
		return ((Integer)recordIds.elementAt(index)).intValue();
	}

	private final int indexOf(String key)
	{
		if(key != null)
		{
			// The scan is linear and ignores case, so "Name" and "name" are one key. A null key
			// never matches.
			for(int i = 0; i < keys.size(); i++)
				if(key.equalsIgnoreCase((String)keys.elementAt(i)))
					return i;

		}
		return -1;
	}

	private final void saveIndex(RecordStore storage)
	{
		try
		{
			if(storage == null)
				return;
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			try
			{
				// Each entry is written as a 4-byte id followed by writeUTF's 2-byte length and
				// the key bytes. For example, id 2 with key "a" becomes 00 00 00 02 00 01 61.
				for(int i = 0; i < keys.size(); i++)
				{
					String key = (String)keys.elementAt(i);
					int id = ((Integer)recordIds.elementAt(i)).intValue();
					dataOut.writeInt(id);
					dataOut.writeUTF(key);
				}

			}
			finally
			{
				MiscUtils.closeOutputStream(byteOut);
			}
			byte data[] = byteOut.toByteArray();
			// After load, record 1 normally exists; the addRecord branch only covers a store that
			// has been emptied.
			if(storage.getNumRecords() > 0)
				storage.setRecord(1, data, 0, data.length);
			else
				storage.addRecord(data, 0, data.length);
		}
		catch(Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	private final void load()
	{
		try
		{
			// The store is created if absent. An empty store gets a zero-length record 1, so value
			// records never take id 1.
			RecordStore storage = RecordStore.openRecordStore(storeName, true);
			try
			{
				if(storage.getNumRecords() > 0)
				{
					byte data[] = storage.getRecord(1);
					if(data != null && data.length > 0)
					{
						ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
						DataInputStream dataIn = new DataInputStream(byteIn);
						try
						{
							// The do-while reads at least one entry, and the length check above
							// keeps an empty index from reaching readInt.
							do
							{
								int id = dataIn.readInt();
								String key = dataIn.readUTF();
								keys.addElement(key);
								recordIds.addElement(new Integer(id));
							} while(dataIn.available() > 0);
						}
						finally
						{
							MiscUtils.closeInputStream(byteIn);
						}
					}
				} else
				{
					storage.addRecord(null, 0, 0);
				}
			}
			finally
			{
				storage.closeRecordStore();
			}
		}
		catch(Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to a type variable is unchecked, so it raises no ClassCastException and the
		// original throwable propagates as-is.
		throw (T)thrown;
	}

	private String storeName;
	private Vector keys;
	private Vector recordIds;
}
