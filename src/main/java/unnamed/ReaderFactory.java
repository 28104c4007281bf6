package unnamed;

/**
 * The pages of a phone with the file API only: the phone's files.
 */
public final class ReaderFactory extends EncoderFactory {

    public final PathChooser createEncoder(BaseCanvas host) {
        FileBrowser browser = new FileBrowser(host, false);
        browser.reloadListing();
        return browser;
    }

    public final PathChooser createDecoder(BaseCanvas host) {
        return null;
    }

    public final SelectionList createTree(BaseCanvas host) {
        return null;
    }
}
