package unnamed;

/**
 * The pages of a phone with the file API only: the phone's files.
 */
public final class FileOnlyPageFactory extends PageFactory {

    public final PathChooser createFileBrowser(BaseCanvas host) {
        FileBrowser browser = new FileBrowser(host, false);
        browser.reloadListing();
        return browser;
    }

    public final PathChooser createRemoteBrowser(BaseCanvas host) {
        // Without Bluetooth there is no remote browser or device list; callers get null.
        return null;
    }

    public final SelectionList createDeviceList(BaseCanvas host) {
        return null;
    }
}
