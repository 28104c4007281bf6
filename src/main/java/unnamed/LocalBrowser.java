package unnamed;

/**
 * The phone's files on a phone with Bluetooth: the file browser whose menu also uploads the marked items into the
 * folder open in the Bluetooth browser, sends them to a device by Object Push, and pastes files cut or copied there.
 */
public final class LocalBrowser extends FileBrowser {

    public LocalBrowser(BaseCanvas host) {
        super(host, true);
    }

    public final boolean canUpload() {
        BrowserScreen remote = (BrowserScreen) ServiceRegistry.getRemoteBrowser();
        // Uploading needs an open session, and nothing may be current in the remote browser.
        return remote.getSession() != null && !remote.hasCurrent();
    }

    protected final void uploadMarked() {
        BrowserScreen remote = (BrowserScreen) ServiceRegistry.getRemoteBrowser();
        FileUploader uploader = new FileUploader(getHost(), Resources.getInstance().getString("gclfl", "upload"), 90, 60, remote.getSession());
        // The path is given only when this browser has no current entry. The progress child is
        // added only if start succeeds.
        if (uploader.start(false, hasCurrent() ? null : getPath(), getSelectedValues())) {
            addChild(uploader);
        }
    }

    protected final void sendViaBluetooth() {
        getHost().setItem(0, new PushDeviceListScreen(getHost()));
    }

    protected final void pasteRemoteEntries() {
        BrowserScreen remote = (BrowserScreen) ServiceRegistry.getRemoteBrowser();
        // Without a session nothing is pasted, and the cut/copy state is kept.
        if (remote.getSession() == null) {
            return;
        }
        CopyTask copyTask = new CopyTask(getHost(), Resources.getInstance().getString("gclfr", "download"), 90, 60, remote);
        if (copyTask.start(remote.getCurrentPath(), TransferState.getInstance().isKindValid(), TransferState.getInstance().getOwner(),
                TransferState.getInstance().getEntries(), getPath())) {
            addChild(copyTask);
        }
        // Cleared whether or not the copy started, so one cut or copy is pasted at most once.
        TransferState.getInstance().clear();
    }
}
