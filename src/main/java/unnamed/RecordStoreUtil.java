/*
 * Static helpers for RMS stores: a string replace, saving and loading a whole list of strings in
 * record 1, and calls to list, probe, create and delete stores. writeRecords and readRecords share
 * one format of consecutive writeUTF strings, so a list saved by one reads back in order through
 * the other. Failures are swallowed, and methods return defaults instead of throwing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil
{

    /**
     * Replaces each non-overlapping occurrence of key, left to right. With key "ab", value "x" and
     * text "aabab", the loop yields "ax", then "axx" with nothing left over.
     */
    static String replaceAll(String key, String value, String text)
    {
        String temp = text;
        String ntemp = "";
        if (text.indexOf(key) > -1)
        {
        	while (temp.indexOf(key) > -1)
        	{
        		int st1 = temp.indexOf(key);
	        	try
	        	{
	        		ntemp = ntemp + temp.substring(0, st1);
	        		ntemp = ntemp + value;
	            	temp = temp.substring(st1 + key.length());
	            }
	            catch (Exception e) {}
	        }
	        ntemp = ntemp + temp; 
	        return ntemp;
        } else
        {
        	return text;
        }
    }
    
	public final static void writeRecords(String storeName, Vector records)
    {
		RecordStore rstore = null;
		try
		{
			ByteArrayOutputStream bouwt = new ByteArrayOutputStream();
            DataOutputStream duwt = new DataOutputStream(bouwt);
            // The store is created if absent, and the whole vector goes into one record.
            rstore = RecordStore.openRecordStore(storeName, true);
            
            for (int j = 0; j <= records.size() - 1; j++)
            {
                duwt.writeUTF((String)records.elementAt(j));
            }
			byte[] data = bouwt.toByteArray();
			// The first save adds record 1; later saves overwrite it.
			if (rstore.getNumRecords() < 1)
                 rstore.addRecord(data, 0, data.length);
            else
                 rstore.setRecord(1, data, 0, data.length);			 
		}
		catch (Exception e) {}
		try
		{
			rstore.closeRecordStore();
		} catch (Exception e) {}
	}

	public final static Vector readRecords(String storeName)
    {
		Vector records = new Vector();
		RecordStore rstore = null;
		try
		{
			byte[] data = null;
            rstore = RecordStore.openRecordStore(storeName, false);
            data = rstore.getRecord(1);
			DataInputStream inData = new DataInputStream(new ByteArrayInputStream(data));
			// The loop ends only when readUTF throws at the end of the data. That exception is
			// caught, so the strings read so far are returned. A missing store gives an empty
			// vector.
			while (1 == 1)
			    records.addElement(inData.readUTF());
		}
		catch (Exception e) {}
		try
		{
			rstore.closeRecordStore();
		} catch (Exception e) {}
		return records;
	}

    public static final String[] listStores()
    {
       String[] recordStores = new String[0];
       try
       {
            recordStores = RecordStore.listRecordStores();
            return recordStores;
       } catch (Exception e)
	   {
	     return recordStores;
	   }
    }

    // Returns true when the store cannot be opened, false when it opens.
    public static final boolean isMissing(String storeName)
    {
        boolean result = false;
		RecordStore rstore = null;
		try
		{
			// Opening without the create flag makes a missing store throw, which yields true. Any
			// other failure also counts as missing.
			rstore = RecordStore.openRecordStore(storeName, false);
            rstore.closeRecordStore();
            return false;
		}
		catch (Exception e) {result = true;}
		try
		{
			rstore.closeRecordStore();
		} catch (Exception e) {}
        return result;
    }

    public static final void create(String storeName)
    {
		RecordStore rstore = null;
		try
		{
			// The store is opened with create set and closed at once, so nothing is written.
			rstore = RecordStore.openRecordStore(storeName, true);
            rstore.closeRecordStore();
            return;
		}
		catch (Exception e) {}
		try
		{
			rstore.closeRecordStore();
		} catch (Exception e) {}
    }
	
    public final static void delete(String storeName)
    {
       try
       {
            // Deleting a missing or still-open store throws, and that is ignored.
            RecordStore.deleteRecordStore(storeName);
       } catch (Exception e) {}
    }
	
}
