package unnamed;

/**
 * The pages of a phone with both the file API and Bluetooth: the phone's files (with upload and send by Bluetooth),
 * the browser of a device's files (download allowed) and the device search.
 */
public final class FileAndBluetoothPageFactory extends PageFactory {

    public final PathChooser createFileBrowser(BaseCanvas host) {
        FileBrowser browser = new LocalBrowser(host);
        // The listing is loaded before the first display, so the page starts out filled.
        browser.reloadListing();
        return browser;
    }

    public final PathChooser createRemoteBrowser(BaseCanvas host) {
        return new TransferScreen(host, true);
    }

    public final SelectionList createDeviceList(BaseCanvas host) {
        return new FtpDeviceListScreen(host);
    }
}
