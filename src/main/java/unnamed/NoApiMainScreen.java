package unnamed;

/**
 * The main screen of a phone with neither the file API nor Bluetooth.
 */
public final class NoApiMainScreen extends BluetoothSourceAlt {

    protected final MenuScreen createLeftCommand() {
        return makeFcMexItem();
    }
}
