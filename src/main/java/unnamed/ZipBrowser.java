package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Browser for navigating through ZIP archive files.
 * 
 * This class provides a user interface for exploring and selecting
 * files within ZIP archives, with support for password-protected archives
 * and navigation through directory structures.
 */
public final class ZipBrowser extends PathChooser implements ActionHandler {
    // Source of the ZIP file resource
    private final ArchiveReader fileSource;
    // Display path for this browser
    private final String filePath;
    // Receives the entries selected for extraction
    private final EntryGroup entryGroup;
    // Buffer for storing password input
    private final StringBuffer passwordBuffer = new StringBuffer();
    // Password for accessing protected ZIP archives
    private String password;
    // The options menu
    private ArchiveMenu archiveMenu;

    /**
     * Creates a new ZIP browser for the specified file.
     *
     * @param host The Host context
     * @param fileSource The source of the ZIP file
     * @param filePath The path/name of the ZIP file
     * @param entryGroup Receives the entries selected for extraction
     */
    public ZipBrowser(BaseCanvas host, ArchiveReader fileSource, String filePath, EntryGroup entryGroup) {
        super(host, true, null, "/media/zip.png");
        setCurrent(filePath);
        // Fields are assigned before loadRoot, which reads fileSource.
        this.fileSource = fileSource;
        this.filePath = filePath;
        this.entryGroup = entryGroup;
        loadRoot();
        endUpdate();
    }

    /**
     * Determines if an item at the given index is a file.
     *
     * @param index The index of the item to check
     * @return true if the item is a file, false otherwise
     */
    public final boolean isFile(int index) {
        // A missing value counts as not a file.
        Node node = (Node) getValue(index);
        return node != null && node.isFile();
    }

    /**
     * Handles ZIP browser-specific actions.
     *
     * @param cmd The command to handle
     * @param index Optional index for indexed actions
     * @param data Optional additional data
     */
    public final void onAction(int cmd, int index, Object data) {
        // Command 88 is ignored at the root
        boolean atRoot;
        // Command 88 does nothing at the root. There, 87 leaves the archive instead of being
        // passed to runCommand.
        if ((atRoot = isAtRoot()) && cmd == 88) {
            return;
        }

        // Process command based on its ID
        switch (cmd) {
            case 81: {
                // Hand the selected entries over
                extractSelected();
                break;
            }
            case 82: {
                // Leave the archive
                leaveArchive();
                break;
            }
            case 86: {
                // Show entry info
                showInfo();
                break;
            }
            case 87: {
                if (atRoot) {
                    // At the root this leaves the archive
                    leaveArchive();
                } else {
                    runCommand(87);
                }
                break;
            }
            case 89: {
                // Select or unselect the focused entry
                toggleSelection();
                break;
            }
            case 90: {
                // Select all
                selectAllEntries();
                break;
            }
            case 91: {
                // Clear selection
                clearEntrySelection();
                break;
            }
            case 92: {
                // Invert selection
                invertEntrySelection();
                break;
            }
            case 61898: {
                // Handle password input from dialog
                synchronized (passwordBuffer) {
                    // Only index 1 supplies text. Any other answer wakes the waiting thread with
                    // an empty buffer, which askPassword turns into null.
                    if (index == 1) {
                        // Add the password to the buffer
                        passwordBuffer.append((String)data);
                    }
                    try {
                        // Notify waiting thread that password is available
                        passwordBuffer.notifyAll();
                    } catch (Exception e) {}

                }
                break;
            }
            default: {
                // Default case: run the command in a separate thread
                runCommand(cmd);
                break;
            }
        }
    }

    /**
     * Handles key events for ZIP browser navigation.
     *
     * @param event The key event information
     * @param state The key event state
     * @return true if the event was handled, false otherwise
     */
    public final boolean handleKeyEvent(KeyInfo event, int state) {
        // Ignore keys in this state
        if (isEnabled()) {
            // While isEnabled() is true, keys are left unhandled and pointer events are consumed.
            // Keys the parent handles never reach the archive shortcuts below.
            return false;
        }

        // Let parent class handle common path chooser keys
        if (super.handleKeyEvent(event, state)) {
            return true;
        }

        // Process ZIP browser specific keys
        if (getItemCount() > 0 && event.isFire()) {
            // Fire on a non-empty list runs command 204 on a new thread.
            runCommand(204);
            return true;
        }
        if (!isAtRoot() && event.isSoftKey3()) {
            runCommand(88);
            return true;
        }
        if (getItemCount() > 0 && event.isDigit(1)) {
            // Number 1 hands the selected entries over
            extractSelected();
            return true;
        }
        if (getItemCount() > 0 && event.isDigit(7)) {
            // Number 7 shows entry information
            showInfo();
            return true;
        }
        // Indicate that the key event was not handled
        return false;
    }

