package unnamed;

/**
 * The page shown while a device's OBEX Object Push service is found and connected; then the files marked in the
 * file browser are sent to it (FileSendJob) and the file browser comes back.
 */
public final class SendFileTask extends FtpLoadTask {

    public SendFileTask(BaseCanvas host) {
        // 0x1105 is the Bluetooth service class of OBEX Object Push, and no OBEX target is given.
        super(host, 0x1105, null);
    }

    public final void setTarget(BluetoothDeviceInfo device) {
        this.startSearch(device);
    }

    protected final void onConnected(Session sender) {
        FileBrowser files = (FileBrowser) ServiceRegistry.getFileBrowser();
        FileSendJob job = new FileSendJob(this.getHost(), Resources.getInstance().getString("gclfl", "menu_send_bt"),
                90, 60, sender);
        // The file browser comes back first and the job is added over it. A send that does not
        // start removes the job again.
        this.restorePage();
        this.addChild(job);
        if (!job.startSend(files.getPath(), files.getSelectedValues())) {
            this.removeChild(job);
        }
    }

    protected final void restorePage() {
        this.getHost().setItem(0, ServiceRegistry.getFileBrowser());
    }
}
