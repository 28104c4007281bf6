package unnamed;

import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * The local search: walks the folders below the path it is given and collects the items the
 * filter accepts, each with its folder as root. Stop shows what was found so far, Cancel nothing.
 */
public final class FileScanner extends TaskScreen implements Runnable {

    public FileScanner(BaseCanvas host, ActionHandler listener, int requestId, FileFilter query) {
        super(host, listener, requestId, query);
    }

    /** Sets the folder to search and starts the search. */
    protected final void setCurrentPath(FolderPath path) {
        super.setCurrentPath(path);
        // Every call starts a new search thread.
        new Thread(this).start();
    }

    public final void run() {
        final ItemList items = new ItemList();
        scan(items);
        if (!isCancelled()) { // the list takes the results before the panel goes, which paints it anew
            notifyListener(1, items);
        }
        // The summary follows the results, so the list has them before the panel goes.
        showSummary(isCancelled() ? 1 : 0);
    }

    private final void scan(ItemList items) {
        final FolderPath dir = getCurrentPath();
        final Vector list;
        try {
            // An unreadable folder is recorded as an error and skipped, and the search goes on
            // with the rest.
            list = FileUtil.listFolder(dir).getAll();
        } catch (Exception e) {
            addError(e);
            return;
        }
        for (int i = 0; i < list.size() && !isBusy(); ++i) {
            final FilePath entry = (FilePath) list.elementAt(i);
            final String name = entry.toString();
            try {
                if (query.accepts(name, entry.isDirectory()) && (!query.hasRanges() || inRanges(dir, entry))) {
                    // A copy of the folder is stored because the current path changes during the
                    // recursion.
                    items.add(new FilePath(name, entry.isDirectory(), new FolderPath(dir)));
                    incrementCount();
                }
            } catch (Exception e) {
                addError(e);
            }
            // Folders are searched whether or not they matched, and appendPath and clearPath are
            // paired around each descent.
            if (entry.isDirectory()) {
                appendPath(name);
                scan(items);
                clearPath();
            }
        }
    }

    private final boolean inRanges(FolderPath dir, FilePath entry) throws Exception {
        FileConnection fc = null;
        try {
            fc = FileUtil.openChildConnection(dir, entry.getDisplayPath(), true, false);
            // Folders are checked with size 0.
            return query.inRanges(entry.isDirectory() ? 0 : fc.fileSize(), fc.lastModified());
        } finally {
            MiscUtils.closeConnection(fc);
        }
    }
}
