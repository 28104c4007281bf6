package unnamed;

/**
 * The main screen of a phone with the file API but no Bluetooth.
 */
public class FileOnlyPages extends PageForm {

    protected MenuScreen createLeftCommand() {
        return ServiceRegistry.getFileBrowser();
    }

    protected final MenuScreen createRightCommand() {
        // With no Bluetooth, the right command is always this item.
        return makeBtMexItem();
    }
}
