package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * A screen that compresses a list of files into a single archive.
 *
 */
public final class ArchiveJobScreen extends PollTarget implements Runnable, ActionHandler {

    /**
     * Shared by every entry of the job; run() either finishes or closes it exactly once on each
     * path.
     */
    private final ArchiveWriter writer;
    private final int compressionType;
    private Object[] files;
    private FolderPath sourcePath;
    private FolderPath archivePath;
    private EntryWriter task;
    private PollThread progressThread;
    private boolean cancelled;
    private TextPanel dialog;
    private boolean dialogShown;
    private String password;
    private int level;


    // Constructors/Finalizer.
    /**
     * Creates a new <code>ArchiveJobScreen</code>.
     *
     * @param factory the archive writer
     */
    public ArchiveJobScreen(BaseCanvas host, ArchiveWriter factory) {
        super(host, Resources.getInstance().getString("gdbkpc", "title"),
                90, 55, 256, Resources.getInstance().getStrings("gdbkpc", "captions"),
                MediaTypes.loadCachedImage("/media/zip.png"));

        setValue(0, displayPath(null), false, false);
        // Id 513 marks a cancel request from this panel; onAction answers it with a confirmation
        // dialog whose own events use id 514.
        setListener(this, 513, null);
        setEnabled(false);

        // ZipWriter gets type 0 and GzipWriter type 2; any other writer keeps the default 0.
        int compressionType = 0;

        if (factory instanceof ZipWriter)
            compressionType = 0;
        if (factory instanceof GzipWriter)
            compressionType = 2;
        this.compressionType = compressionType;
        // Created once per screen, but started in startJob, so one screen runs one job.
        this.progressThread = new PollThread(this);

        this.writer = factory;
    }


    // Public instance methods.
    /**
     * Starts the job.
     *
     * @param baseDirectory the source folder
     * @param files the files to archive
     * @param password the archive's password, or null
     * @param level the compression level
     */
    public final void startJob(FolderPath baseDirectory, Object[] files, String password, int level) {
        this.files = files;
        this.sourcePath = baseDirectory;
        this.password = password;
        this.level = level;
        // Starts at the archive root; addDirectory pushes and pops folder names on it while
        // recursing.
        this.archivePath = new FolderPath();

        // The archive is written on its own thread while the poll thread reports progress.
        Thread worker = new Thread(this);

        worker.start();
        this.progressThread.start();
    }

    // Implements the abstract Runnable interface.
    public final void run() {
        FilePath checkedItem = null;
        boolean done = false;

        try {
            for (int i = 0; i < files.length; i++) {
                // Every element must be a FilePath; any other type throws a ClassCastException,
                // which the generic handler below reports.
                checkedItem = (FilePath) files[i];
                addEntry(checkedItem);
                // The User might have cancelled the job.
                if (isCancelled()) {
                    break;
                }
            }

            // A cancelled job never calls finish(); the writer is only closed.
            if (!isCancelled()) {
                setValue(1, Resources.getInstance().getString("gdbkpc", "finalizing"), false, true);
                writer.finish();
                done = true;
            } else {
                writer.close();
            }
        } catch (SecurityException se) {
            MainMenuScreen.showSecurityError(se);

            // Closes the writer and returns early; the finally block still runs, but no done or
            // abort message is added.
            notifyAborted();
            return;
        } catch (OutOfMemoryError ex) {
            MainMenuScreen.showOutOfMemoryError(
                    ex, (checkedItem != null) ? checkedItem.toString() :
                        "(file)");

            notifyAborted();
            return;
        } catch (Exception ex) {
            addChild(new TextPanel(getHost(), MiscUtils.describeException(ex),
                    Resources.getInstance().getString("gdbkpc", "compress_error") + ex.getMessage(),
                    85, 60, 1, 4));

            notifyAborted();
            return;
        } finally {
            // Only a finished archive adds a file to the folder, so the listing is reloaded only
            // then.
            if (done) {
                ((FileBrowser) ServiceRegistry.getFileBrowser()).reloadListing();
            }
            // Stops the thread.
            progressThread.interrupt();
            /* Removes a pending confirmation dialog. */
            clearDialog();
            // The screen is popped before the result message is added.
            getHost().popPanel(this);
        }

        if (done) {
            addChild(new TextPanel(getHost(), Resources.getInstance().getString("gdbkpc",
                    "done_title"), Resources.getInstance().getString("gdbkpc", "done_message"), 85, 45,
                    1, 1));

            ScreenManager.getDisplay().vibrate(2000);

            ScreenManager.getDisplay().flashBacklight(2000);
        } else {
            addChild(new TextPanel(getHost(), Resources.getInstance().getString("gdbkpc", "abort_title"),
                    Resources.getInstance().getString("gdbkpc", "abort_message"),
                    80, 40, 1, 2));
        }
    }

    /**
     * Synchronized because the worker thread clears the same dialog in clearDialog().
     */
    public final synchronized void onAction(int id, int action, Object output) {
        // The first cancel request only asks for confirmation; while that dialog is up, the job
        // keeps running.
        if (id == 513 && !dialogShown) {
            dialogShown = true;
            dialog = new TextPanel(getHost(),
                    Resources.getInstance().getString("gdbkpc", "confirm_title"),
                    Resources.getInstance().getString("gdbkpc", "confirm_message"),
                    80, 50, 132, 2);

            dialog.setListener(this, 514, null);
            addChild(dialog);
        } else if (id == 514 && dialogShown) {
            dialog = null;
            // Action 4 confirms the cancel; any other answer dismisses the dialog, so a later
            // request asks again.
            if (action == 4)
                cancel();
            else
                dialogShown = false;
        } else {
            // Any other event, including a repeated 513 while the dialog is open, cancels at once.
            cancel();
        }
    }


