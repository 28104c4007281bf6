package unnamed;

/**
 * The pages of a phone with both the file API and Bluetooth: the phone's files (with upload and send by Bluetooth),
 * the browser of a device's files (download allowed) and the device search.
 */
public final class DefaultEncoderFactory extends EncoderFactory {

    public final PathChooser createEncoder(BaseCanvas host) {
        FileBrowser browser = new LocalBrowser(host);
        browser.reloadListing();
        return browser;
    }

    public final PathChooser createDecoder(BaseCanvas host) {
        return new TransferScreen(host, true);
    }

    public final SelectionList createTree(BaseCanvas host) {
        return new FtpDeviceListScreen(host);
    }
}
