package unnamed;

public final class TransferScreen extends BrowserScreen {

    public TransferScreen(BaseCanvas canvas, boolean flag) {
        super(canvas, flag);
    }

    public final boolean isReadOnly() {
        FileBrowser browser = (FileBrowser) ServiceRegistry.getFileBrowser();
        if (browser == null) {
            return false;
        }
        return (!browser.hasCurrent() && !browser.isArchiveOpen());
    }

    protected final void onHome() {
        // Get reference of the active connection object
        FileBrowser connectionObj = (FileBrowser) ServiceRegistry.getFileBrowser();
        if (connectionObj == null) {
            return;
        }
        // Start a download of the selected entries
        if (getSession() != null && MiscUtils.isFileConnectionSupported() && !connectionObj.hasCurrent()) {
            CopyTask copyTask = new CopyTask(getHost(), Resources.getInstance().getString("gclfr", "download"), 90, 60, this);
            // Show transfer panel if ready
            if (copyTask.start2(getCurrentPath(), false, null, getSelectedValues(), connectionObj.getPath())) {
                addChild(copyTask);
            }
        }
    }

    protected final void onPasteReady() {
        FileUploader uploader = new FileUploader(getHost(), Resources.getInstance().getString("gclfl", "upload"), 90, 60, getSession());
        // Check if the transfer was started
        if (uploader.start3(TransferState.getInstance().isKindValid(), TransferState.getInstance().getOwner(), TransferState.getInstance().getEntries())) { // Show transfer panel
            addChild(uploader);
        }
        // Reset the transfer state
        TransferState.getInstance().clear();
    }

}
