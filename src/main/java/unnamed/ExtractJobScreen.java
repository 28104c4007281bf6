/*
 * Extracts archive entries on a worker thread while a PollThread polls getProgress for the bar.
 * run walks the group's entries through the recursive extractNode. Folders are entered by growing
 * and shrinking the shared target path, and each file gets an Exporter from the ArchiveReader
 * streamed into a new or truncated file. The current exporter is kept in task under the screen's
 * lock, so cancel can reach it. Cancel first asks for confirmation through a dialog with ids 513
 * and 514. When the walk ends, run reloads the file browser, stops polling, closes the panel and
 * shows a result, a checksum warning, or a cancel notice.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Extracts the archive entries handed over by ZipBrowser (files, and folders with all they hold)
 * into a folder, with a progress bar and a Cancel button. Existing files are overwritten.
 */
public final class ExtractJobScreen extends PollTarget implements Runnable, ActionHandler {

    private final ArchiveReader source;
    private final EntryGroup group;
    private final PollThread progressThread;
    /**
     * Mutated during the walk: extractNode appends each folder name and removes it again after the
     * folder's contents.
     */
    private FolderPath target;
    private String password;
    /**
     * The exporter now writing, or null; getProgress and cancel read it under the lock.
     */
    private Exporter task;
    private boolean cancelled;
    private TextPanel dialog;
    /**
     * Keeps a second press of Cancel from opening a second confirmation.
     */
    private boolean dialogShown;
    /**
     * The archive paths of entries whose checksum failed, each followed by a space.
     */
    private final StringBuffer badChecksums = new StringBuffer();

    public ExtractJobScreen(BaseCanvas host, ArchiveReader source, EntryGroup group) {
        super(host, Resources.getInstance().getString("gdbkpx", "title"),
                90, 55, 256, Resources.getInstance().getStrings("gdbkpx", "captions"),
                MediaTypes.loadCachedImage("/media/zip.png"));
        setListener(this, 513, null);
        setEnabled(false);
        this.source = source;
        this.group = group;
        this.progressThread = new PollThread(this);
    }

    /**
     * Starts the job.
     *
     * @param targetDir the folder to extract into
     * @param password the archive's password, or null
     */
    public final void extract(FolderPath targetDir, String password) {
        this.target = targetDir;
        this.password = password;
        // Row 0 shows the target folder.
        setValue(0, displayPath(target), true, false);
        // The worker starts before the progress poller.
        new Thread(this).start();
        progressThread.start();
    }

    public final void run() {
        boolean done = false;
        String current = null;
        try {
            final Node[] nodes = group.getEntries();
            // The group's archive folder is the path prefix of its entries; a null name means the
            // archive root.
            final String path = group.getName() != null ? group.getName() : "";
            for (int i = 0; nodes != null && i < nodes.length && !isCancelled(); i++) {
                current = nodes[i].toString();
                extractNode(path, nodes[i]);
            }
            // Done only when the loop ran to the end uncancelled; an exception leaves it false.
            done = !isCancelled();
        } catch (SecurityException e) {
            MainMenuScreen.showSecurityError(e);
        } catch (OutOfMemoryError e) {
            MainMenuScreen.showOutOfMemoryError(e, current != null ? current : "(file)");
        } catch (Exception e) {
            addChild(new TextPanel(getHost(), MiscUtils.describeException(e),
                    Resources.getInstance().getString("gdbkpx", "extract_error") + e.getMessage(), 85, 60, 1, 4));
        } finally {
            ((FileBrowser) ServiceRegistry.getFileBrowser()).reloadListing();
            // Runs on every outcome: the listing is reloaded so extracted files appear, polling
            // stops, and any open confirmation is removed before the panel goes.
            progressThread.interrupt();
            clearDialog();
            getHost().popPanel(this);
        }

        // After an error none of these branches matches unless a cancel had also been requested,
        // so only the error panel shows.
        if (done && badChecksums.length() > 0) {
            addChild(new TextPanel(getHost(), Resources.getInstance().getString("gdbkpx", "crc_title"),
                    Resources.getInstance().getString("gdbkpx", "crc_message") + badChecksums.toString(), 85, 60, 1, 4));
        } else if (done) {
            addChild(new TextPanel(getHost(), Resources.getInstance().getString("gdbkpx", "done_title"),
                    Resources.getInstance().getString("gdbkpx", "done_message"), 85, 45, 1, 1));
        } else if (isCancelled()) {
            addChild(new TextPanel(getHost(), Resources.getInstance().getString("gdbkpx", "abort_title"),
                    Resources.getInstance().getString("gdbkpx", "abort_message"), 80, 40, 1, 2));
        }
    }

