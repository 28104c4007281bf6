package unnamed;

import java.util.Vector;

/**
 * The remote search: walks the remote folders below the one it is given and collects the entries the filter
 * accepts, each with its folder as owner, then leaves the session in the folder it started in. Stop shows what was
 * found so far, Cancel nothing.
 */
public final class RemoteScanner extends TaskScreen implements Runnable {
    private Session session;

    public RemoteScanner(BaseCanvas host, ActionHandler listener, int requestId, FileFilter query,
            BrowserScreen browser) {
        super(host, listener, requestId, query);
    }

    /** Starts the search in the folder start of session. */
    public final void open(Session session, FolderPath start) {
        this.session = session;
        this.setCurrentPath(start);
        new Thread(this).start();
    }

    public final void run() {
        FolderListing found = new FolderListing();
        try {
            this.scan(found);
        } catch (Exception e) { // the way back failed
            this.addError(e);
        }
        if (!this.isCancelled()) { // the list takes the results before the panel goes, which paints it anew
            this.notifyListener(1, found);
        }
        this.showSummary(this.isCancelled() ? 1 : 0);
    }

    private final void scan(FolderListing found) {
        Vector entries;
        try {
            // A failing listing ends only this folder: the error is recorded, and the caller still
            // goes back out of it.
            entries = this.session.getListing().getEntries();
        } catch (Exception e) {
            this.addError(e);
            return;
        }
        // The walk stops as soon as isBusy() is true; the entries found so far are kept.
        for (int i = 0; i < entries.size() && !this.isBusy(); i++) {
            FileEntry entry = (FileEntry) entries.elementAt(i);
            Timestamp time = entry.getTimestamp();
            // An entry without a timestamp is tested against the ranges with time 0.
            if (this.query.accepts(entry.getName(), entry.isFolder()) && (!this.query.hasRanges()
                    || this.query.inRanges(entry.getSize(), time != null ? time.getTime() : 0))) {
                // Each entry gets its own FolderPath, because appendPath and clearPath below
                // change the current one.
                entry.setOwner(new FolderPath(this.getCurrentPath()));
                found.addEntry(entry);
                this.incrementCount();
            }
            // Folders are walked into whether or not the filter accepted them.
            if (entry.isFolder()) {
                try {
                    // A folder that cannot be entered is skipped, and the path and session stay
                    // where they were.
                    this.session.enterDirectory(entry.getName());
                } catch (Exception e) {
                    this.addError(e);
                    continue;
                }
                this.appendPath(entry.getName());
                this.scan(found);
                // The path is undone first, then the remote folder. A goBack that throws reaches
                // run, which records it and ends the whole search.
                this.clearPath();
                this.session.goBack();
            }
        }
    }
}