    /**
     * Handles pointer (touch/mouse) events for ZIP browser navigation.
     *
     * @param event The event type
     * @param x The x-coordinate of the pointer
     * @param y The y-coordinate of the pointer
     * @return true if the event was handled, false otherwise
     */
    public final boolean handlePointer(int event, int x, int y) {
        // Swallow pointer events in this state
        if (isEnabled()) {
            return true;
        }
        // Let parent class handle pointer events
        return super.handlePointer(event, x, y);
    }

    /**
     * Called when the focus index changes.
     *
     * @param index The new focus index
     */
    protected final void onFocusChanged(int index) {
        // Call parent class implementation
        super.onFocusChanged(index);
        if (getItemCount() > 0) {
            // Every focus change on a non-empty list starts command 83 on a new thread.
            runCommand(83);
        }
    }

    /**
     * Gets the options menu of the browser screen.
     *
     * @return The menu of ZIP archive operations
     */
    protected final synchronized MenuList getMenu() {
        // The menu is built once and reported to the host only then. Synchronization keeps two
        // concurrent calls from creating two menus.
        if (archiveMenu == null) {
            // Create the menu on first use
            archiveMenu = new ArchiveMenu(this);
            // Register it with the host
            getHost().onMenuCreated(archiveMenu);
        }
        return archiveMenu;
    }

    /**
     * Loads the root directory of the ZIP file.
     */
    private final void loadRoot() {
        // Load the empty path as the root
        loadListing("");
    }

    /**
     * Loads a folder from the file path.
     *
     * @param path The path to the folder
     */
    private final void loadFolder(FolderPath path) {
        // Convert the path to a string and load
        loadListing(pathOf(path));
    }

    /**
     * Loads the contents of a folder within the ZIP archive.
     *
     * @param path The path to the folder to load, or an empty string for the root
     */
    private final void loadListing(String path) {
        // Get the contents of the folder
        EntryList list = fileSource.getFolder(path);
        // The list is cleared even when getFolder returns null, which leaves the browser empty.
        // Folders are listed before files.
        clear();
        if (list != null) {
            // Add subdirectories first
            Vector dirs = list.getDirectories();
            for (int i = 0; i < dirs.size(); ++i) {
                Node node = (Node)dirs.elementAt(i);
                addFolder(node.toString(), node);
            }
            // Then add files
            Vector files = list.getFiles();
            for (int i = 0; i < files.size(); ++i) {
                Node node = (Node)files.elementAt(i);
                addFile(node.toString(), node);
            }
        }
    }

    /**
     * Opens the currently selected item.
     * For folders, enters the folder; for files, attempts to open with assigned viewer.
     */
    private final void openItem() {
        activate(false);
    }

    /**
     * Opens the currently selected item, even if its type is not known as supported.
     */
    private final void openItemForced() {
        activate(true);
    }

    /**
     * Activates the currently selected item based on the specified mode.
     *
     * @param forced Whether to open a file even when its type is not supported
     */
    private final void activate(boolean forced) {
        // Get the selected item
        Node node = (Node)getValue(getFocusIndex());
        if (node == null) {
            return;
        }
        if (node.isFile()) {
            // If it's a file
            if (!forced && !MediaResource.isSupportedType(node.toString())) {
                // If not forced and unsupported type, show info
                showInfo();
            } else {
                // Otherwise try to open with appropriate viewer
                openWith(node, null);
            }
        } else {
            // Enter the folder
            openFolder(node);
        }
    }

    /**
     * Navigates up one level in the archive directory structure.
     */
    private final void goUp() {
        // Get current path and remove last component
        FolderPath path = new FolderPath(this.getPath());
        path.removeLast();
        beginUpdate();
        // Load parent folder
        loadFolder(path);
        // The parent listing is loaded before the state is restored. moveUp runs after endUpdate.
        popState();
        endUpdate();
        moveUp();
    }