    // Private instance methods.
    /**
     * Adds files and/or folders to the archive.
     *
     * @param item the file or folder that the user checked
     */
    private final void addEntry(FilePath item) throws IOException {
        // Recurses through addDirectory, so the call depth equals the folder nesting depth.
        if (item.isFile()) {
            addFile(item);
        } else {
            addDirectory(item);
        }
    }

    /**
     * Makes the zip entry for a file.
     *
     * @param currentFile the file that the user checked
     */
    private final void addFile(FilePath currentFile) throws IOException {
        if (isCancelled())
            return;

        FileConnection backingFile = null;
        InputStream in = null;

        try {
            // Opened relative to the current source folder, which addDirectory has already
            // extended.
            backingFile = FileUtil.openChildConnection(FilePath.resolveFolder(currentFile, sourcePath), currentFile.toString(), true, false);
            String targetName = qualifiedName(currentFile.toString());
            long pseudoLastModTime = backingFile.lastModified();
            long statedSize = backingFile.fileSize();
            long fileSize = statedSize;

            // A last-modified time of 0 means the platform does not know it, so the current time
            // is used.
            if (pseudoLastModTime == 0l) {
                pseudoLastModTime = System.currentTimeMillis();
            }

            setValue(1, currentFile.toString(), true, true);
            // A size of 0 or less sets the maximum to -1.
            setMaximum((int) ((fileSize > 0) ? fileSize : -1));
            setValue(0);
            if (isShown() && isActive())
                paint(false, true); // Paints the progress bar immediately.

            in = backingFile.openInputStream();
            // A null task means no data is written for this entry here.
            EntryWriter task = writer.addEntry(in, targetName, password, statedSize, pseudoLastModTime, level, compressionType);
            if (task != null) {
                // Checked once more before publishing the task; after setTask, cancel() can stop
                // the write through task.cancel().
                if (isCancelled())
                    return; // The user may have cancelled compression.
                setTask(task);
                // Runs the task.
                task.write();
            }
        } finally {
            // Runs on every path, including the early return on cancel.
            MiscUtils.closeInputStream(in);
            MiscUtils.closeConnection(backingFile);
        }
    }

    /**
     * Compresses a folder's contents.
     *
     * @param currentFolder the folder that the user checked
     */
    private final void addDirectory(FilePath currentFolder) throws IOException {
        int i;

        if (isCancelled()) return;

        // Both paths are changed in place and must be popped in reverse order below; an exception
        // skips the pops, but it also ends the job.
        sourcePath.appendPath(currentFolder.toString());
        archivePath.appendPath(currentFolder.toString());
        setValue(0, displayPath(archivePath), true, true);

        // Lists the folder just appended, not the one the checked item was chosen in.
        Vector files = FileUtil.listFolder(sourcePath).getAll();

        for (i = 0; i < files.size(); i++) {
            addEntry((FilePath) files.elementAt(i));
            if (isCancelled())
                break;
        }
        archivePath.removeLast();
        sourcePath.removeLast();
        setValue(0, displayPath(archivePath), true, true);
    }

    /**
     * Resolves a relative file name to the relative folder.
     *
     * @param filename the file name
     * @return a resolved path
     */
    private final String qualifiedName(String filename) {
        // Entries at the root keep their bare name; elsewhere the folder path is joined with "/".
        return archivePath.isRoot() ? filename : archivePath.getPath() + "/" + filename;
    }


    // Synchronized setters.
    /**
     * Hides the dialog.
     */
    private final synchronized void clearDialog() {
        // Runs on the worker thread when the job ends, so a pending confirmation is removed even
        // if unanswered.
        removeChild(dialog);
        dialogShown = false;
        dialog = null;
    }

    /**
     * @return whether the job was cancelled
     */
    private final synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Cancels the job and stops the running task.
     */
    private final synchronized void cancel() {
        // Set before stopping the task so every loop checking isCancelled() also stops, even
        // between entries.
        cancelled = true;
        if (task != null) {
            task.cancel(); // Stops now.
        }
    }

    /**
     * @return the position of the running task, or -1 if there is none
     */
    protected final synchronized int getProgress() {
        // Polled from the progress thread; -1 until the first entry task is set.
        return (task != null) ? task.getPosition() : -1;
    }

    /**
     * Sets a new value for property 'task'.
     *
     * @param task the task to set.
     */
    private final synchronized void setTask(EntryWriter task) {
        this.task = task;
    }

    /**
     * Stops the archive writer, ignoring any error.
     */
    private final void notifyAborted() {
        // Errors are ignored because the job is already being aborted.
        try {
            writer.close();
        } catch (Exception ex) {
        }
    }


    // Static methods.
    /**
     * Turns the file path to display to a human-readable form.
     *
     * @param path the path to format
     * @return the formatted name
     */
    private final static String displayPath(FolderPath path) {
        // A null path, or one without a native form, is shown as the localized root name.
        String pathDisplay = (path != null) ? path.toNativePath() : null;

        return (pathDisplay != null) ? pathDisplay : Resources.getInstance().getString("common", "root");
    }

    /**
     * @param job the job to query
     * @return the progress of the job's running task, or -1
     */
    static int progressOf(ArchiveJobScreen job) {
        return job.getProgress();
    }
}
