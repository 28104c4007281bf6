package unnamed;

/**
 * The progress panel of a transfer over a Session: the folder, the file and the bytes done, a bar and a Stop
 * button. The transfer runs in a thread of the subclass; ProgressPoller follows its progress.
 */
public class TransferProgress extends ProgressBar implements ActionHandler {
    /** The OBEX session of the transfer; ProgressPoller reads its progress. */
    final ObexClientSession session;
    private final Session link;
    private ProgressPoller poller;
    private boolean stopped;

    public TransferProgress(BaseCanvas host, String title, int widthPercent, int heightPercent, Session s) {
        super(host, title, widthPercent, heightPercent, 16, Resources.getInstance().getStrings("gdbkpt", "captions"), 1);
        this.link = s;
        // Without a Session there is nothing to abort, and Stop only sets the flag.
        this.session = s != null ? s.getObex() : null;
        setListener(this, 16, null);
        setEnabled(false);
    }

    /** Stop: the transfer ends after its current packet. */
    public final void onAction(int id, int button, Object tag) {
        // The flag is set under the lock so the transfer thread's isRunning sees it; abort runs
        // outside the lock.
        synchronized (this) {
            this.stopped = true;
        }
        if (this.session != null) {
            this.session.abort();
        }
    }

    /** Starts following the progress of the transfer. */
    public final synchronized void startAlertThread() {
        this.poller = new ProgressPoller(this);
        this.poller.start();
    }

    /** Stops following the progress and closes the panel. */
    public final void onStop() {
        // Only the poller access is locked; the panel is removed outside the lock.
        synchronized (this) {
            if (this.poller != null) {
                this.poller.interrupt();
            }
        }
        removeChild(this);
    }

    /** Shows the folder. */
    public final void appendInfo(String path) {
        setValue(0, path, true, true);
    }

    /** Shows the file. */
    public final void appendStatus(String name) {
        setValue(1, name, true, true);
    }

    /** Whether Stop was pressed. */
    public final synchronized boolean isRunning() {
        return this.stopped;
    }

    public final boolean isCancelled() {
        return this.isRunning();
    }

    /**
     * Ends the panel with the result of the transfer: 0 failed (the error is shown already), 1 stopped, 2 done.
     */
    public final void onResult(int result) {
        // The poller is stopped and this panel removed before any result panel is pushed; a result
        // of 0 adds nothing.
        this.onStop();
        if (result == 1 || result == 2) {
            // Picks the "done_title"/"done_message" or "abort_title"/"abort_message" texts.
            String key = result == 2 ? "done" : "abort";
            addChild(new TextPanel(getHost(), Resources.getInstance().getString("gdbkpt", key + "_title"),
                    Resources.getInstance().getString("gdbkpt", key + "_message"), 80, 40, 1, result == 2 ? 1 : 2));
        }
    }

    public final void finish(int result) {
        this.onResult(result);
    }

    /** Closes the connection of a transfer that failed midway. */
    public final void closeSession() {
        // Needs the Session given to the constructor; with null it throws NullPointerException.
        MiscUtils.closeConnection(this.link.getConnection());
    }

    public final void showPanel(TextPanel panel) {
        addChild(panel);
    }

    protected final BaseCanvas getCanvas() {
        return getHost();
    }

    // ProgressPoller's names
    final void setTotalSize(int size) {
        setMaximum(size);
    }

    final void setTransferredSize(int size) {
        setValue(size);
    }

    final void setStatusText(int row, String text, boolean truncate, boolean flush) {
        setValue(row, text, truncate, flush);
    }

    final boolean isTransferComplete() {
        return isShown();
    }

    final void finish(boolean full, boolean areaOnly) {
        paint(full, areaOnly);
    }
}