    /**
     * Returns to the root directory of the archive.
     */
    private final void goHome() {
        beginUpdate();
        // Load the root directory
        loadRoot();
        // Reset navigation state
        undo();
        endUpdate();
        reset();
    }

    /**
     * Enters the selected directory in the archive.
     *
     * @param node The directory to enter
     */
    private final void openFolder(Node node) {
        // Only proceed if this is a directory
        if (node == null || node.isFile()) {
            return;
        }
        // Get the directory name
        String name = node.toString();
        if (name == null) {
            return;
        }
        // Construct the path to the directory
        FolderPath path = new FolderPath(this.getPath());
        path.appendPath(name);
        // Load the directory contents
        beginUpdate();
        // This pairs with popState in goUp: the state pushed on entering a folder is restored on
        // leaving it.
        pushState();
        loadFolder(path);
        setFocusIndex(0);
        endUpdate();
        // Update the display path
        enterDirectory(name);
    }

    /**
     * Views the selected file as text.
     */
    private final void viewText() {
        Node node = (Node)getValue(getFocusIndex());
        if (node != null && !node.isFolder()) {
            openWith(node, new TextView(node.toString()));
        }
    }

    /**
     * Views the selected file with a HexViewCanvas.
     */
    private final void viewHex() {
        Node node = (Node)getValue(getFocusIndex());
        if (node != null && !node.isFolder()) {
            openWith(node, new HexViewCanvas(node.toString()));
        }
    }

    /**
     * Opens a file with the specified viewer, or creates one if none is provided.
     *
     * @param node The file to open
     * @param viewer The viewer to use, or null to auto-detect based on file type
     */
    private final void openWith(Node node, MediaResource viewer) {
        if (node == null || node.isFolder()) {
            return;
        }
        // Get the filename
        String name = node.toString();
        if (name == null) {
            return;
        }
        // Use the provided viewer or determine one based on file type
        MediaResource mediaResource = viewer == null ? MediaResource.create(name) : viewer;
        if (mediaResource == null) {
            // No viewer available for this file type
            addChild(new TextPanel(this.getHost(), Resources.getInstance().getString("gclfl", "unsupported_title"), Resources.getInstance().getString("gclfl", "unsupported_message"), 80, 50, 1, 2));
            return;
        }
        // Check if we need a password for this archive
        String string = this.password;
        // A password is asked for only when the archive needs one and none is kept.
        if (fileSource.needsPassword() && string == null) {
            string = askPassword();
            if (string == null) {
                // No password entered
                return;
            }
        }
        // Try to open the file with the selected viewer
        try {
            mediaResource.loadFromStream(fileSource.openRawStream(node, string));
            ScreenManager.pushScreen(mediaResource);
            // Save the password for future use
            this.password = string;
        }
        catch (SecurityException ex) {
            MainMenuScreen.showSecurityError(ex);
        }
        catch (OutOfMemoryError error) {
            // Caught separately because OutOfMemoryError is an Error, not an Exception.
            MainMenuScreen.showOutOfMemoryError(error, name);
        }
        catch (Exception ex) {
            // Show error message
            addChild(new TextPanel(this.getHost(), Resources.getInstance().getString("gclfl", "open_error_title"), MiscUtils.fillPlaceholder(Resources.getInstance().getString("gclfl", "open_error_message"), name) + ex.getMessage(), 85, 60, 1, 4));
        }
    }

    /**
     * Hands the selected entries over to the entry group.
     */
    private final void extractSelected() {
        // Get all selected items
        Object[] objects = getSelectedValues();
        // An empty selection does nothing and the browser stays in the archive.
        if (objects != null && objects.length > 0) {
            // Convert to Node array
            Node[] nodes = new Node[objects.length];
            for (int i = 0; i < objects.length; ++i) {
                // The cast holds because loadListing adds only Node values.
                nodes[i] = (Node)objects[i];
            }
            // Register selected entries with the current path
            entryGroup.setContents(pathOf(getPath()), nodes);
            // Return to the parent browser
            getHost().setItem(0, ServiceRegistry.getFileBrowser());
        }
    }

