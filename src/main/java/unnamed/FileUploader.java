package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * The upload dialog for sending files over to a remote destination.
 */
public class FileUploader extends TransferProgress implements Runnable {

    /**
     * The file browser that is updated while uploading.
     */
    private final FileBrowser files;

    /**
     * The session that the files are uploaded through.
     */
    private final Session remote;

    /**
     * The location of the files being uploaded.
     */
    private FolderPath destination;

    /**
     * The list of files that will be uploaded.
     */
    private Object[] items;

    /**
     * The remote directory currently being uploaded to, relative to the start.
     */
    private FolderPath progress;

    /**
     * Whether files are being moved rather than copied.
     */
    private boolean deleteAfter;

    /**
     * A flag indicating that something was uploaded at the top level.
     */
    private boolean uploaded;

    /**
     * The path currently shown by the file browser.
     */
    private FolderPath currentDir;

    /**
     * Constructs a new FileUploader.
     * @param parent a reference to {@link BaseCanvas}
     * @param title the title text to use
     * @param widthPercent the width of the panel, in percent of the screen
     * @param heightPercent the height of the panel, in percent of the screen
     * @param ss the session to use
     */
    public FileUploader(BaseCanvas parent, String title, int widthPercent, int heightPercent, Session ss) {
        super(parent, title, widthPercent, heightPercent, ss);
        this.files = (FileBrowser) ServiceRegistry.getFileBrowser();
        this.remote = ss;
    }

    /**
     * Begins uploading the specified set of files.
     * @param move whether to delete the files on successful upload
     * @param destination the location of the files to upload
     * @param items the files to upload (each can be either a file or a directory)
     * @return {@code true} if the upload was started
     */
    public final boolean start(boolean move, FolderPath destination, Object[] items) {
        // Both the given session and the inherited one must be present, and items must not be
        // null; otherwise nothing starts and false is returned.
        if (remote != null && session != null) {
            if (items != null) {
                // Progress restarts at the root for every run, so run() can tell afterwards
                // whether the upload stopped inside a nested directory.
                this.progress = new FolderPath();
                this.deleteAfter = move;
                this.destination = destination;
                this.items = items;
                session.reset();
                new Thread(this).start();
                startAlertThread();
                return true;
            }
        }
        return false;
    }

