/*
 * Connects the browser screen's download and paste hooks to transfer tasks. A download copies the
 * selected entries into the file browser's current path. A paste uploads what TransferState holds
 * through this screen's session.
 */
package unnamed;

public final class TransferScreen extends BrowserScreen {

    public TransferScreen(BaseCanvas canvas, boolean editable) {
        super(canvas, editable);
    }

    public final boolean canDownload() {
        FileBrowser browser = (FileBrowser) ServiceRegistry.getFileBrowser();
        if (browser == null) {
            return false;
        }
        // Downloads are offered only while the file browser exists, has no current item and has no
        // archive open.
        return (!browser.hasCurrent() && !browser.isArchiveOpen());
    }

    protected final void onDownload() {
        // the phone files page
        FileBrowser files = (FileBrowser) ServiceRegistry.getFileBrowser();
        if (files == null) {
            return;
        }
        // Start a download of the selected entries
        if (getSession() != null && MiscUtils.isFileConnectionSupported() && !files.hasCurrent()) {
            CopyTask copyTask = new CopyTask(getHost(), Resources.getInstance().getString("gclfr", "download"), 90, 60, this);
            // Show transfer panel if ready
            if (copyTask.start(getCurrentPath(), false, null, getSelectedValues(), files.getPath())) {
                // The task panel is attached only when start succeeds.
                addChild(copyTask);
            }
        }
    }

    /**
     * The transfer state is cleared whether or not the upload started, so each paste uses up the
     * state once.
     */
    protected final void onPasteReady() {
        FileUploader uploader = new FileUploader(getHost(), Resources.getInstance().getString("gclfl", "upload"), 90, 60, getSession());
        // Check if the transfer was started
        if (uploader.start(TransferState.getInstance().isKindValid(), TransferState.getInstance().getOwner(), TransferState.getInstance().getEntries())) { // Show transfer panel
            addChild(uploader);
        }
        // Reset the transfer state
        TransferState.getInstance().clear();
    }

}
