package unnamed;

import java.util.Vector;

/**
 * A list of Bluetooth devices without duplicates; DeviceStore keeps it in the RMS, InfraredPorts fills it
 * with the infrared ports.
 */
public class BaseStore {
    /**
     * contains uses equals, so what counts as a duplicate depends on BluetoothDeviceInfo.equals.
     */
    private final Vector devices = new Vector();

    /**
     * Adds a device that is not in the list yet.
     */
    public boolean add(BluetoothDeviceInfo device) {
        // Rejects null and duplicates with false; the list order is the order of addition.
        if (device == null || devices.contains(device)) {
            return false;
        }
        devices.addElement(device);
        return true;
    }

    /**
     * Removes the device at index.
     */
    public boolean remove(int index) {
        // An index out of range gives false instead of throwing.
        if (index < 0 || index >= devices.size()) {
            return false;
        }
        devices.removeElementAt(index);
        return true;
    }

    /**
     * The number of devices.
     */
    public int size() {
        return devices.size();
    }

    /**
     * The device at index.
     */
    public BluetoothDeviceInfo get(int index) {
        // Unlike remove, an index out of range throws.
        return (BluetoothDeviceInfo) devices.elementAt(index);
    }

    /**
     * Empties the list.
     */
    protected void reset() {
        devices.removeAllElements();
    }
}
