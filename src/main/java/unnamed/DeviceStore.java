package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements a device store which persists previously scanned devices
 * into the RMS.
 */
public final class DeviceStore extends BaseStore {
    // BEGIN COLLECTION_DECL
    /**
     * Collection of record IDs for each stored device.
     */
    private Vector recordIds;
    // END COLLECTION_DECL

    // BEGIN LIFECYCLE_DECL
    /**
     * Default constructor.
     */
    public DeviceStore() {
        // Must exist before loadRecords runs, because loading appends one record ID for each
        // device it accepts.
        recordIds = new Vector();
        loadRecords();
    }
    // END LIFECYCLE_DECL

    // BEGIN DATA_DECL
    /**
     * Inserts a device into this store.
     */
    public final boolean add(BluetoothDeviceInfo device) {
        // The rollback calls below remove the last element, so they undo this insertion only as
        // long as super.add appends the device at the end.
        if (super.add(device)) {
            final RecordStore rms_store = openStore();
            if (rms_store == null) {
                super.remove(size() - 1);
                return false;
            }
            try {
                final byte[] bytes = BluetoothDeviceInfo.toBytes(device);
                if (bytes == null) {
                    super.remove(size() - 1);
                    return false;
                }
                final int recId = rms_store.addRecord(bytes, 0, bytes.length);
                // recordIds runs parallel to the base list: index i in both refers to the same
                // device and its RMS record.
                recordIds.addElement(new Integer(recId));
                return true;
            } catch (final Exception ex) {
                super.remove(size() - 1);
                return false;
            } finally {
                closeStore(rms_store);
            }
        }
        return false;
    }

    /**
     * Removes a device from this list.
     */
    public final boolean remove(int index) {
        // The RMS record is deleted first. Both lists change only after deleteRecord succeeds, so
        // a failure leaves memory and storage in step.
        if (index >= 0 && index < size()) {
            final RecordStore rms_store = openStore();
            if (rms_store == null) {
                return false;
            }
            try {
                final int recId = ((Integer) recordIds.elementAt(index)).intValue();
                rms_store.deleteRecord(recId);
                recordIds.removeElementAt(index);
                return super.remove(index);
            } catch (final Exception ex) {
                return false;
            } finally {
                closeStore(rms_store);
            }
        }
        return false;
    }

    /**
     * Resets this store: all records are removed.
     */
    protected final void reset() {
        // Memory is cleared first, then the whole record store is dropped. The next openStore call
        // recreates it empty.
        clearRecords();
        deleteStore();
    }
    // END DATA_DECL

    // BEGIN RECORDS_DECL
    /**
     * Clears the contents of this list.
     */
    private final void clearRecords() {
        super.reset();
        recordIds.removeAllElements();
    }

    /**
     * Reads the content of the store.
     *
     * @return true if operation succeeded; false otherwise.
     */
    private final boolean loadRecords() {
        final RecordStore rms_store = openStore();
        if (rms_store == null) {
            return false;
        }
        // parse data
        try {
            // load data from store
            final RecordEnumeration enumer = rms_store.enumerateRecords(null, null, false);
            while (enumer.hasNextElement()) {
                final int recId = enumer.nextRecordId();
                final BluetoothDeviceInfo device = BluetoothDeviceInfo.fromBytes(rms_store.getRecord(recId));
                // Records that fail to decode or that the base list rejects are skipped. They stay
                // in RMS, but their IDs are not tracked.
                if (device != null && super.add(device)) {
                    recordIds.addElement(new Integer(recId));
                }
            }
            return true;
        } catch (final Exception ex) {
            return false;
        } finally {
            closeStore(rms_store);
        }
    }
    // END RECORDS_DECL

    // BEGIN STORE_DECL
    /**
     * Opens the device record store, creating it if needed.
     *
     * @return a reference to the store if operation succeeded, null
     *         otherwise.
     */
    private final RecordStore openStore() {
        // open store
        try {
            // Passing true creates the store when it does not exist yet.
            return RecordStore.openRecordStore("BluetoothDevices", true);
        } catch (final Exception ex) {
            return null;
        }
    }

    /**
     * Deletes the device record store.
     *
     * @return true if operation succeeded, false otherwise.
     */
    private final boolean deleteStore() {
        try {
            RecordStore.deleteRecordStore("BluetoothDevices");
            return true;
        } catch (final Exception ex) {
            return false;
        }
    }

    /**
     * Closes the device record store, after a call to
     * {@link #openStore()}.
     *
     * @param rms_store
     *            store reference.
     * @return true if operation succeeded, false otherwise.
     */
    private final boolean closeStore(final RecordStore rms_store) {
        // close store
        if (rms_store != null) {
            // Every successful openStore must be paired with exactly one close, because RMS closes
            // a store only when its close count matches its open count.
            try {
                rms_store.closeRecordStore();
                return true;
            } catch (final Exception ex) {
                return false;
            }
        }
        return false;
    }
    // END STORE_DECL
} // END DeviceStore class