    /**
     * Leaves the ZIP browser and returns to the file browser.
     */
    private final void leaveArchive() {
        // Return to the file browser
        FileBrowser browser = (FileBrowser)ServiceRegistry.getFileBrowser();
        // The file browser is marked closed before its archive is closed and it is shown again.
        browser.setArchiveOpen(false);
        // Close the archive
        browser.closeArchive();

        ServiceRegistry.getMainScreen().setItem(0, browser);
    }

    /**
     * Shows detailed information about the selected archive entry.
     */
    private final void showInfo() {
        // Get the selected item
        int index = getFocusIndex();
        Node node = (Node)getValue(index);
        if (node != null && node.isFile()) {
            // Show info panel for the selected entry
            this.addChild(new ArchiveInfoForm(node, this.getHost(), getLabel(index), getImage(index)));
        }
    }

    /**
     * Selects or unselects the focused entry, as the * key does.
     */
    private final void toggleSelection() {
        // Simulate pressing the * key
        handleKeyEvent(new KeyInfo(Canvas.KEY_STAR, "*", 0), 1);
    }

    /**
     * Selects all entries.
     */
    private final void selectAllEntries() {
        selectAll();
        // Refresh the display
        paint(true);
    }

    /**
     * Clears the selection.
     */
    private final void clearEntrySelection() {
        clearSelection();
        // Refresh the display
        paint(true);
    }

    /**
     * Inverts the selection.
     */
    private final void invertEntrySelection() {
        invertSelection();
        // Refresh the display
        paint(true);
    }

    /**
     * Converts a path to a path string.
     *
     * @param path The path to convert
     * @return The path string representation with trailing slash
     */
    private final String pathOf(FolderPath path) {
        // The root "" stays "" and other paths gain a slash, e.g. "docs/img" becomes "docs/img/".
        // This form is passed to getFolder and setContents.
        if (path == null) {
            return null;
        }
        // Get the path string
        String p = path.getPath();
        // Add trailing slash for non-root paths
        if (p != null && p.length() != 0) {
            p = p + "/";
        }
        return p;
    }

    /**
     * Prompts for a password to open a protected archive.
     *
     * @return The password, or null if none was entered
     */
    private final String askPassword() {
        // Get the file extension for display in the password dialog
        String ext = MiscUtils.getFileExtension(this.filePath);
        // Default to ZIP if no extension is found
        if (ext != null) {
            // For example, "zip " becomes "ZIP". "ZIP" is also used when there is no extension.
            ext = ext.trim().toUpperCase();
        } else {
            ext = "ZIP";
        }
        String message = MiscUtils.fillPlaceholder(Resources.getInstance().getString("uzf", "password"), ext);
        // This blocks the calling thread until onAction receives command 61898 and calls
        // notifyAll.
        synchronized (passwordBuffer) {
            // Clear the password buffer
            passwordBuffer.setLength(0);
            // Show the password input dialog; its answer waits for the lock until wait() releases it
            TextInputBox.showSecret(message, "", this, 61898);
            try {
                // Wait for password entry
                passwordBuffer.wait();
            }
            catch (Exception ex) {}
        }
        // Get the entered password
        String password = passwordBuffer.toString().trim();
        // Return null for empty password
        if (password == null || password.length() <= 0) {
            // Both a blank entry and a cancelled dialog end up here, and the entry is then not
            // opened.
            return null;
        }
        return password;
    }

    /**
     * Runs a command in a separate thread.
     *
     * @param cmd The command to run
     */
    private final void runCommand(int cmd) {
        (new ActionThread(this, cmd)).start();
    }

    /**
     * These are package-level entry points to the private actions, each taking the browser to act
     * on.
     */
    static void invokeOpenForced(ZipBrowser browser) {
        browser.openItemForced();
    }

    static void invokeViewText(ZipBrowser browser) {
        browser.viewText();
    }

    static void invokeViewHex(ZipBrowser browser) {
        browser.viewHex();
    }

    static void invokeGoUp(ZipBrowser browser) {
        browser.goUp();
    }

    static void invokeGoHome(ZipBrowser browser) {
        browser.goHome();
    }

    static void invokeOpenItem(ZipBrowser browser) {
        browser.openItem();
    }
}