    public final synchronized void onAction(int id, int action, Object output) {
        // 513 is the panel's own button and opens the confirmation; 514 is that dialog's answer.
        // Action 4 cancels the job, and any other answer allows Cancel to be asked again.
        if (id == 513 && !dialogShown) {
            dialogShown = true;
            dialog = new TextPanel(getHost(), Resources.getInstance().getString("gdbkpx", "confirm_title"),
                    Resources.getInstance().getString("gdbkpx", "confirm_message"), 80, 50, 132, 2);
            dialog.setListener(this, 514, null);
            addChild(dialog);
        } else if (id == 514 && dialogShown) {
            dialog = null;
            if (action == 4) {
                cancel();
            } else {
                dialogShown = false;
            }
        }
    }

    /**
     * Extracts an entry of the archive folder path ("" or ending in '/') into the target folder.
     */
    private final void extractNode(String path, Node node) throws Exception {
        final String name = node.toString();
        if (node.isFolder()) {
            // Archive folder paths end in '/'; a folder the archive does not list is skipped.
            final EntryList list = source.getFolder(path + name + "/");
            if (list == null) {
                return;
            }
            target.appendPath(name);
            setValue(0, displayPath(target), true, true);
            final Vector dirs = list.getDirectories();
            for (int i = 0; i < dirs.size() && !isCancelled(); i++) {
                extractNode(path + name + "/", (Node) dirs.elementAt(i));
            }
            final Vector files = list.getFiles();
            for (int i = 0; i < files.size() && !isCancelled(); i++) {
                extractNode(path + name + "/", (Node) files.elementAt(i));
            }
            // Runs after the children, so a folder with no files is still created; a file inside
            // it has already made it otherwise.
            makeFolders(target);
            target.removeLast();
            setValue(0, displayPath(target), true, true);
            return;
        }

        FileConnection fc = null;
        OutputStream out = null;
        Exporter exporter = null;
        try {
            // The entry is opened before anything is created, so an entry that fails to open
            // leaves no empty folder or file behind.
            exporter = source.openStream(node, password);
            makeFolders(target);
            fc = FileUtil.openChildConnection(target, name, true, true);
            // An existing file is cut to zero length and overwritten.
            if (fc.exists()) {
                fc.truncate(0);
            } else {
                fc.create();
            }
            final int size = node.getTarget().uncompressedSize;
            setValue(1, name, true, true);
            // A size of 0 or less sets the maximum to -1.
            setMaximum(size > 0 ? size : -1);
            setValue(0);
            if (isShown() && isActive()) {
                paint(false, true);
            }
            out = fc.openOutputStream();
            setTask(exporter);
            // A cancel that arrived before setTask found no task to stop; this recheck catches it
            // before writing starts.
            if (isCancelled()) {
                return;
            }
            // The checksum is checked only when extract finished without being cancelled.
            if (exporter.extract(out) && !exporter.isChecksumValid()) {
                badChecksums.append(path).append(name).append(' ');
            }
        } finally {
            // Cleared first so getProgress returns -1 and a late cancel no longer reaches this
            // exporter.
            setTask(null);
            if (exporter != null) {
                exporter.closeSource();
            }
            MiscUtils.closeOutputStream(out);
            MiscUtils.closeConnection(fc);
        }
    }

    /** Creates the folder and those above it that are missing, once there is something to put in it. */
    private static final void makeFolders(FolderPath dir) throws Exception {
        FileConnection fc = null;
        try {
            // With a path a/b/c where only a exists, c is missing, so a/b is handled first: it is
            // missing, a exists, b is made, then c.
            fc = FileUtil.openPathConnection(dir, true, true);
            if (!fc.exists()) {
                final FolderPath parent = new FolderPath(dir);
                parent.removeLast();
                makeFolders(parent);
                fc.mkdir();
            }
        } finally {
            MiscUtils.closeConnection(fc);
        }
    }

    private final synchronized void clearDialog() {
        removeChild(dialog);
        dialogShown = false;
        dialog = null;
    }

    private final synchronized boolean isCancelled() {
        return cancelled;
    }

    private final synchronized void cancel() {
        cancelled = true;
        if (task != null) {
            task.cancel();
        }
    }

    protected final synchronized int getProgress() {
        // -1 while no file is being written.
        return task != null ? task.getProgress() : -1;
    }

    private final synchronized void setTask(Exporter task) {
        this.task = task;
    }

    private static final String displayPath(FolderPath path) {
        final String nativePath = path != null ? path.toNativePath() : null;
        // Falls back to the localized root name when the path is null or has no native form.
        return nativePath != null ? nativePath : Resources.getInstance().getString("common", "root");
    }
}
