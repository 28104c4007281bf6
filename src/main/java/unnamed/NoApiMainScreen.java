package unnamed;

/**
 * The main screen of a phone with neither the file API nor Bluetooth.
 */
public final class NoApiMainScreen extends FileOnlyPages {

    protected final MenuScreen createLeftCommand() {
        // On this phone the left command is the item makeFcMexItem builds.
        return makeFcMexItem();
    }
}
