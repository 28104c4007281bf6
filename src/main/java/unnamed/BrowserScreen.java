/*
 * Shows the folders and files of a remote Session as a selectable list, and runs navigation,
 * opening, search, deletion and disconnection against that session. Input arrives through onAction
 * codes and key events. Quick steps run at once, while session work goes through scheduleAction to
 * a SecondaryTaskThread, and only one such thread does work at a time. hasCurrent() marks the
 * search-results view: there, entries come from several folders, so pendingPath is the starting
 * folder for moving the session, and commitPath returns the session to the displayed path before
 * the view is left. TransferState serves as a shared clipboard, and entries this screen put there
 * are pruned when their files are deleted or the session closes.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class BrowserScreen extends PathChooser implements ActionHandler {
  private BrowserMenu menu;
  private Session session;
  /**
   * Filter received with code 80 from the search form; startSearch hands it to RemoteScanner.
   */
  private FileFilter searchFilter;
  /**
   * Used only while the search-results view is shown, as the starting folder passed to
   * session.setPath; it is null outside that view and after commitPath.
   */
  private FolderPath pendingPath;
  /**
   * Raised by each worker action and cleared once a viewer is pushed; the worker reads it to
   * decide on its closing repaint.
   */
  private boolean dirty;
  /**
   * Fixed at construction; passed to BrowserMenu and gating the digit 1 and 3 shortcuts.
   */
  private final boolean editable;

  public BrowserScreen(BaseCanvas display, boolean editable) {
    super(display, true, null);
    this.editable = editable;
  }

  /**
   * Reports no download support, alongside the empty onDownload hook; both are open to subclasses.
   */
  public boolean canDownload() {
    return false;
  }

  /**
   * Synchronized with setSession so worker threads read the session last stored by openSession or
   * disconnect.
   */
  public final synchronized Session getSession() {
    return this.session;
  }

  /**
   * In the search-results view, once set, the pending folder is reported in place of the displayed
   * path.
   */
  public final FolderPath getCurrentPath() {
    return this.hasCurrent() && this.pendingPath != null ? this.pendingPath
        : this.getPath();
  }

  /**
   * Queues a listing reload (worker code 57) only outside the search-results view, so search
   * results are not replaced.
   */
  public final void refreshIfNeeded() {
    if (!this.hasCurrent()) {
      this.scheduleAction(57);
    }
  }

  /**
   * True only for a folder entry; a file or a missing value at index gives false.
   */
  public final boolean hasItemAt(int index) {
    FileEntry entry = (FileEntry) this.getValue(index);
    return entry != null && entry.isFolder();
  }

  /**
   * The path is set before the rows are filled so both agree, and beginUpdate/endUpdate bracket
   * the whole replacement.
   */
  public final void restoreListing(FolderListing listing, FolderPath path) {
    this.setPathState(path);
    this.beginUpdate();
    this.showFoldersThenFiles(listing);
    this.endUpdate();
  }

  /**
   * A null path is ignored. In the search-results view the results stay on screen and only
   * pendingPath takes the new value, copied into a new FolderPath when none exists yet; otherwise
   * the displayed path changes at once.
   */
  public final void setPath(FolderPath path) {
    if (path != null) {
      if (this.hasCurrent()) {
        if (this.pendingPath != null) {
          this.pendingPath.setPath(path.getPath());
        } else {
          this.pendingPath = new FolderPath(path);
        }
      } else {
        this.setPathState(path);
      }
    }
  }

  /**
   * A null session leaves the screen unchanged; otherwise the chooser is reset before the session
   * is stored and the listing shown.
   */
  public final void openSession(Session session, FolderListing listing) {
    if (session != null) {
      this.reset();
      this.beginUpdate();
      this.setSession(session);
      this.showFoldersThenFiles(listing);
      this.endUpdate();
    }
  }

  /**
   * Dialog and form codes carry a status: 80, 81 and 83 act only on status 1, and 82 and 84 only
   * on status 4. Codes handled here run on the caller's thread; any other code is passed to
   * scheduleAction for the worker.
   */
  public final void onAction(int command, int status, Object dataValue) {
    // At the root outside the search-results view, back (54) and root (55) are dropped before a
    // worker is started.
    if (!this.hasCurrent() && this.isAtRoot()
        && (command == 54 || command == 55)) {
      return;
    }

    switch (command) {
    case 80:
      if (status == 1) {
        // With a null filter no search starts.
        this.searchFilter = (FileFilter) dataValue;
        if (this.searchFilter != null)
          this.scheduleAction(80);
      }
      break;

    case 81:
      if (status == 1) {
        FolderListing listing = (FolderListing) dataValue;
        // An empty result keeps the current folder listed. Otherwise pushState runs before the
        // list is replaced, pairing with the popState in goBack, and files are listed ahead of
        // folders.
        if (listing != null && !listing.isEmpty()) {
          this.pushState();
          this.beginUpdate();
          this.setCurrent("search_mode");
          this.showFilesThenFolders(listing);
          this.endUpdate();
        }
      }
      break;

    case 82:
      if (status == 4) {
        this.scheduleAction(82);
      }
      break;

    case 83:
      if (status == 1) {
        // Runs on the calling thread, not on the worker.
        this.createItem((String) dataValue);
      }
      break;

    case 84:
      if (status == 4) {
        this.scheduleAction(84);
      }
      break;

    case 48:
      this.onDownload();
      break;

    case 52:
      this.onSearch();
      break;

    case 53:
      this.onDisconnectConfirm();
      break;

    case 58:
      this.onCreate();
      break;

    case 59:
      this.onDetails();
      break;

    case 60:
      this.onDeleteConfirm();
      break;

    case 61:
      this.setClipboard(0x100);
      break;

    case 62:
      this.setClipboard(0x200);
      break;

    case 63:
      this.onPaste();
      break;

    case 64:
      this.onToggleSelection();
      break;

    case 65:
      this.onSelectAll();
      break;

    case 66:
      this.onSelectNone();
      break;

    case 67:
      this.onInvertSelection();
      break;

    default:
      this.scheduleAction(command);
    }
  }

  /**
   * While a worker action runs (isEnabled() true) keys are refused. Otherwise the parent chooser
   * sees each key first, and the shortcuts below apply only to keys it leaves unhandled.
   */
  public final boolean handleKeyEvent(KeyInfo key, int eventType) {
    if (this.isEnabled()) {
      return false;
    } else if (super.handleKeyEvent(key, eventType)) {
      return true;
    } else if (key.isFire() && this.getItemCount() > 0) {
      this.scheduleAction(187);
      return true;
    } else if (key.isClear() && this.getItemCount() > 0) {
      this.getMenu().close();
      this.onDeleteConfirm();
      return true;
    } else if (key.isSoftKey3() && (!this.isAtRoot() || this.hasCurrent())) {
      this.scheduleAction(55);
      return true;
    } else if (this.editable && key.isDigit(1)) {
      this.getMenu().close();
      this.setClipboard(0x200);
      return true;
    } else if (this.editable && !this.hasCurrent() && key.isDigit(3)) {
      this.getMenu().close();
      this.onPaste();
      return true;
    } else if (key.isDigit(7) && this.getItemCount() > 0) {
      this.getMenu().close();
      this.onDetails();
      return true;
    }
    return false;
  }

  /**
   * Pointer input is swallowed while a worker action runs, so the list can't be changed under it.
   */
  public final boolean handlePointer(int x, int y, int button) {
    if (this.isEnabled()) {
      return true;
    }
    return super.handlePointer(x, y, button);
  }

  /**
   * Every focus change on a non-empty list queues the same worker action as the fire key.
   */
  protected final void onFocusChanged(int index) {
    super.onFocusChanged(index);
    if (this.getItemCount() > 0) {
      this.scheduleAction(187);
    }
  }

  /**
   * Created on first use and announced to the host once; synchronized so two threads can't build
   * two menus.
   */
  protected final synchronized MenuList getMenu() {
    if (this.menu == null) {
      this.menu = new BrowserMenu(this, this.editable);
      this.getHost().onMenuCreated(this.menu);
    }
    return this.menu;
  }

  /**
   * The entry's own name, when present, picks the icon rather than the row label, which comes from
   * toString().
   */
  protected final Image fileIcon(String text, Object entryObj) {
    return MediaTypes.iconForFile(entryObj != null ? ((FileEntry) entryObj).getName() : text);
  }

  protected final Image folderIcon(String text, Object entryObj) {
    return MediaTypes.iconForPath(entryObj != null ? ((FileEntry) entryObj).getName() : text);
  }

  /**
   * Clears the rows first, so a null or empty listing, such as readListing's null after an error,
   * leaves an empty list.
   */
  private final void showFoldersThenFiles(FolderListing listing) {
    this.clear();
    if (listing != null && !listing.isEmpty()) {
      this.addFolders(listing);
      this.addFiles(listing);
    }
  }

  /**
   * Used for search results: files are listed ahead of folders.
   */
  private final void showFilesThenFolders(FolderListing listing) {
    this.clear();
    if (listing != null && !listing.isEmpty()) {
      this.addFiles(listing);
      this.addFolders(listing);
    }
  }

  /**
   * Null vectors and null elements are skipped; each row shows toString() and keeps the FileEntry
   * as its value.
   */
  private final void addFolders(FolderListing listing) {
    Vector folders = listing.getFolders();
    if (folders != null) {
      for (int i = 0; i < folders.size(); i++) {
        FileEntry entry = (FileEntry) folders.elementAt(i);
        if (entry != null) {
          this.addFolder(entry.toString(), entry);
        }
      }
    }
  }

  private final void addFiles(FolderListing listing) {
    Vector files = listing.getFiles();
    if (files != null) {
      for (int i = 0; i < files.size(); i++) {
        FileEntry entry = (FileEntry) files.elementAt(i);
        if (entry != null) {
          this.addFile(entry.toString(), entry);
        }
      }
    }
  }

  /**
   * Returns the session's listing, or null after showing the failure, with context such as "Enter>
   * " at the front of the error text. OutOfMemoryError is an Error, not an Exception, so it needs
   * its own catch.
   */
  private final FolderListing readListing(String context) {
    try {
      return this.getSession().getListing();
    } catch (Exception ex) {
      this.addChild(new TextPanel(this.getHost(),
          MiscUtils.describeException(ex),
          context + Resources.getInstance().get("gclfr", "read_message")
              + ex.getMessage(),
          80, 60, 1, 4));
    } catch (OutOfMemoryError memError) {
      MainMenuScreen.showOutOfMemoryError(memError, "(listing)");
    }
    return null;
  }

  /**
   * Hook with no effect here; code 48 calls it.
   */
  protected void onDownload() {
  }

  /**
   * Ignored in the search-results view. The form answers with code 80, which stores the filter and
   * starts the scan on the worker.
   */
  private final void onSearch() {
    if (this.hasCurrent()) {
      return;
    }
    SearchForm.open("sp_remote", this, 80);
  }

  /**
   * The dialog answers with code 82, and onAction schedules disconnect only when its status is 4.
   */
  private final void onDisconnectConfirm() {
    TextPanel dialog = new TextPanel(this.getHost(),
        Resources.getInstance().get("gclfr", "confirm_title"),
        Resources.getInstance().get("gclfr", "disconnect_confirm"),
        80, 40, 132, 2);
    dialog.setListener(this, 82, null);
    this.addChild(dialog);
  }

  /**
   * Ignored in the search-results view; the entered name comes back as code 83 and goes to
   * createItem.
   */
  private final void onCreate() {
    if (this.hasCurrent()) {
      return;
    }
    TextInputBox.show(Resources.getInstance().get("gclfr", "create_title"),
        Resources.getInstance().get("gclfr", "create_value"), this,
        83);
  }

  /**
   * A null name or a missing session does nothing. After a failure only the dialog is shown; on
   * success the list is cleared and enterDirectory moves the displayed path into the new name.
   */
  private final void createItem(String name) {
    if (this.hasCurrent()) {
      return;
    }
    Session session = this.getSession();
    boolean success = false;
    if (name == null || session == null)
      return;

    try {
      session.createItem(name);
      success = true;
    } catch (Exception ex) {
      this.addChild(new TextPanel(this.getHost(),
          MiscUtils.describeException(ex),
          MiscUtils.fillPlaceholder(Resources.getInstance().get("gclfr",
              "create_message"), name)
              + ex.getMessage(),
          80, 60, 1, 4));
    } catch (OutOfMemoryError memError) {
      MainMenuScreen.showOutOfMemoryError(memError, name);
    }

    if (success) {
      this.beginUpdate();
      this.clear();
      this.enterDirectory(name);
      this.endUpdate();
    }
  }

  /**
   * Details use the displayed path even for a search result owned by another folder.
   */
  private final void onDetails() {
    int index = this.getFocusIndex();
    FileEntry entry = (FileEntry) this.getValue(index);
    if (entry == null) {
      return;
    }
    this.addChild(new EntryDetailsForm(this.getPath(), entry, this.getHost(),
        this.getImage(index)));
  }

  private final void onDeleteConfirm() {
    TextPanel dialog = new TextPanel(this.getHost(),
        Resources.getInstance().get("gclfr", "confirm_title"),
        Resources.getInstance().get("gclfr", "delete_confirm"),
        80, 40, 132, 2);
    dialog.setListener(this, 84, null);
    this.addChild(dialog);
  }

  /**
   * Feeds a synthetic '*' key (code 42) through handleKeyEvent, so the toggle takes the same path
   * as a real '*' press, busy check included.
   */
  private final void onToggleSelection() {
    this.handleKeyEvent(new KeyInfo(42, "*", 0), 1);
  }

  /**
   * Selection changes repaint at once because they don't go through the worker.
   */
  private final void onSelectAll() {
    this.selectAll();
    this.paint(true);
  }

  private final void onSelectNone() {
    this.clearSelection();
    this.paint(true);
  }

  private final void onInvertSelection() {
    this.invertSelection();
    this.paint(true);
  }

  /**
   * Stores the selection in mode 2 with the given kind. The source path is null in the
   * search-results view, where entries carry their own owner folder.
   */
  private final void setClipboard(int kind) {
    TransferState.getInstance().setState(2, kind,
        this.hasCurrent() ? null : this.getPath(), this.getSelectedValues());
  }

  /**
   * Hook with no effect here; onPaste calls it when the clipboard holds a mode other than 2.
   */
  protected void onPasteReady() {
  }

  /**
   * Refused in the search-results view and with an empty clipboard. A mode-2 clipboard, the mode
   * setClipboard writes, gets an error dialog instead of a paste.
   */
  private void onPaste() {
    if (this.hasCurrent()) {
      return;
    }
    if (TransferState.getInstance().isEmpty()) {
      return;
    }
    if (TransferState.getInstance().getMode() != 2) {
      this.onPasteReady();
    } else {
      this.addChild(new TextPanel(this.getHost(),
          Resources.getInstance().get("gclfr", "paste_err_title"),
          Resources.getInstance().get("gclfr", "paste_err_message"),
          85, 60, 1, 4));
    }
  }

  private final void onOpenSelected() {
    this.openOrEnter(false);
  }

  private final void onViewSelected() {
    this.openOrEnter(true);
  }

  /**
   * With forceOpen (code 49) any file is opened; otherwise (code 187) a file of a type
   * MediaResource doesn't support shows its details. Folders are entered either way.
   */
  private final void openOrEnter(boolean forceOpen) {
    FileEntry entry = (FileEntry) this.getValue(this.getFocusIndex());
    if (entry != null) {
      if (entry.isFile()) {
        if (forceOpen || MediaResource.isSupportedType(entry.getName())) {
          this.openItem(entry);
        } else {
          this.onDetails();
        }
      } else {
        this.enterItem(entry);
      }
    }
  }

  /**
   * Opens the focused file in a TextView whatever its type; openAsHex does the same with a
   * HexViewCanvas.
   */
  private final void openAsText() {
    FileEntry entry = (FileEntry) this.getValue(this.getFocusIndex());
    if (entry == null) {
      return;
    }
    this.openItemWith(entry, new TextView(entry.getName()));
  }

  private final void openAsHex() {
    FileEntry entry = (FileEntry) this.getValue(this.getFocusIndex());
    if (entry == null) {
      return;
    }
    this.openItemWith(entry, new HexViewCanvas(entry.getName()));
  }

  private final void openItem(FileEntry entry) {
    this.openItemWith(entry, null);
  }

  /**
   * Folders and nameless entries are ignored. Without a given resource, one is chosen from the
   * file name; a name that yields none ends with the unsupported dialog before the session is
   * touched.
   */
  private final void openItemWith(FileEntry entry, MediaResource resource) {
    if (entry != null && !entry.isFolder()) {
      String fileName = entry.getName();
      if (fileName == null) {
        return;
      }
      MediaResource sharedResource = resource == null
          ? MediaResource.create(fileName) : resource;
      if (sharedResource == null) {
        this.addChild(new TextPanel(this.getHost(),
            Resources.getInstance().get("gclfr", "unsupported_title"),
            Resources.getInstance().get("gclfr", "unsupported_message"),
            80, 50, 1, 2));
        return;
      }
      Session session = this.getSession();
      if (session == null) {
        return;
      }
      TransferProgress progressDialog = null;
      InputStream input;
      try {
        // The session moves to the entry's owner folder first, which acts only for entries that
        // have an owner; the size is cut to int for openStream.
        this.enterOwnerFolder(entry);
        input = session.openStream(fileName, (int) entry.getSize());
        // The transfer's total picks the dialog: a total of 40000 loads without it, while 70000 or
        // -1 gets it.
        int totalSize = session.getObex().getTotalSize();
        // unknown or large sizes get a progress screen while loading
        if (totalSize == -1 || totalSize > 65536) {
          // The dialog's info line is the pending folder if set, else the displayed path, and the
          // common root label when that path has no native form.
          progressDialog = new TransferProgress(this.getHost(),
              this.menu.getOpenLabel(),
              90, 60, session);
          String pathStr = this.pendingPath != null ? this.pendingPath.toNativePath()
              : this.getPath().toNativePath();
          progressDialog.appendInfo(
              pathStr != null ? pathStr : Resources.getInstance().get("common", "root"));
          progressDialog.appendStatus(fileName);
          progressDialog.startAlertThread();
          this.addChild(progressDialog);
        }
        sharedResource.loadFromStream(input);
        if (progressDialog != null) {
          // Nulled after stopping so the finally block doesn't stop it a second time; on failure
          // the finally block stops it instead.
          progressDialog.onStop();
          progressDialog = null;
        }
        ScreenManager.pushScreen(sharedResource);
        // With dirty cleared, the worker skips its closing repaint.
        this.dirty = false;
      } catch (Exception ex) {
        this.addChild(new TextPanel(this.getHost(),
            Resources.getInstance().get("gclfr", "open_error_title"),
            MiscUtils.fillPlaceholder(Resources.getInstance().get("gclfr",
                "open_error_message"), fileName)
                + ex.getMessage(),
            85, 60, 1, 4));
        return;
      } catch (OutOfMemoryError memError) {
        MainMenuScreen.showOutOfMemoryError(memError, fileName);
        return;
      } finally {
        if (progressDialog != null) {
          progressDialog.onStop();
        }
      }
    }
  }

  /**
   * Outside the search-results view the session steps into dirName, pushState runs before the
   * listing is replaced, and enterDirectory updates the displayed path only after the listing is
   * read. In the search-results view the path becomes the entry's owner plus dirName, commitPath
   * moves the session there from pendingPath, and the view is left with its history cleared
   * instead of pushed.
   */
  private final void enterItem(FileEntry entry) {
    Session session = this.getSession();
    if (session == null)
      return;
    if (entry == null || entry.isFile())
      return;

    String dirName = entry.getName();
    if (dirName == null)
      return;
    boolean inSearchView = this.hasCurrent();
    try {
      if (inSearchView) {
        // pendingPath is filled before commitPath so the session has a folder to move from.
        if (this.pendingPath == null) {
          this.pendingPath = new FolderPath(this.getPath());
        }
        FolderPath owner = entry.getOwner();
        owner.appendPath(dirName);
        this.setPathState(owner);
        this.commitPath();
        this.clearCurrent();
      } else {
        session.enterDirectory(dirName);
      }
    } catch (Exception ex) {
      this.addChild(new TextPanel(this.getHost(),
          MiscUtils.describeException(ex),
          MiscUtils.fillPlaceholder(Resources.getInstance().get("gclfr",
              "enter_message"), dirName)
              + ex.getMessage(),
          80, 60, 1, 4));
      return;
    } catch (OutOfMemoryError memError) {
      MainMenuScreen.showOutOfMemoryError(memError, dirName);
      return;
    }

    this.beginUpdate();
    if (inSearchView) {
      this.clearHistory();
    } else {
      this.pushState();
    }
    this.showFoldersThenFiles(this.readListing("Enter> "));
    this.endUpdate();
    if (!inSearchView) {
      this.enterDirectory(dirName);
    }
  }

  /**
   * The connection is fetched first so the finally block can close it and drop the session even
   * when disconnect fails.
   */
  private void disconnect() {
    Session session = this.getSession();
    if (session == null)
      return;

    StreamConnector connection = session.getConnection();
    try {
      session.disconnect();
    } catch (Exception ex) {
      this.addChild(new TextPanel(this.getHost(),
          MiscUtils.describeException(ex),
          Resources.getInstance().get("gclfr", "disconnect_message") + ex.getMessage(),
          80, 60, 1, 4));
    } catch (OutOfMemoryError memError) {
      MainMenuScreen.showOutOfMemoryError(memError, "(disconnect)");
    } finally {
      MiscUtils.closeConnection(connection);
      this.setSession(null);
    }
    // Search state, the pending path and history are then dropped, a mode-2 clipboard is cleared,
    // and the host's last item is replaced by the device list.
    this.pendingPath = null;
    this.clearCurrent();
    this.clearHistory();
    if (!TransferState.getInstance().isEmpty()
        && TransferState.getInstance().getMode() == 2) {
      TransferState.getInstance().clear();
    }
    this.getHost().setItem(this.getHost().getItemCount() - 1,
        ServiceRegistry.getDeviceList());
  }

  /**
   * In the search-results view, commitPath returns the session to the displayed folder.
   * clearCurrent must come before refreshListing, which does nothing while hasCurrent() holds, and
   * popState then pairs with the pushState made when results were shown. Otherwise the session
   * goes up one level, and the list is rebuilt only if that succeeds.
   */
  private final void goBack() {
    if (this.hasCurrent()) {
      this.commitPath();
      this.clearCurrent();
      this.refreshListing();
      this.popState();
      return;
    }

    Session session = this.getSession();
    if (session == null) {
      return;
    }
    try {
      session.goBack();
    } catch (Exception ex) {
      this.addChild(new TextPanel(this.getHost(),
          MiscUtils.describeException(ex),
          Resources.getInstance().get("gclfr", "back_message") + ex.getMessage(),
          80, 60, 1, 4));
      return;
    } catch (OutOfMemoryError memError) {
      MainMenuScreen.showOutOfMemoryError(memError, "(back path)");
      return;
    }

    this.beginUpdate();
    this.showFoldersThenFiles(this.readListing("Back> "));
    this.popState();
    this.endUpdate();
    this.moveUp();
  }

  /**
   * Leaves the search-results view first so the session is back at the displayed folder before
   * goRoot; on failure the rows are left as they were.
   */
  private final void goRoot() {
    if (this.hasCurrent()) {
      this.commitPath();
      this.clearCurrent();
    }

    Session session = this.getSession();
    if (session == null) {
      return;
    }
    try {
      session.goRoot();
    } catch (Exception ex) {
      this.addChild(new TextPanel(this.getHost(),
          MiscUtils.describeException(ex),
          Resources.getInstance().get("gclfr", "root_message") + ex.getMessage(),
          80, 60, 1, 4));
      return;
    } catch (OutOfMemoryError memError) {
      MainMenuScreen.showOutOfMemoryError(memError, "(goto root)");
      return;
    }

    this.beginUpdate();
    this.showFoldersThenFiles(this.readListing("Root> "));
    this.undo();
    this.endUpdate();
    this.reset();
  }

  /**
   * Code 56, acting only in the search-results view: the path becomes the focused result's owner,
   * commitPath moves the session there, and that folder's listing is shown with history cleared.
   */
  private final void enterSelected() {
    if (!this.hasCurrent()) {
      return;
    }
    if (this.getSession() == null) {
      return;
    }
    FileEntry entry = (FileEntry) this.getValue(this.getFocusIndex());
    if (entry == null) {
      return;
    }
    FolderPath owner = entry.getOwner();
    if (owner == null) {
      return;
    }

    if (this.pendingPath == null) {
      this.pendingPath = new FolderPath(this.getPath());
    }
    this.setPathState(owner);
    this.commitPath();
    this.clearCurrent();
    this.beginUpdate();
    this.showFoldersThenFiles(this.readListing("Item> "));
    this.clearHistory();
    this.endUpdate();
    // If commitPath failed, the displayed path was reset to pendingPath and no longer equals
    // owner, so no entry is focused.
    if (owner.equals(this.getPath())) {
      this.focusByLabel(entry.toString());
    }
  }

  /**
   * Keeps the focus position across the reload; a focus index of -1 is not restored.
   */
  private final void refreshListing() {
    if (this.hasCurrent()) {
      return;
    }
    if (this.getSession() == null) {
      return;
    }
    this.beginUpdate();
    int focusIdx = this.getFocusIndex();
    this.showFoldersThenFiles(this.readListing("Refresh> "));
    if (focusIdx != -1) {
      this.setFocusIndex(focusIdx);
    }
    this.endUpdate();
  }

  /**
   * The scan reports back with code 81, starting at the displayed path with the filter stored by
   * code 80.
   */
  private final void startSearch() {
    if (this.hasCurrent()) {
      return;
    }
    RemoteScanner scanner = new RemoteScanner(this.getHost(), this, 81, this.searchFilter, this);
    this.addChild(scanner);
    scanner.open(this.getSession(), this.getPath());
  }

  /**
   * Stops at the first failing entry, and deleteIdx counts those deleted before it: with three
   * selected and the second failing, deleteIdx is 1.
   */
  private final void deleteSelected() {
    Object[] values = this.getSelectedValues();
    if (values == null) {
      return;
    }
    int deleteIdx = 0;
    boolean inSearchView = this.hasCurrent();
    int[] indexes = inSearchView ? this.getSelectedIndexes() : null;
    FolderPath relativePath = new FolderPath();
    int i;
    for (i = 0; i < values.length; i++) {
      FileEntry entry = (FileEntry) values[i];
      try {
        this.deleteItem(entry, relativePath);
        deleteIdx++;
      } catch (Exception ex) {
        String errorMessage = MiscUtils.fillPlaceholder(Resources.getInstance()
            .get("gclfr", "delete_message"), entry.toString());
        this.addChild(new TextPanel(this.getHost(), MiscUtils.describeException(ex),
            errorMessage + ex.getMessage(), 80,
            70, 1, 4));
        break;
      } catch (OutOfMemoryError memError) {
        MainMenuScreen.showOutOfMemoryError(memError, entry.toString());
        break;
      }
    }
    // Search rows are removed from indexes[deleteIdx-1] down to indexes[0], so with indexes in
    // ascending order each removal leaves earlier positions unchanged. Elsewhere the whole listing
    // is reloaded.
    if (inSearchView) {
      if (deleteIdx > 0 && indexes != null && indexes.length >= deleteIdx) {
        this.beginUpdate();
        while (--deleteIdx >= 0) {
          this.removeItem(indexes[deleteIdx]);
        }
        this.endUpdate();
      }
    } else {
      // A non-root relativePath means a recursive folder delete stopped inside a subfolder with
      // the session left there; enterDirectory moves the displayed path to match before the
      // reload.
      if (!relativePath.isRoot()) {
        this.enterDirectory(relativePath.getPath());
      }
      this.refreshListing();
    }
  }

  /**
   * Folders are reached through their owner here, while deleteFile takes that step itself; entries
   * without an owner leave the session where it is.
   */
  private final void deleteItem(FileEntry entry, FolderPath relativePath) {
    if (entry.isFolder()) {
      this.enterOwnerFolder(entry);
      this.deleteFolder(entry, relativePath);
    } else {
      this.deleteFile(entry, relativePath);
    }
  }

  /**
   * After the delete, a mode-2 clipboard drops the entry. An entry without an owner is matched in
   * the displayed path followed by relativePath, so folder A with relativePath B is matched under
   * A then B.
   */
  private final void deleteFile(FileEntry entry, FolderPath relativePath) {
    this.enterOwnerFolder(entry);
    this.getSession().deleteFile(entry.getName());
    if (!TransferState.getInstance().isEmpty()
        && TransferState.getInstance().getMode() == 2) {
      if (entry.getOwner() == null) {
        FolderPath syntheticPath = new FolderPath(this.getPath());
        syntheticPath.appendPath(relativePath.getPath());
        TransferState.getInstance().removeMatching(syntheticPath, entry.getName());
      } else {
        TransferState.getInstance().removeMatching(entry.getOwner(), entry.getName());
      }
    }
  }

  // if the folder can't be deleted directly, its contents are deleted first
  private final void deleteFolder(FileEntry entry, FolderPath relativePath) {
    // For a folder X holding file f whose direct delete throws: the session enters X, relativePath
    // gains X, f is deleted, the session goes back, X leaves relativePath, and X is deleted again.
    // Any exception in that branch reaches deleteSelected with relativePath still showing the
    // depth reached; removeByPrefix drops clipboard entries matched by prefix under the folder.
    Session session = this.getSession();
    try {
      session.deleteFile(entry.getName());
      if (!TransferState.getInstance().isEmpty()
          && TransferState.getInstance().getMode() == 2) {
        FolderPath syntheticPath = new FolderPath(this.getPath());
        syntheticPath.appendPath(relativePath.getPath());
        TransferState.getInstance().removeByPrefix(syntheticPath, entry.getName());
      }
    } catch (Exception ex) {
      session.enterDirectory(entry.getName());
      relativePath.appendPath(entry.getName());
      Vector entries = session.getListing().getEntries();
      for (int i = 0; i < entries.size(); i++) {
        this.deleteItem((FileEntry) entries.elementAt(i), relativePath);
      }
      session.goBack();
      relativePath.removeLast();
      session.deleteFile(entry.getName());
      if (!TransferState.getInstance().isEmpty()
          && TransferState.getInstance().getMode() == 2) {
        FolderPath syntheticPath = new FolderPath(this.getPath());
        syntheticPath.appendPath(relativePath.getPath());
        TransferState.getInstance().removeByPrefix(syntheticPath, entry.getName());
      }
    }
  }

  /**
   * Only entries with an owner move the session; pendingPath is created from the displayed path on
   * first use and passed as the starting folder.
   */
  protected final void enterOwnerFolder(FileEntry entry) {
    if (entry.getOwner() != null) {
      if (this.pendingPath == null) {
        this.pendingPath = new FolderPath(this.getPath());
      }
      Session session = this.getSession();
      if (session != null) {
        session.setPath(this.pendingPath, entry.getOwner());
      }
    }
  }

  /**
   * Moves the session from pendingPath back to the displayed path. On any failure, Error included,
   * the displayed path is set to pendingPath when the two differ, so it names the folder the move
   * started from; pendingPath is always cleared.
   */
  private final void commitPath() {
    try {
      Session session = this.getSession();
      if (session != null) {
        session.setPath(this.pendingPath, this.getPath());
      }
    } catch (Exception ex) {
      if (this.pendingPath != null && !this.pendingPath.equals(this.getPath())) {
        this.setPathState(this.pendingPath);
      }
    } catch (Error error) {
      if (this.pendingPath != null && !this.pendingPath.equals(this.getPath())) {
        this.setPathState(this.pendingPath);
      }
    } finally {
      this.pendingPath = null;
    }
  }

  private final synchronized void setSession(Session session) {
    this.session = session;
  }

  /**
   * Starts a new thread per call; if another action is still running, the new one returns at once,
   * so the request is dropped rather than queued.
   */
  private final void scheduleAction(int action) {
    new SecondaryTaskThread(this, action).start();
  }

  /**
   * Runs one action of the browser away from the event thread, with the list's wait overlay shown and its keys
   * held meanwhile.
   */
  static final class SecondaryTaskThread extends Thread {
    private final BrowserScreen host;
    private final int action;

    SecondaryTaskThread(BrowserScreen host, int action) {
      this.host = host;
      this.action = action;
    }

    public final void run() {
      // The busy check and set share the host's lock, so at most one action runs at a time. dirty
      // is raised before the first repaint, so the closing repaint happens unless an action clears
      // it.
      synchronized (this.host) {
        if (this.host.isEnabled()) {
          return;
        }
        this.host.setEnabled(true);
      }
      this.host.dirty = true;
      this.repaint();
      try {
        switch (this.action) {
        case 187:
          this.host.onOpenSelected();
          break;
        case 49:
          this.host.onViewSelected();
          break;
        case 50:
          this.host.openAsText();
          break;
        case 51:
          this.host.openAsHex();
          break;
        case 54:
          this.host.goBack();
          break;
        case 55:
          this.host.goRoot();
          break;
        case 56:
          this.host.enterSelected();
          break;
        case 57:
          this.host.refreshListing();
          break;
        case 80:
          this.host.startSearch();
          break;
        case 82:
          this.host.disconnect();
          break;
        case 84:
          this.host.deleteSelected();
          break;
        }
      } finally {
        // Cleared first, even when the action throws, so keys and pointer input work again.
        this.host.setEnabled(false);
        // a viewer that was pushed meanwhile has the display
        if (this.host.dirty) {
          this.repaint();
        }
      }
    }

    /**
     * Paints only while the host is shown and active.
     */
    private final void repaint() {
      if (this.host.isShown() && this.host.isActive()) {
        this.host.paint(true);
      }
    }
  }
}
