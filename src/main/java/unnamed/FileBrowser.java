/*
 * Shows the device file system as a browsable list and runs file operations on it: listing, open,
 * rename, delete, create folder, copy and move, search, and building or opening ZIP, GZIP and TAR
 * archives. onAction takes numeric action codes from menus, keys and dialogs. It either handles a
 * code on the calling thread or hands it to runTask, which starts a FileActionThread that calls
 * back through the static run* accessors at the end. Opening an archive stores an ArchiveReader
 * and puts a ZipBrowser in host slot 0, while rootChanged and cancelExtraction can close it and
 * restore this browser. Paste reads the TransferState singleton. During a paste the copy thread
 * blocks on overwriteAnswer until the overwrite dialog reports back through action 53.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public class FileBrowser extends PathChooser implements FileSystemListener, ActionHandler {

  /**
   * Names that openWithHandler opens with ZipArchiveReader (archive type 1). They are matched
   * case-insensitively against the file's extension by hasExtension.
   */
  private static final String[] ARCHIVE_EXTENSIONS = { "zip", "jar", "nth", "utz", "docx", "dotx", "xlsx", "xltx" };
  /**
   * Names opened with GzipArchiveReader (archive type 2). They are checked only after
   * ARCHIVE_EXTENSIONS fails to match.
   */
  private static final String[] COMPRESSED_EXTENSIONS = { "gzip", "gz", "z", "tgz", "taz" };
  /**
   * Names opened with TarArchiveReader (archive type 3). They are checked last in openWithHandler.
   */
  private static final String[] TAR_EXTENSIONS = { "tar", "thm" };

  /**
   * Display names for the roots, parsed once by the static initializer from a ';'-separated
   * platform string, or null when the platform gives none. loadDirectory pairs them with roots by
   * position in the root listing.
   */
  private static String[] rootNames;

  /**
   * Default file name that action 45 offers for a JAR archive: "File_jar" on Nokia devices and
   * "File.jar" elsewhere.
   */
  private final String jarName;

  /**
   * Built lazily by getMenu and then kept for the browser's lifetime.
   */
  private FileMenu actionMenu;
  /**
   * Carries the overwrite dialog's answer from onAction (code 53) to the copy thread that waits on
   * this object in copyFile or copyDirectory.
   */
  private SyncValue overwriteAnswer;

  /**
   * String form of the folder that loadDirectory listed last, or "/" for the root listing.
   * folderIcon uses it as the prefix when matching special folders.
   */
  private String currentPath;
  /**
   * Filter from the search form (action 48), later given to FileScanner by startSearch.
   */
  private FileFilter searchFilter;
  /**
   * Listing of the paste target, taken at the start of pasteItems and reset to null when it ends.
   * copyDirectory uses it instead of a fresh listing when its source folder equals the current
   * path.
   */
  private ItemList currentListing;
  /**
   * Reader for the archive opened by openWithHandler. ZipBrowser and ExtractJobScreen use the same
   * reader, and closeArchive nulls this reference.
   */
  private ArchiveReader archiveReader;
  /**
   * File name of the open archive. extractHere takes its extension to label the password prompt.
   */
  private String archiveName;
  /**
   * Read and written only through the synchronized accessors, because task threads, the file
   * system listener and the UI all consult it.
   */
  private boolean archiveOpen;
  /**
   * Folder that was current when the archive was opened. rootChanged checks whether it lies under
   * a removed root.
   */
  private FolderPath archiveFolder;

  /**
   * The same group object is passed to every ZipBrowser and ExtractJobScreen this browser creates.
   */
  private EntryGroup transferQueue;
  /**
   * Cleared after a player screen is pushed in openWithHandler. FileActionThread reads and sets it
   * through isPendingAction and setPendingAction.
   */
  private boolean pendingAction;

  private final boolean withUpload;

  /**
   * Answer remembered when the overwrite dialog's check box was ticked, so later conflicts in the
   * same paste are not asked again. pasteItems resets it to null before each paste.
   */
  private Integer overwriteChoice;

  static {
    // For "a; b" the split gives two entries, each trimmed and normalized. A null element becomes
    // the text "null" so later entries keep their positions.
    String rootDefStr = FileSystemPaths.getRootNames();
    if (rootDefStr != null) {
      rootNames = MiscUtils.splitString(rootDefStr, ';');
      if (rootNames != null) {
        for (int i = 0; i < rootNames.length; ++i) {
          if (rootNames[i] != null) {
            rootNames[i] = FolderPath.normalize(rootNames[i].trim());
          } else {
            rootNames[i] = "null";
          }
        }
      }
    } else {
      rootNames = null;
    }
  }

  /**
   * Registering as a FileSystemListener lets rootChanged hear about mounted and removed roots. A
   * failure is swallowed, so the browser still works without those notices.
   */
  public FileBrowser(BaseCanvas display, boolean withUpload) {
    super(display, true, null);
    this.withUpload = withUpload;

    this.transferQueue = new EntryGroup();
    this.overwriteAnswer = new SyncValue(this);

    this.jarName = "File" + (Platform.isNokia() ? '_' : '.') + "jar";

    try {
      FileSystemRegistry.addFileSystemListener(this);
    } catch (Exception ignore) {
    }
  }

  public boolean canUpload() {
    return false;
  }

  /**
   * Synchronized because rootChanged, task threads and key handling all flip or test this flag.
   */
  public final synchronized void setArchiveOpen(boolean open) {
    this.archiveOpen = open;
  }

  public final synchronized boolean isArchiveOpen() {
    return archiveOpen;
  }

  /**
   * The finally block clears the reference even when close throws. A second call is then a no-op,
   * and openWithHandler can assign a new reader.
   */
  public final void closeArchive() {
    if (archiveReader != null) {
      try {
        archiveReader.close();
      } catch (Exception ignore) {
      } finally {
        archiveReader = null;
      }
    }
  }

  /**
   * Skipped while a current mode such as the search result list (set through setCurrent in
   * showSearchResults) is shown. Otherwise it starts task 25 on a background thread.
   */
  public final void reloadListing() {
    if (hasCurrent()) {
      return;
    }
    runTask(25);
  }

  /**
   * False both for a null value and for a file entry.
   */
  public final boolean isFolderAt(int i) {
    final FilePath entry = (FilePath) getValue(i);
    return entry != null && entry.isDirectory();
  }

  /**
   * On ROOT_ADDED the root joins the list only when the plain root listing is on screen, and a
   * notice is always shown. On ROOT_REMOVED a notice is shown, an archive opened from under that
   * root is closed, and the affected entries are dropped or the view is reloaded.
   */
  public final void rootChanged(int op, String root) {
    if (root == null) {
      return;
    }
    // Comparisons below with list labels and folder paths use this normalized text and ignore
    // letter case.
    final String nativeRoot = FolderPath.normalize(root);
    if (op == FileSystemListener.ROOT_ADDED) {
      // Other views do not show roots as items, so they need no update; the new root appears the
      // next time the root listing loads.
      if (!hasCurrent() && isAtRoot()) {
        beginUpdate();
        addFolder(nativeRoot, new FilePath(root));
        endUpdate();
      }

      addChild(new TextPanel(getHost(), Resources.getInstance().getString("gclfl", "root_added_title"),
          Resources.getInstance().getString("gclfl", "root_added_message") + root, 80, 55,
          1, 1));
    }
    if (op == FileSystemListener.ROOT_REMOVED) {
      addChild(new TextPanel(getHost(), Resources.getInstance().getString("gclfl", "root_removed_title"),
          Resources.getInstance().getString("gclfl", "root_removed_message") + root, 80, 55,
          1, 1));

      // The archive is closed only if its source folder path starts with the removed root's text,
      // ignoring case. Host slot 0 then gets this browser back in place of the ZipBrowser.
      if (isArchiveOpen() && archiveReader != null) {
        final String caseArchiveFolderPath = archiveFolder != null ? archiveFolder.getPath() : null;
        if (caseArchiveFolderPath == null && nativeRoot == null
            || caseArchiveFolderPath != null && (nativeRoot != null && caseArchiveFolderPath.toLowerCase().startsWith(nativeRoot.toLowerCase()))) {
          closeArchive();
          setArchiveOpen(false);
          getHost().setItem(0, this);
        }
      }
      // In the root listing, the first item whose text equals the root is removed and the method
      // returns. Deeper down, task 23 runs only when the current path lies under the removed root.
      if (!hasCurrent()) {
        if (isAtRoot()) {
          for (int i = 0; i < getItemCount(); ++i) {
            if (nativeRoot.equalsIgnoreCase(getValue(i).toString())) {
              beginUpdate();
              removeItem(i);
              endUpdate();
              return;
            }
          }
        } else {
          final String currentPath = getPath().getPath();
          if (currentPath.toLowerCase().startsWith(nativeRoot.toLowerCase())) {
            runTask(23);
          }
        }
      } else {
        // In the current-mode list, every entry whose own folder lies under the root is dropped.
        // The loop runs backwards so a removal never shifts an index it has yet to visit, and task
        // 23 runs once the list is empty.
        beginUpdate();
        final String caseNativePath = nativeRoot.toLowerCase();
        for (int i = getItemCount() - 1; i >= 0; --i) {
          final FolderPath root2 = ((FilePath) getValue(i)).getFolder();
          final String currentRootPath = root2 != null ? root2.getPath() : null;
          if (currentRootPath != null && currentRootPath.toLowerCase().startsWith(caseNativePath)) {
            removeItem(i);
          }
        }
        endUpdate();
        if (getItemCount() <= 0) {
          runTask(23);
        }
      }
    }
  }

  /**
   * Codes with a case here run on the calling thread. Codes 48 to 56 carry dialog results and act
   * only for the type value each case checks. Every other code, for example the 25, 34 and 170
   * that this class sends, goes to runTask.
   */
  public final void onAction(int action, int type, Object result) {
    // In the root listing, codes 22 and 23 are dropped before dispatch.
    if (!hasCurrent() && isAtRoot()) {
      if (action == 22 || action == 23) {
        return;
      }
    }

    switch (action) {
      case 16:
        uploadMarked();
        break;
      case 20:
        openSearchForm();
        break;
      case 21:
        sendViaBluetooth();
        break;
      case 26:
        createFolderDialog();
        break;
      case 27:
        showInfo(false);
        break;
      case 28:
        showProperties();
        break;
      case 29:
        showInfo(true);
        break;
      case 30:
        showRenameDialog();
        break;
      case 31:
        confirmDelete();
        break;
      case 32:
        startClipboardOp(256);
        break;
      case 33:
        startClipboardOp(512);
        break;
      case 34:
        paste();
        break;
      case 35:
        toggleMark();
        break;
      case 36:
        markAll();
        break;
      case 37:
        markNone();
        break;
      case 38:
        invertMarks();
        break;
      case 40:
        createZipArchive("File.zip", true, "ZIP");
        break;
      case 41:
        extractHere();
        break;
      case 42:
        cancelExtraction();
        break;
      case 43:
        createTarArchive("File.tar", "TAR");
        break;
      case 44:
        compressGzip();
        break;
      case 45:
        createZipArchive(jarName, false, "JAR");
        break;
      case 46:
        createZipArchive("File.nth", false, "NTH");
        break;
      case 47:
        createTarArchive("File.thm", "THM");
        break;
      case 48:
        // Stores the search form's filter and starts task 48 only when a filter came back.
        if (type == 1) {
          searchFilter = (FileFilter) result;
          if (searchFilter != null) {
            runTask(48);
          }
        }
        break;
      case 49:
        if (type == 1) {
          showSearchResults((ItemList) result);
        }
        break;
      case 50:
        if (type == 4) {
          runTask(50);
        }
        break;
      case 51:
        if (type == 1) {
          createFolder((String) result);
        }
        break;
      case 52:
        if (type == 1) {
          renameTo((String) result);
        }
        break;
      case 53:
        // A TRUE result means the check box was ticked, so this answer also covers the rest of the
        // paste. The answer is always handed to overwriteAnswer, which the waiting copy method
        // reads after wait returns.
        if (result == Boolean.TRUE) {
          overwriteChoice = new Integer(type);
        }
        overwriteAnswer.set(type);
        break;
      case 54:
        // The array comes from NewArchiveForm as file name, password and compression level (an
        // Integer). Mode 1 makes createFile write a ZIP.
        if (type == 1) {
          Object[] params = (Object[]) result;
          createFile(1, (String) params[0], (String) params[1], ((Integer) params[2]).intValue());
        }
        break;
      case 55:
        if (type == 1) {
          // Mode 3 writes a TAR with no password or level.
          createFile(3, (String) result, null, 0);
        }
        break;
      case 56:
        if (type == 1) {
          // The text is the password the extractHere prompt asked for.
          extractArchive((String) result);
        }
        break;
      default:
        runTask(action);
        break;
    }
  }

  /**
   * The superclass gets the key first. The shortcuts after it are: fire starts task 170, clear
   * asks to delete, soft key 3 starts task 23, and digits 1, 3, 7 and 9 start clipboard mode 512,
   * extract or paste, info, and properties. Clear, 1 and 9 are refused while an archive is open.
   */
  public final boolean handleKeyEvent(KeyInfo key, int event) {
    if (isEnabled()) {
      return false;
    }
    if (super.handleKeyEvent(key, event)) {
      return true;
    }
    if (key.isFire() && getItemCount() > 0) {
      runTask(170);
      return true;
    }
    if (key.isClear() && getItemCount() > 0 && !isArchiveOpen()) {
      getMenu().close();
      confirmDelete();
      return true;
    }
    // Only offered when there is somewhere to leave to: a folder below the root listing, or a
    // current mode.
    if (key.isSoftKey3() && (!isAtRoot() || hasCurrent())) {
      runTask(23);
      return true;
    }
    if (key.isDigit(1) && getItemCount() > 0 && !isArchiveOpen()) {
      getMenu().close();
      startClipboardOp(512);
      return true;
    }
    // With an archive open the same key extracts it into the current folder; otherwise it pastes
    // the clipboard.
    if (key.isDigit(3) && !hasCurrent()) {
      getMenu().close();
      if (isArchiveOpen()) {
        extractHere();
      } else {
        paste();
      }
      return true;
    }
    if (key.isDigit(7) && getItemCount() > 0) {
      getMenu().close();
      showInfo(false);
      return true;
    }
    if (key.isDigit(9) && getItemCount() > 0 && !isArchiveOpen()) {
      getMenu().close();
      showProperties();
      return true;
    }
    return false;
  }

  public final boolean handlePointer(int type, int x, int y) {
    if (isEnabled()) {
      return true;
    }
    return super.handlePointer(type, x, y);
  }

  /**
   * Every focus change in a non-empty list starts task 170, the same code the fire key sends.
   */
  protected final void onFocusChanged(int i) {
    super.onFocusChanged(i);
    if (getItemCount() > 0) {
      runTask(170);
    }
  }

  /**
   * Synchronized so two threads asking at once still get one menu. The host is told about the menu
   * only when it is created.
   */
  protected final synchronized MenuList getMenu() {
    if (actionMenu == null) {
      actionMenu = new FileMenu(this, this.withUpload);
      getHost().onMenuCreated(actionMenu);
    }
    return actionMenu;
  }

  /**
   * The icon comes from the file name. The value's text is preferred over the shown label, which
   * can differ, as in the root labels built by loadDirectory.
   */
  protected final Image fileIcon(String label, Object value) {
    return MediaTypes.iconForFile(value != null ? value.toString() : label);
  }

  /**
   * Builds the full path from currentPath plus the name and compares it, ignoring case, with each
   * special folder from FileSystemPaths; the first match picks the icon. The graphics folder
   * shares the photo icon and tones share the music icon. Any other folder gets
   * MediaTypes.iconForPath.
   */
  protected final Image folderIcon(String label, Object value) {
    label = value != null ? value.toString() : label;

    final String fullPath = this.currentPath + label;
    if (fullPath.equalsIgnoreCase(FileSystemPaths.getMemoryCardDir())) {
      return MediaTypes.loadCachedImage("/media/f_mem.png");
    }
    if (fullPath.equalsIgnoreCase(FileSystemPaths.getPrivateDir())) {
      return MediaTypes.loadCachedImage("/media/f_pvt.png");
    }
    if (fullPath.equalsIgnoreCase(FileSystemPaths.getPhotosDir())) {
      return MediaTypes.loadCachedImage("/media/f_photo.png");
    }
    if (fullPath.equalsIgnoreCase(FileSystemPaths.getGraphicsDir())) {
      return MediaTypes.loadCachedImage("/media/f_photo.png");
    }
    if (fullPath.equalsIgnoreCase(FileSystemPaths.getVideosDir())) {
      return MediaTypes.loadCachedImage("/media/f_movie.png");
    }
    if (fullPath.equalsIgnoreCase(FileSystemPaths.getTonesDir())) {
      return MediaTypes.loadCachedImage("/media/f_music.png");
    }
    if (fullPath.equalsIgnoreCase(FileSystemPaths.getMusicDir())) {
      return MediaTypes.loadCachedImage("/media/f_music.png");
    }
    if (fullPath.equalsIgnoreCase(FileSystemPaths.getRecordingsDir())) {
      return MediaTypes.loadCachedImage("/media/f_rec.png");
    }
    if (fullPath.equalsIgnoreCase(FileSystemPaths.getThemesDir())) {
      return MediaTypes.loadCachedImage("/media/f_thm.png");
    }
    return MediaTypes.iconForPath(label);
  }

  protected final String getPathString(FolderPath path) {
    return buildPath(path, null);
  }

  /**
   * A null folder stands for the root listing and shows as the localized "root" text. With a file,
   * e.g. null folder and "a.txt", the result is that text, the separator, then "a.txt".
   */
  protected final String buildPath(FolderPath path, FilePath file) {
    final String nativePath = path != null ? path.toNativePath() : null;
    if (file != null) {
      return (nativePath != null ? nativePath : Resources.getInstance().getString("common", "root") + FolderPath.separator) + file.toString();
    } else {
      return nativePath != null ? nativePath : Resources.getInstance().getString("common", "root");
    }
  }

  /**
   * Lists the folder, with null meaning the roots. On failure it reports the error and returns
   * false. clear() in finally empties the list on success and failure alike, so a failed load
   * leaves an empty list. Folders are added before files.
   */
  private final boolean loadDirectory(FolderPath path) {
    ItemList result = null;
    try {
      result = FileUtil.listFolder(path);
    } catch (SecurityException e) {
      MainMenuScreen.showSecurityError(e);
      return false;
    } catch (OutOfMemoryError e) {
      MainMenuScreen.showOutOfMemoryError(e, path.toNativePath());
      return false;
    } catch (Exception e) {
      addChild(new TextPanel(getHost(), MiscUtils.describeException(e), MiscUtils.fillPlaceholder(
          Resources.getInstance().getString("gclfl", "read_message"), getPathString(path)) + e.getMessage(), 80, 60,
          1, 4));
      return false;
    } finally {
      clear();
    }

    // folderIcon builds special-folder paths from this value, so it must be set before the
    // addFolder calls below.
    this.currentPath = path != null ? path.toString() : "/";

    // display names for roots are only used when listing the roots themselves
    final boolean hasRootNames = path == null || path.isRoot() ? rootNames != null : false;

    // Positions in getAll decide which display name goes with each root; for example the second
    // root in the listing takes rootNames[1].
    final Vector list = result.getAll();

    int rootIndex;
    final Vector dirs = result.getFolders();
    for (int i = 0; i < dirs.size(); ++i) {
      final FilePath entry = (FilePath) dirs.elementAt(i);
      final String itemLabel = entry.toString();

      // With rootNames[0] = "Phone" and root "C:/", the label becomes "Phone (C:/)". A root whose
      // display name equals its own text, ignoring case, or that lies past the end of rootNames
      // keeps its plain label.
      if (hasRootNames && (rootIndex = list.indexOf(entry)) >= 0 && rootIndex < rootNames.length && !itemLabel.equalsIgnoreCase(rootNames[rootIndex])) {
        addFolder(rootNames[rootIndex] + " (" + itemLabel + ")", entry);
      } else {
        addFolder(itemLabel, entry);
      }
    }
    final Vector files = result.getFiles();
    for (int i = 0; i < files.size(); ++i) {
      final FilePath entry = (FilePath) files.elementAt(i);
      final String itemLabel = entry.toString();
      addFile(itemLabel, entry);
    }
    return true;
  }

  /**
   * Null or empty results leave the current view alone. pushState saves the folder view so goUp
   * can restore it with popState. Files are added before folders here, the reverse of
   * loadDirectory.
   */
  private final void showSearchResults(ItemList items) {
    if (items == null || items.isEmpty()) {
      return;
    }
    pushState();
    beginUpdate();
    clear();

    setCurrent("search_mode");

    final Vector files = items.getFiles();
    for (int i = 0; i < files.size(); ++i) {
      final Object file = files.elementAt(i);
      addFile(file.toString(), file);
    }
    final Vector dirs = items.getFolders();
    for (int i = 0; i < dirs.size(); ++i) {
      final Object dir = dirs.elementAt(i);
      addFolder(dir.toString(), dir);
    }
    endUpdate();
  }

  /**
   * Entries in the result list may carry their own folder, which is preferred. Plain listing
   * entries fall back to the browser's current path.
   */
  private final FolderPath resolveDirectory(FilePath entry) {
    final FolderPath root = entry != null ? entry.getFolder() : null;
    return root != null ? root : getPath();
  }

  /**
   * The extension is compared case-insensitively with each entry. A null set gives false.
   */
  private static final boolean hasExtension(String name, String[] set) {
    final String ext = MiscUtils.getFileExtension(name);
    if (set != null) {
      for (int j = 0; j < set.length; ++j) {
        if (set[j].equalsIgnoreCase(ext)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True only when FileConnection is available and the media Manager reports the "file" protocol
   * for this content type. openWithHandler then hands the player a file URL instead of an opened
   * connection.
   */
  private static final boolean supportsFileProtocol(String contentType) {
    if (MiscUtils.isFileConnectionSupported()) {
      final String[] valueList = Manager.getSupportedProtocols(contentType);
      if (valueList != null) {
        for (int j = 0; j < valueList.length; ++j) {
          if ("file".equalsIgnoreCase(valueList[j])) {
            return true;
          }
        }
      }
    }
    return false;
  }

  protected void uploadMarked() {
  }

  /**
   * The search form reports its filter back as action 48.
   */
  private final void openSearchForm() {
    if (hasCurrent()) {
      return;
    }
    SearchForm.open("sp_local", this, 48);
  }

  protected void sendViaBluetooth() {
  }

  protected final void createZipArchive(String defaultName, boolean encrypt, String suffix) {
    if (isArchiveOpen()) {
      return;
    }
    // NewArchiveForm reports name, password and level back as action 54.
    NewArchiveForm.show(defaultName, this, 54, encrypt, suffix);
  }

  protected final void createTarArchive(String defaultName, String suffix) {
    if (isArchiveOpen()) {
      return;
    }
    // The prompt's placeholder is filled with the type label, e.g. "TAR", and the chosen name
    // comes back as action 55.
    TextInputBox.show(MiscUtils.fillPlaceholder(Resources.getInstance().getString("gclfl", "tar_filename"), suffix), defaultName, this,
        55);
  }

  /**
   * Compresses only the focused file, named after it plus ".gz", so "a.txt" becomes "a.txt.gz".
   * Folders and empty focus do nothing.
   */
  protected final void compressGzip() {
    if (isArchiveOpen()) {
      return;
    }
    final FilePath entry = (FilePath) getValue(getFocusIndex());
    if (entry == null || !entry.isFile()) {
      return;
    }
    createFile(2, entry.toString() + ".gz", null, 0);
  }

  /**
   * Opens or creates the target in the current folder, truncating an existing file to zero length.
   * It builds a ZIP (mode 1), GZIP (mode 2) or TAR (mode 3) writer and opens it, then passes the
   * writer to an ArchiveJobScreen that writes the chosen entries.
   */
  protected final void createFile(int mode, String fileName, String password, int compressionLevel) {
    if (isArchiveOpen()) {
      return;
    }
    // A separate FolderPath built from the current path, used for both the output file and the
    // job.
    final FolderPath dir = new FolderPath(getPath());

    ArchiveWriter writer = null;
    try {
      final FileConnection fcon = FileUtil.openChildConnection(dir, fileName, true, true);

      boolean created;
      if (fcon.exists()) {
        fcon.truncate(0);
        created = false;
      } else {
        fcon.create();
        created = true;
      }
      try {
        switch (mode) {
          case 1:
            writer = new ZipWriter(fcon);
            break;
          case 2:
            writer = new GzipWriter(fcon);
            break;
          case 3:
            writer = new TarWriter(fcon);
            break;
        }
        writer.open();
      } catch (Exception ex) {
        MiscUtils.closeConnection(fcon);
        throw ex;
      }
      // An existing file is already in the list, so only a newly created one is added as an item.
      if (created) {
        addFile(fileName, new FilePath(fileName, false));
      }
    } catch (SecurityException e) {
      MainMenuScreen.showSecurityError(e);
      return;
    } catch (OutOfMemoryError e) {
      MainMenuScreen.showOutOfMemoryError(e, fileName);
      return;
    } catch (Exception e) {
      addChild(new TextPanel(getHost(), MiscUtils.describeException(e),
          Resources.getInstance().getString("gclfl", "fc_open_message") + e.getMessage(), 80, 60, 1, 4));
      return;
    }

    Object[] data;
    // GZIP takes a single input, so only the focused entry is passed; the other modes take every
    // selected value.
    if (mode == 2) {
      data = new Object[1];
      data[0] = getValue(getFocusIndex());
    } else {
      data = getSelectedValues();
    }

    final ArchiveJobScreen jobScreen = new ArchiveJobScreen(getHost(), writer);
    addChild(jobScreen);
    jobScreen.startJob(dir, data, password, compressionLevel);
  }

  /**
   * When the reader wants a password, the prompt is labelled with the archive's extension
   * upper-cased, or "ZIP" when there is none, and the answer returns as action 56. Otherwise it
   * extracts at once without a password.
   */
  protected final void extractHere() {
    if (hasCurrent()) {
      return;
    }
    if (archiveReader.needsPassword()) {
      final String type = MiscUtils.getFileExtension(archiveName);
      TextInputBox.showSecret(MiscUtils.fillPlaceholder(Resources.getInstance().getString("uzf", "password"),
          (type != null ? type.trim().toUpperCase() : "ZIP")), "", this, 56);
    } else {
      extractArchive(null);
    }
  }

  protected final void extractArchive(String password) {
    if (hasCurrent()) {
      return;
    }
    // Extraction goes into the current folder, using the browser's shared reader and transfer
    // group.
    final ExtractJobScreen jobScreen = new ExtractJobScreen(getHost(), this.archiveReader, this.transferQueue);
    addChild(jobScreen);
    jobScreen.extract(new FolderPath(getPath()), password);
  }

  /**
   * Closes the reader and clears the open flag before telling the user; the reader reference is
   * null afterwards.
   */
  protected final void cancelExtraction() {
    closeArchive();
    setArchiveOpen(false);
    addChild(new TextPanel(getHost(), Resources.getInstance().getString("gclfl", "cancel_title"), Resources.getInstance().getString(
        "gclfl", "cancel_message"), 75, 40, 1, 2));
  }

  private final void toggleMark() {
    // Sends a synthetic star-key press through handleKeyEvent instead of changing the selection
    // directly.
    handleKeyEvent(new KeyInfo(Canvas.KEY_STAR, "*", 0), 1);
  }

  private final void markAll() {
    // Each selection change is followed by paint(true) so the marks redraw at once.
    selectAll();
    paint(true);
  }

  private final void markNone() {
    clearSelection();
    paint(true);
  }

  private final void invertMarks() {
    invertSelection();
    paint(true);
  }

  private final void createFolderDialog() {
    if (hasCurrent()) {
      return;
    }
    // The folder name comes back as action 51.
    TextInputBox.show(Resources.getInstance().getString("gclfl", "create_title"), Resources.getInstance().getString("gclfl", "create_value"), this,
        51);
  }

  /**
   * Creates a subfolder of the current path. Failures to open the connection and failures of mkdir
   * are reported separately, and the connection is always closed. On success the folder is added
   * at the end of the list and focused.
   */
  private final void createFolder(String label) {
    if (label == null || hasCurrent()) {
      return;
    }
    // The trailing '/' makes the FileConnection URL name a directory, as JSR-75 expects for mkdir.
    final String dirName = FolderPath.normalize(label) + '/';

    FileConnection fcon = null;
    try {
      fcon = FileUtil.openChildConnection(getPath(), dirName, false, true);
    } catch (SecurityException e) {
      MainMenuScreen.showSecurityError(e);
    } catch (OutOfMemoryError e) {
      MainMenuScreen.showOutOfMemoryError(e, label);
    } catch (Exception e) {
      addChild(new TextPanel(getHost(), MiscUtils.describeException(e), Resources.getInstance().getString("gclfl", "fc_open_message")
          + e.getMessage(), 80, 60, 1, 4));
    }
    if (fcon != null) {
      boolean created = false;
      try {
        fcon.mkdir();
        created = true;
      } catch (SecurityException e) {
        MainMenuScreen.showSecurityError(e);
      } catch (OutOfMemoryError e) {
        MainMenuScreen.showOutOfMemoryError(e, label);
      } catch (Exception e) {
        addChild(new TextPanel(getHost(), MiscUtils.describeException(e), MiscUtils.fillPlaceholder(Resources.getInstance().getString(
            "gclfl", "create_message"), label)
            + e.getMessage(), 80, 60, 1, 4));
      } finally {
        MiscUtils.closeConnection(fcon);
      }

      if (created) {
        // The item count before adding is the index the new folder will take, e.g. 4 items give
        // index 4.
        final int pos = getItemCount();
        beginUpdate();
        addFolder(label, new FilePath(dirName));
        setFocusIndex(pos);
        endUpdate();

        // Only that row is repainted, and only when the list is on screen.
        if (isShown()) {
          paintItem(pos);
          paintItemRow(pos);
        }
      }
    }
  }

  /**
   * For a file or folder (volumeInfo false) it describes the focused entry. For volume info it
   * uses the focused root in the root listing, and elsewhere the current path. Volume info is
   * refused in current mode.
   */
  private final void showInfo(boolean volumeInfo) {
    if (volumeInfo && hasCurrent()) {
      return;
    }
    FilePath fileEntry = null;
    final int index = getFocusIndex();
    // An entry is needed in every case except volume info away from the root listing.
    if (!volumeInfo || volumeInfo && isAtRoot()) {
      fileEntry = (FilePath) getValue(index);
      if (fileEntry == null) {
        return;
      }
    }
    FileDetails infoEntry = null;
    try {
      if (fileEntry != null) {
        infoEntry = new FileDetails(resolveDirectory(fileEntry), fileEntry.getDisplayPath());
      } else {
        infoEntry = new FileDetails(getPath());
      }
    } catch (SecurityException e) {
      MainMenuScreen.showSecurityError(e);
    } catch (OutOfMemoryError e) {
      MainMenuScreen.showOutOfMemoryError(e, "(volume)");
    } catch (Exception e) {
      // With no entry, resolveDirectory and buildPath fall back to the current folder, so the
      // message still names a path.
      addChild(new TextPanel(getHost(), MiscUtils.describeException(e), MiscUtils.fillPlaceholder(Resources.getInstance().getString("gclfl",
          "info_message"), buildPath(resolveDirectory(fileEntry), fileEntry))
          + e.getMessage(), 80, 60, 1, 4));
    }

    if (infoEntry != null) {
      if (volumeInfo) {
        addChild(new StorageInfoForm(infoEntry, true, getHost(), Resources.getInstance().getString("gclfl", "menu_volume_info"),
            1));
      } else {
        addChild(new StorageInfoForm(infoEntry, false, getHost(), fileEntry.toString(), getImage(index)));
      }
    }
  }

  /**
   * Shows the permissions form only when a full path can be built and the form could read the
   * permissions.
   */
  private final void showProperties() {
    final int index = getFocusIndex();
    final FilePath entry = (FilePath) getValue(index);
    if (entry == null) {
      return;
    }
    final String fullPath = FileUtil.joinPath(resolveDirectory(entry), entry.getDisplayPath());
    if (fullPath != null) {
      final PermissionsForm form = new PermissionsForm(fullPath, getHost(), entry.toString(), getImage(index));
      if (form.readPermissions()) {
        addChild(form);
      }
    }
  }

  private final void showRenameDialog() {
    final FilePath entry = (FilePath) getValue(getFocusIndex());
    if (entry == null) {
      return;
    }
    // The dialog starts with the current name, and the new one comes back as action 52.
    TextInputBox.show(Resources.getInstance().getString("gclfl", "rename_title"), entry.toString(), this, 52);
  }

  /**
   * Does nothing on a null name or on one equal to the old name ignoring case. Opening and
   * renaming are reported separately, and the connection is always closed. After success the list
   * row is updated in place, keeping the entry's type and folder.
   */
  private final void renameTo(String newName) {
    final int index = getFocusIndex();
    final FilePath entry = (FilePath) getValue(index);
    if (entry == null || newName == null || newName.equalsIgnoreCase(entry.toString())) {
      return;
    }

    FileConnection fcon = null;
    try {
      fcon = FileUtil.openChildConnection(resolveDirectory(entry), entry.getDisplayPath(), false, true);
    } catch (SecurityException e) {
      MainMenuScreen.showSecurityError(e);
    } catch (OutOfMemoryError e) {
      MainMenuScreen.showOutOfMemoryError(e, newName);
    } catch (Exception e) {
      addChild(new TextPanel(getHost(), MiscUtils.describeException(e), Resources.getInstance().getString("gclfl", "fc_open_message")
          + e.getMessage(), 80, 60, 1, 4));
    }
    if (fcon != null) {
      boolean renamed = false;
      try {
        fcon.rename(newName);
        renamed = true;
      } catch (SecurityException e) {
        MainMenuScreen.showSecurityError(e);
      } catch (OutOfMemoryError e) {
        MainMenuScreen.showOutOfMemoryError(e, newName);
      } catch (Exception e) {
        addChild(new TextPanel(getHost(), MiscUtils.describeException(e), MiscUtils.fillPlaceholder(Resources.getInstance().getString(
            "gclfl", "rename_message"), newName)
            + e.getMessage(), 80, 60, 1, 4));
      } finally {
        MiscUtils.closeConnection(fcon);
      }

      if (renamed) {
        // With a mode 1 clipboard holding entries, the clipboard is updated so a later paste finds
        // the renamed entry.
        if (!TransferState.getInstance().isEmpty() && TransferState.getInstance().getMode() == 1) {
          TransferState.getInstance().renameEntry(getPath(), entry, newName);
        }

        beginUpdate();
        setLabel(index, newName);
        setValue(index, new FilePath(newName, entry.isDirectory(), entry.getFolder()));
        // Folder icons do not depend on the name, so only files get a new icon.
        if (entry.isFile()) {
          setImage(index, MediaTypes.iconForFile(newName));
        }
        endUpdate();

        if (isShown()) {
          paintItem(index);
          paintItemRow(index);
        }
      }
    }
  }

  /**
   * The dialog reports back as action 50, and onAction starts the delete task only for type 4.
   */
  private final void confirmDelete() {
    final TextPanel confirmForm = new TextPanel(getHost(), Resources.getInstance().getString("gclfl", "confirm_title"), Resources.getInstance()
        .getString("gclfl", "confirm_message"), 80, 40, 132, 2);
    confirmForm.setListener(this, 50, null);
    addChild(confirmForm);
  }

  private final void startClipboardOp(int mode) {
    // Records the selection with mode 256 or 512 and its source folder. In current mode the folder
    // is left null because result entries carry their own.
    TransferState.getInstance().setState(1, mode, hasCurrent() ? null : getPath(), getSelectedValues());
  }

  protected void pasteRemoteEntries() {
  }

  /**
   * Ignored in current mode or with an empty clipboard. Mode 1 entries are pasted by task 34 on a
   * background thread; any other mode goes to pasteRemoteEntries.
   */
  private void paste() {
    if (hasCurrent()) {
      return;
    }
    if (TransferState.getInstance().isEmpty()) {
      return;
    }
    if (TransferState.getInstance().getMode() != 1) {
      pasteRemoteEntries();
    } else {
      runTask(34);
    }
  }

  private final void openItemKnownType() {
    openItem(false);
  }

  private final void openItemAnyType() {
    openItem(true);
  }

  /**
   * Folders are always entered. A file opens only outside an archive and when anyType is set or
   * its name is a known archive, compressed, TAR or media type; any other file gets its info panel
   * instead.
   */
  private final void openItem(boolean anyType) {
    final FilePath entry = (FilePath) getValue(getFocusIndex());
    if (entry == null) {
      return;
    }
    if (entry.isFile()) {
      if (!isArchiveOpen() && (anyType || hasExtension(entry.toString(), ARCHIVE_EXTENSIONS) || hasExtension(entry.toString(), COMPRESSED_EXTENSIONS)
          || hasExtension(entry.toString(), TAR_EXTENSIONS) || MediaResource.isSupportedType(entry.toString()))) {
        openFile(entry);
      } else {
        showInfo(false);
      }
    } else {
      enterDirectory(entry);
    }
  }

  private final void openAsText() {
    final FilePath fileEntry = (FilePath) getValue(getFocusIndex());
    if (fileEntry == null) {
      return;
    }
    openWithHandler(fileEntry, new TextView(fileEntry.toString()));
  }

  private final void openAsHex() {
    final FilePath fileEntry = (FilePath) getValue(getFocusIndex());
    if (fileEntry == null) {
      return;
    }
    openWithHandler(fileEntry, new HexViewCanvas(fileEntry.toString()));
  }

  private final void openFile(FilePath fileEntry) {
    openWithHandler(fileEntry, null);
  }

  /**
   * A supplied viewer is used as is and skips archive detection. Otherwise the extension picks an
   * archive reader, and other files need MediaResource.create to return a player, or an
   * "unsupported" notice ends the call.
   */
  private final void openWithHandler(FilePath fileEntry, MediaResource viewer) {
    if (fileEntry == null || fileEntry.isDirectory()) {
      return;
    }
    final String entryName = fileEntry.toString();
    if (entryName == null) {
      return;
    }

    MediaResource player = null;
    int archiveType = 0;
    if (viewer == null) {
      if (hasExtension(entryName, ARCHIVE_EXTENSIONS)) {
        archiveType = 1;
      } else if (hasExtension(entryName, COMPRESSED_EXTENSIONS)) {
        archiveType = 2;
      } else if (hasExtension(entryName, TAR_EXTENSIONS)) {
        archiveType = 3;
      }
    }

    if (archiveType == 0) {
      player = viewer == null ? MediaResource.create(entryName) : viewer;
      if (player == null) {
        addChild(new TextPanel(getHost(), Resources.getInstance().getString("gclfl", "unsupported_title"), Resources.getInstance().getString(
            "gclfl", "unsupported_message"), 80, 50, 1, 2));
        return;
      }
    }

    try {
      if (archiveType != 0) {
        // The connection opens before the old reader is closed, so a file that fails to open
        // leaves the current archive alone.
        final FileConnection archiveFile = FileUtil.openChildConnection(resolveDirectory(fileEntry), entryName, true, false);
        closeArchive();
        try {
          archiveFolder = new FolderPath(getPath());
          switch (archiveType) {
            case 1:
              archiveReader = new ZipArchiveReader(archiveFile, archiveFile.fileSize());
              break;
            case 2:
              archiveReader = new GzipArchiveReader(archiveFile, archiveFile.fileSize());
              break;
            case 3:
              archiveReader = new TarArchiveReader(archiveFile, archiveFile.fileSize());
              break;
            default:
              archiveReader = null;
              break;
          }
          // The name, the flag and host slot 0 change only after load succeeds.
          archiveReader.load();
          this.archiveName = entryName;
          setArchiveOpen(true);
          getHost().setItem(0, new ZipBrowser(getHost(), this.archiveReader, this.archiveName, transferQueue));
        } catch (Error ex) {
          setArchiveOpen(false);
          closeArchive();
          throw ex;
        } catch (Exception ex) {
          setArchiveOpen(false);
          closeArchive();
          throw ex;
        }
      } else {
        boolean locatorSet = false;
        // A player whose content type MMAPI can read over "file" gets a file URL locator. If
        // setting it throws, or the type is not supported that way, the player is given an opened
        // connection instead. A missing content type fails with an exception that the handler
        // below reports.
        if (player instanceof AbstractMediaPlayer) {
          final AbstractMediaPlayer mediaPlayer = (AbstractMediaPlayer) player;
          if (mediaPlayer.getContentType() == null) {
            throw new Exception("Unknown content-type.");
          }
          if (supportsFileProtocol(mediaPlayer.getContentType())) {
            try {
              mediaPlayer.setLocator(resolveDirectory(fileEntry).toUrl(false) + entryName);
              locatorSet = true;
            } catch (Exception ignore) {
            }
          }
        }
        if (!locatorSet) {
          player.loadFromFile(FileUtil.openChildConnection(resolveDirectory(fileEntry), entryName, true, false));
        }
        ScreenManager.pushScreen(player);
        pendingAction = false;
      }
    } catch (SecurityException e) {
      MainMenuScreen.showSecurityError(e);
    } catch (OutOfMemoryError e) {
      MainMenuScreen.showOutOfMemoryError(e, entryName);
    } catch (Exception e) {
      addChild(new TextPanel(getHost(), Resources.getInstance().getString("gclfl", "open_error_title"), MiscUtils.fillPlaceholder(Resources
          .getInstance().getString("gclfl", "open_error_message"), entryName)
          + e.getMessage(), 85, 60, 1, 4));
    }
  }

  /**
   * In current mode it leaves that mode, opens the entry's own folder, clears navigation history
   * and records the new path with setPathState. Otherwise it pushes the current state, loads the
   * child of the current path, then passes the name to the String overload of enterDirectory.
   * Focus goes to the first item only when the listing loaded.
   */
  private final void enterDirectory(FilePath fileEntry) {
    if (fileEntry == null || fileEntry.isFile()) {
      return;
    }
    final String dirname = fileEntry.toString();
    if (dirname == null) {
      return;
    }

    if (hasCurrent()) {
      clearCurrent();

      final FolderPath resultPath = fileEntry.getFolder();
      resultPath.appendPath(fileEntry.toString());

      beginUpdate();
      clearHistory();

      if (loadDirectory(resultPath)) {
        setFocusIndex(0);
      }
      endUpdate();

      setPathState(resultPath);
    } else {
      final FolderPath resultPath = new FolderPath(getPath());
      resultPath.appendPath(dirname);

      beginUpdate();
      pushState();

      if (loadDirectory(resultPath)) {
        setFocusIndex(0);
      }
      endUpdate();

      enterDirectory(dirname);
    }
  }

  /**
   * In current mode it returns to the folder view: refreshList reloads the current path, since
   * hasCurrent is now false, and popState restores the saved state. Otherwise it loads the parent
   * folder, pops the saved state and calls moveUp.
   */
  private final void goUp() {
    if (hasCurrent()) {
      clearCurrent();
      refreshList();
      popState();
    } else {
      final FolderPath resultPath2 = new FolderPath(getPath());
      resultPath2.removeLast();

      beginUpdate();
      loadDirectory(resultPath2);
      popState();
      endUpdate();

      moveUp();
    }
  }

  /**
   * Passing null to loadDirectory lists the roots; undo and reset then bring the superclass back
   * to its starting state.
   */
  private final void goRoot() {
    if (hasCurrent()) {
      clearCurrent();
    }
    beginUpdate();
    loadDirectory(null);
    undo();
    endUpdate();
    reset();
  }

  /**
   * Works only on a result list entry that has its own folder. It opens that folder as a normal
   * listing with no history. When the path matches, the entry is focused by its label.
   */
  private final void goToItemFolder() {
    if (!hasCurrent()) {
      return;
    }
    final FilePath entry = (FilePath) getValue(getFocusIndex());
    if (entry == null) {
      return;
    }
    final FolderPath target = entry.getFolder();
    if (target == null) {
      return;
    }
    setPathState(target);
    clearCurrent();
    beginUpdate();
    loadDirectory(target);
    clearHistory();
    endUpdate();
    if (target.equals(getPath())) {
      focusByLabel(entry.toString());
    }
  }

  /**
   * Reloads the current folder and puts focus back at the old index. Skipped in current mode,
   * whose list does not come from one folder.
   */
  private final void refreshList() {
    if (hasCurrent()) {
      return;
    }
    beginUpdate();
    final int oldIndex = getFocusIndex();
    loadDirectory(getPath());
    if (oldIndex != -1) {
      setFocusIndex(oldIndex);
    }
    endUpdate();
  }

  private final void startSearch() {
    if (hasCurrent()) {
      return;
    }
    // The scanner reports its results as action 49, which onAction passes to showSearchResults.
    final FileScanner form = new FileScanner(getHost(), this, 49, searchFilter);
    addChild(form);
    form.setCurrentPath(getPath());
  }

  /**
   * Deletes the selected entries in order and stops at the first failure, so the count covers only
   * a leading run of successes. A folder view is then reloaded. The current-mode list is trimmed
   * in place instead.
   */
  private final void deleteSelected() {
    final Object[] selectedValues = getSelectedValues();
    if (selectedValues == null) {
      return;
    }
    int deleted = 0;

    final boolean extended = hasCurrent();
    final int[] selectedIndexes = extended ? getSelectedIndexes() : null;

    final FolderPath resultPath = new FolderPath(getPath());
    int i = 0;
    while (i < selectedValues.length) {
      final FilePath entry = (FilePath) selectedValues[i];
      try {
        deleteEntry(resultPath, entry);

        ++deleted;
        ++i;
      } catch (SecurityException e) {
        MainMenuScreen.showSecurityError(e);
        break;
      } catch (OutOfMemoryError e) {
        MainMenuScreen.showOutOfMemoryError(e, entry.toString());
        break;
      } catch (Exception e) {
        addChild(new TextPanel(getHost(), MiscUtils.describeException(e), MiscUtils.fillPlaceholder(Resources.getInstance().getString("gclfl",
            "delete_message"), entry.toString())
            + e.getMessage(), 80, 60, 1, 4));
        break;
      }
    }

    if (extended) {
      if (deleted > 0) {
        if (selectedIndexes != null && selectedIndexes.length >= deleted) {
          beginUpdate();
          // With indexes {2, 5, 7} and a failure on the third, deleted is 2, so index 5 goes first
          // and then index 2. Removing from the back keeps lower positions valid when the indexes
          // ascend.
          while (--deleted >= 0) {
            removeItem(selectedIndexes[deleted]);
          }
          endUpdate();
        }
      }
    } else {
      refreshList();
    }
  }

  /**
   * Folders are deleted recursively through deleteDirectory; files go straight to deleteFile.
   */
  private final void deleteEntry(FolderPath dir, FilePath fileEntry) throws Exception {
    if (fileEntry.isDirectory()) {
      deleteDirectory(FilePath.resolveFolder(fileEntry, dir), fileEntry);
    } else {
      deleteFile(dir, fileEntry);
    }
  }

  /**
   * Opens the entry in its own folder or in dir, deletes it, and then removes it from a mode 1
   * clipboard. A folder entry takes out every clipboard entry under its name. The connection is
   * closed even when delete throws.
   */
  private final void deleteFile(FolderPath dir, FilePath fileEntry) throws Exception {
    FileConnection fcon = null;
    try {
      final FolderPath resultPath2 = FilePath.resolveFolder(fileEntry, dir);

      fcon = FileUtil.openChildConnection(resultPath2, fileEntry.getDisplayPath(), false, true);
      fcon.delete();

      if (!TransferState.getInstance().isEmpty() && TransferState.getInstance().getMode() == 1) {
        if (fileEntry.isDirectory()) {
          TransferState.getInstance().removeByPrefix(resultPath2, fileEntry.toString());
        } else {
          TransferState.getInstance().removeMatching(resultPath2, fileEntry.toString());
        }
      }
    } finally {
      MiscUtils.closeConnection(fcon);
    }
  }

  /**
   * Appends the folder name to dir, deletes every child depth-first through deleteEntry, then
   * removes the name again so dir names the parent before the now-empty folder itself is deleted.
   */
  private final void deleteDirectory(FolderPath dir, FilePath fileEntry) throws Exception {
    dir.appendPath(fileEntry.toString());

    final ItemList result = FileUtil.listFolder(dir);
    final Vector list = result.getAll();
    for (int i = 0; i < list.size(); ++i) {
      deleteEntry(dir, (FilePath) list.elementAt(i));
    }

    dir.removeLast();
    deleteFile(dir, fileEntry);
  }

  /**
   * Copies each clipboard entry into the current folder and stops at the first failure. The
   * clipboard is cleared and the listing reloaded whether or not all entries were copied.
   */
  private final void pasteItems() {
    if (hasCurrent()) {
      return;
    }
    final int kind = TransferState.getInstance().getKind();
    final Object[] files = TransferState.getInstance().getEntries();
    // Both the clipboard kind and its entry array must be valid before anything is touched.
    if (!TransferState.isKindInRange(kind) || files == null) {
      return;
    }
    final FolderPath targetDir = new FolderPath(getPath());
    final FolderPath clipboardOwner = TransferState.getInstance().getOwner();
    // The clipboard's folder is wrapped in a new FolderPath; the copy methods append to and trim
    // this object, not the TransferState's own.
    final FolderPath sourceDir = clipboardOwner != null ? new FolderPath(clipboardOwner) : null;

    currentListing = null;
    try {
      currentListing = FileUtil.listFolder(targetDir);
    } catch (Exception ignoreException) {
    }

    overwriteChoice = null;
    for (int i = 0; i < files.length; ++i) {
      final FilePath fileEntry = (FilePath) files[i];
      if (fileEntry == null) {
        continue;
      }
      try {
        copyEntry(targetDir, sourceDir, fileEntry);
      } catch (SecurityException e) {
        MainMenuScreen.showSecurityError(e);
        break;
      } catch (OutOfMemoryError e) {
        MainMenuScreen.showOutOfMemoryError(e, fileEntry.toString());
        break;
      } catch (Exception e) {
        addChild(new TextPanel(getHost(), MiscUtils.describeException(e), MiscUtils.fillPlaceholder(Resources.getInstance().getString("gclfl",
            "paste_message"), fileEntry.toString())
            + e.getMessage(), 85, 60, 1, 4));
        break;
      }
    }

    TransferState.getInstance().clear();
    currentListing = null;
    refreshList();
  }

  /**
   * Sends folders to copyDirectory with the source folder resolved from the entry, and files to
   * copyFile.
   */
  public final void copyEntry(FolderPath targetDir, FolderPath sourceDir, FilePath fileEntry) throws Exception {
    if (fileEntry.isDirectory()) {
      copyDirectory(targetDir, FilePath.resolveFolder(fileEntry, sourceDir), fileEntry);
    } else {
      copyFile(targetDir, sourceDir, fileEntry);
    }
  }

  /**
   * Copies a folder tree into targetDir. If the name already exists there, either the user
   * chooses, a remembered choice applies, or an answer of 64 is forced. Answer 64 creates a
   * numbered new folder; any other answer merges into the existing one. Then subfolders and files
   * are copied, and the source may be deleted. targetDir and sourceDir are changed during the call
   * and restored before it returns.
   */
  public final void copyDirectory(FolderPath targetDir, FolderPath sourceDir, FilePath fileEntry) throws Exception {
    if (sourceDir == null) {
      return;
    }

    String filename = fileEntry.getDisplayPath();
    String target = filename;

    FileConnection destFile = null;
    try {
      destFile = FileUtil.openChildConnection(targetDir, filename, true, true);

      if (destFile.exists()) {
        // A conflict inside another folder asks the user, or reuses the remembered choice. Inside
        // the same folder it either skips the entry or forces 64, a renamed copy.
        if (!targetDir.equals(sourceDir)) {
          if (overwriteChoice == null) {
            final CheckBoxItem box = new CheckBoxItem(getHost(), Resources.getInstance().getString("gclfl", "paste_checkbox"), Resources
                .getInstance().getString("gclfl", "paste_path_title"), MiscUtils.fillPlaceholder(Resources.getInstance().getString("gclfl",
                "paste_path_message"), filename), 95, 60, 576, 2);
            box.setListener(this, 53, null);
            addChild(box);
            // wait until the dialog reports the user's choice
            synchronized (this.overwriteAnswer) {
              // Blocks this task thread until onAction handles code 53 and hands the answer to
              // overwriteAnswer.
              this.overwriteAnswer.wait();
            }
          } else {
            overwriteAnswer.set(overwriteChoice.intValue());
          }
        } else {
          if (TransferState.getInstance().isKindValid()) {
            return;
          }
          overwriteAnswer.set(64);
        }
        if (overwriteAnswer.get() == 64) {
          // Tries numbers 1, 2 and so on with formatNameWithCount until a name is free. Each
          // previous connection is closed before the next one opens.
          int ord = 0;
          final String suffix = Resources.getInstance().getString("common", "copy_suffix");
          do {
            MiscUtils.closeConnection(destFile);
            ++ord;
            target = MiscUtils.formatNameWithCount(ord, filename, suffix);
            destFile = FileUtil.openChildConnection(targetDir, target, true, true);
          } while (destFile.exists());
          destFile.mkdir();
        }
      } else {
        destFile.mkdir();
      }
    } finally {
      MiscUtils.closeConnection(destFile);
    }

    // Both paths now name the folder being copied and its target, so the recursive calls below
    // work one level deeper.
    sourceDir.appendPath(filename);
    targetDir.appendPath(target);

    // Uses the listing taken by pasteItems when the source is the browser's current folder;
    // otherwise it lists the source folder now.
    final ItemList result = sourceDir.equals(getPath()) ? currentListing : FileUtil.listFolder(sourceDir);
    if (result != null) {
      Vector dirs, files;

      dirs = result.getFolders();
      for (int i = 0; i < dirs.size(); ++i) {
        copyDirectory(targetDir, sourceDir, (FilePath) dirs.elementAt(i));
      }
      files = result.getFiles();
      for (int i = 0; i < files.size(); ++i) {
        copyFile(targetDir, sourceDir, (FilePath) files.elementAt(i));
      }
    }

    // move
    if (TransferState.getInstance().isKindValid()) {
      final String caseSelfPath = sourceDir.toString().toLowerCase();
      // The source folder is not deleted when the browser's current folder lies inside it, e.g.
      // current "e:/a/b/" under source "e:/a/".
      if (!getPath().toString().toLowerCase().startsWith(caseSelfPath)) {
        FileConnection currentFile = null;
        try {
          currentFile = FileUtil.openPathConnection(sourceDir, true, true);
          if (currentFile.exists()) {
            currentFile.delete();
          }
        } finally {
          MiscUtils.closeConnection(currentFile);
        }
      }
    }

    // Undoes the two appends so the caller's FolderPath objects name the same folders as before.
    sourceDir.removeLast();
    targetDir.removeLast();
  }

  /**
   * Copies one file into targetDir, following the same conflict rules as copyDirectory. Answer 64
   * numbers the name before its extension; any other answer overwrites after truncating. A missing
   * source is skipped. Both connections are closed even on failure.
   */
  public final void copyFile(FolderPath targetDir, FolderPath sourceDir, FilePath fileEntry) throws Exception {
    FileConnection sourceFile = null, destFile = null;
    try {
      final FolderPath fileDir = FilePath.resolveFolder(fileEntry, sourceDir);
      // The source opens with write access only in the mode that deletes it after copying.
      sourceFile = FileUtil.openChildConnection(fileDir, fileEntry.getDisplayPath(), true, TransferState.getInstance()
          .isKindValid());
      if (!sourceFile.exists()) {
        return;
      }

      destFile = FileUtil.openChildConnection(targetDir, fileEntry.getDisplayPath(), true, true);
      if (destFile.exists()) {
        if (!targetDir.equals(fileDir)) {
          if (overwriteChoice == null) {
            final CheckBoxItem box = new CheckBoxItem(getHost(), Resources.getInstance().getString("gclfl", "paste_checkbox"), Resources
                .getInstance().getString("gclfl", "paste_file_title"), MiscUtils.fillPlaceholder(Resources.getInstance().getString("gclfl",
                "paste_file_message"), fileEntry.getDisplayPath()), 95, 60, 576, 2);
            box.setListener(this, 53, null);
            addChild(box);
            // wait until the dialog reports the user's choice
            synchronized (this.overwriteAnswer) {
              this.overwriteAnswer.wait();
            }
          } else {
            this.overwriteAnswer.set(overwriteChoice.intValue());
          }
        } else {
          if (TransferState.getInstance().isKindValid()) {
            return;
          }
          overwriteAnswer.set(64);
        }
        if (overwriteAnswer.get() == 64) {
          int i = 0;
          final String filename = fileEntry.getDisplayPath();
          final String suffix = Resources.getInstance().getString("common", "copy_suffix");
          do {
            MiscUtils.closeConnection(destFile);
            ++i;
            destFile = FileUtil.openChildConnection(targetDir, MiscUtils.formatNameWithCountBeforeExtension(i, filename, suffix), true, true);
          } while (destFile.exists());
          destFile.create();
        } else {
          destFile.truncate(0);
        }
      } else {
        destFile.create();
      }

      // Copies in 64 KiB chunks until read returns zero or less. The streams are closed before the
      // source is deleted.
      final byte[] chunk = new byte[65536];
      int num;
      InputStream is = null;
      OutputStream os = null;
      try {
        is = sourceFile.openInputStream();
        os = destFile.openOutputStream();
        while ((num = is.read(chunk)) > 0) {
          os.write(chunk, 0, num);
        }
        os.flush();
      } finally {
        MiscUtils.closeInputStream(is);
        MiscUtils.closeOutputStream(os);
      }

      // move
      if (TransferState.getInstance().isKindValid()) {
        sourceFile.delete();
      }
    } finally {
      MiscUtils.closeConnection(sourceFile);
      MiscUtils.closeConnection(destFile);
    }
  }

  /**
   * Each call starts a new thread; there is no queue, so two tasks started close together can run
   * at the same time.
   */
  private final void runTask(int code) {
    new FileActionThread(this, code).start();
  }

  /**
   * Static accessors let FileActionThread reach private members; this one returns the value it has
   * just stored.
   */
  static boolean setPendingAction(FileBrowser form, boolean pendingAction) {
    form.pendingAction = pendingAction;
    return pendingAction;
  }

  static void runStartSearch(FileBrowser form) {
    form.startSearch();
  }

  static void runDeleteSelected(FileBrowser form) {
    form.deleteSelected();
  }

  static void runOpenItemKnownType(FileBrowser form) {
    form.openItemKnownType();
  }

  static void runOpenItemAnyType(FileBrowser form) {
    form.openItemAnyType();
  }

  static void runOpenAsText(FileBrowser form) {
    form.openAsText();
  }

  static void runOpenAsHex(FileBrowser form) {
    form.openAsHex();
  }

  static void runRefreshList(FileBrowser form) {
    form.refreshList();
  }

  static void runGoUp(FileBrowser form) {
    form.goUp();
  }

  static void runGoRoot(FileBrowser form) {
    form.goRoot();
  }

  static void runGoToItemFolder(FileBrowser form) {
    form.goToItemFolder();
  }

  static void runPasteItems(FileBrowser form) {
    form.pasteItems();
  }

  static boolean isPendingAction(FileBrowser form) {
    return form.pendingAction;
  }

}