    /**
     * Upload the files.
     */
    public void run() {
        // result: 1 when stopped, 0 on error, 2 when completed
        int result = -1, focusedIndex = -1;

        appendInfo(progress.toString());
        getCanvas().refreshAll(true);

        // save the browser state
        if (files.hasCurrent()) {
            // beginUpdate is paired with the endUpdate after the loop; both sit behind the same
            // hasCurrent check.
            files.beginUpdate();
            focusedIndex = files.getFocusIndex();
        }
        uploaded = false;
        currentDir = files.getPath();

        int received = 0;

        // Null items are skipped, and cancellation is checked before each remaining item.
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                if (isCancelled()) {
                    result = 1;
                    break;
                }
                try {
                    if (!uploadEntry(destination, (FilePath) items[i])) {
                        result = 1;
                        break;
                    }
                    received++;
                } catch (SecurityException e) {
                    MainMenuScreen.showSecurityError(e);
                    result = 0;
                    break;
                } catch (OutOfMemoryError e) {
                    MainMenuScreen.showOutOfMemoryError(e, items[i].toString());
                    result = 0;
                    break;
                } catch (Exception e) {
                    showPanel(new TextPanel(getCanvas(), MiscUtils.describeException(e),
                                    new StringBuffer().append(Resources.getInstance().getString("gdbkptu", "upload_error")).append(e.getMessage()).toString(), 90, 70, 1, 4));
                    result = 0;
                    break;
                }
            }
        }

        // restore the browser state
        if (files.hasCurrent()) {
            if (focusedIndex != -1) {
                files.setFocusIndex(focusedIndex);
            }
            files.endUpdate();
        }

        // The result is still -1 only if the loop ran through without a break, so every item was
        // handled.
        if (result == -1) {
            result = 2;
        }

        onResult(result);

        // refresh the remote browser
        BrowserScreen browser = (BrowserScreen) ServiceRegistry.getRemoteBrowser();
        if (browser != null) {
            // A non-root progress means the upload stopped part way inside a directory whose
            // leaveDirectory was never reached, so the browser is moved to that same depth before
            // refreshing.
            if (!progress.isRoot()) {
                FolderPath path = new FolderPath(browser.getCurrentPath());
                path.appendPath(progress.getPath());
                browser.setPath(path);
                browser.refreshIfNeeded();
            } else if (uploaded) {
                browser.refreshIfNeeded();
            }
        }
        // When moving with no current listing, local files were deleted without per-item removal,
        // so the listing is reloaded instead.
        if (!files.hasCurrent() && deleteAfter) {
            files.reloadListing();
        }
    }
    
    /**
     * Upload a file or a directory.
     * @param destination the location of the entry
     * @param entry the entry to upload
     * @return {@code true} if successful
     * @throws Exception if something went wrong
     */
    private final boolean uploadEntry(FolderPath destination, FilePath entry) throws Exception {
        if (entry.isDirectory()) {
            return uploadDirectory(FilePath.resolveFolder(entry, destination), entry);
        }
        return uploadFile(destination, entry);
    }

    /**
     * Upload the specified file.
     * @param destination the location of the file
     * @param entry the file to upload
     * @return {@code true} if the upload succeeded
     */
    private final boolean uploadFile(FolderPath destination, FilePath entry) throws Exception {
        if (isCancelled()) {
            return false;
        }
        String string = entry.toString();

        // show info
        appendStatus(string);
        FileConnection fc = null;
        InputStream data = null;
        try {
            long fileSize = 0;

            // open the input stream
            try {
                fc = FileUtil.openChildConnection(FilePath.resolveFolder(entry, destination), string, true, deleteAfter);
                fileSize = fc.fileSize();
                data = fc.openInputStream();
            } catch (SecurityException e) {
                throw e;
            } catch (Exception e) {
                throw new Exception(Resources.getInstance().getString("gdbkptu", "file_open_error") + e.getMessage());
            }

            boolean uploaded = false;

            // send the file, closing the session on failure
            try {
                uploaded = remote.upload(data, string, (int) fileSize);
            } catch (Exception e) {
                // The session is closed on any exception or error from the transfer before the
                // failure propagates.
                closeSession();
                throw e;
            } catch (Error e) {
                closeSession();
                throw e;
            }

            // Only uploads at the top level set the flag; files inside directories are covered by
            // the flag their directory sets.
            if (uploaded && progress.isRoot()) {
                this.uploaded = true;
            }

            // delete the local file after upload when moving
            if (uploaded && deleteAfter) {
                // The local file is deleted only after a successful upload, and only when moving.
                fc.delete();
                notifyUploaded(destination, entry);
            }
            return uploaded;
        } finally {
            // The stream is closed before its connection, on success and on failure alike.
            MiscUtils.closeInputStream(data);
            MiscUtils.closeConnection(fc);
        }
    }

    /**
     * Upload the specified directory with all of its contents.
     * @param destination the location of the directory
     * @param entry the directory to upload
     * @return {@code true} if the upload succeeded
     */
    private final boolean uploadDirectory(FolderPath destination, FilePath entry) throws Exception {
        if (isCancelled()) {
            return false;
        }
        FolderPath folder = new FolderPath(destination);
        String basePath = entry.toString();
        folder.appendPath(basePath);
        // The local listing is taken before the remote directory is created, so a listing failure
        // leaves nothing created remotely.
        ItemList items = FileUtil.listFolder(folder);

        // create folder on the remote side
        remote.createDirectory(basePath);

        if (progress.isRoot()) {
            this.uploaded = true;
        }
        progress.appendPath(basePath);
        appendInfo(progress.toString());

        // upload the items within this level
        Vector itemList = items.getAll();
        if (itemList != null) {
            for (int i = 0; i < itemList.size(); i++) {
                if (isCancelled()) {
                    // An early return leaves the directory appended to progress and not left
                    // remotely, which run() relies on to follow the stopped position.
                    return false;
                }
                if (!uploadEntry(folder, (FilePath) itemList.elementAt(i))) {
                    return false;
                }
            }
        }

        // leave the current folder on the remote side
        remote.leaveDirectory();

        progress.removeLast();
        appendInfo(progress.toString());

        // delete the local directory when moving
        if (deleteAfter) {
            FileConnection dir = null;
            try {
                // By now the children of a moved directory were deleted by their own uploads, so
                // only the directory itself is removed here.
                dir = FileUtil.openPathConnection(folder, false, true);
                dir.delete();
            } finally {
                MiscUtils.closeConnection(dir);
            }

            // leave the deleted directory if the browser is showing it
            if (currentDir.equals(folder)) {
                // The browser steps up out of a folder that no longer exists, and currentDir
                // follows it so nested deletions compare against the new location.
                files.moveUp();
                currentDir = files.getPath();
            }
            notifyUploaded(destination, entry);
        }
        return true;
    }

    /**
     * Notify {@link #files} of the uploaded entry for an UI update.
     */
    private final void notifyUploaded(FolderPath destination, FilePath entry) {
        if (files.hasCurrent()) {
            boolean undoNeeded = false;

            // temporarily give the entry its location
            if (entry.getFolder() == null) {
                // An entry without a folder gets the destination for the lookup, so it can equal
                // the listed item; the folder is cleared again afterwards, leaving the shared
                // entry as it was.
                undoNeeded = true;
                entry.setFolder(destination);
            }
            files.removeItem(entry);
            if (undoNeeded) {
                entry.setFolder(null);
            }
        }
    }

}
