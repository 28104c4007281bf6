package unnamed;

/**
 * The main screen of a phone with Bluetooth but no file API.
 */
public final class BluetoothOnlyPages extends FileAndBluetoothPages {

    /**
     * Overrides the left command of FileAndBluetoothPages; this phone has no file API.
     */
    protected final MenuScreen createLeftCommand() {
        return makeFcMexItem();
    }
}
