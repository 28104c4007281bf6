package unnamed;

import javax.bluetooth.LocalDevice;

/**
 * The main screen of a phone with the file API and Bluetooth: the phone's files and the Bluetooth devices.
 */
public class FileAndBluetoothPages extends PageForm {

    protected MenuScreen createLeftCommand() {
        return ServiceRegistry.getFileBrowser();
    }

    protected MenuScreen createRightCommand() {
        if (MiscUtils.isBluetoothAvailable()) {
            return ServiceRegistry.getDeviceList();
        }
        try {
            // Without Bluetooth the item is built from the local address, or from the exception's
            // message when reading it fails.
            return makeBtOffItem(LocalDevice.getLocalDevice().getBluetoothAddress());
        } catch (Exception e) {
            return makeBtOffItem(e.getMessage());
        }
    }
}
