package unnamed;

/**
 * The main screen of a phone with Bluetooth but no file API.
 */
public final class BluetoothSourceFactory extends BluetoothSource {

    protected final MenuScreen createLeftCommand() {
        return makeFcMexItem();
    }
}
