package unnamed;

/**
 * The pages of a phone with Bluetooth only: the browser of a device's files (no download, there is no local
 * folder) and the device search.
 */
public final class BluetoothOnlyPageFactory extends PageFactory {

    /**
     * null: with no local folder, there is no local file browser.
     */
    public final PathChooser createFileBrowser(BaseCanvas host) {
        return null;
    }

    public final PathChooser createRemoteBrowser(BaseCanvas host) {
        return new TransferScreen(host, false);
    }

    public final SelectionList createDeviceList(BaseCanvas host) {
        return new FtpDeviceListScreen(host);
    }
}
