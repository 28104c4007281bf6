package unnamed;

/**
 * The pages of a phone with Bluetooth only: the browser of a device's files (no download, there is no local
 * folder) and the device search.
 */
public final class FileViewFactory extends EncoderFactory {

    public final PathChooser createEncoder(BaseCanvas host) {
        return null;
    }

    public final PathChooser createDecoder(BaseCanvas host) {
        return new TransferScreen(host, false);
    }

    public final SelectionList createTree(BaseCanvas host) {
        return new FtpDeviceListScreen(host);
    }
}
