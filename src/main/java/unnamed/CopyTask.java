/*
 * Copies the entries given to start() from the remote session into a local target folder on a
 * background thread, and deletes each source after a successful copy when move is set. start()
 * takes copies of the paths and spawns run(). run() moves the session to the source folder, passes
 * each item through copyEntry, and then returns the session to the starting folder. copyEntry
 * hands files to copyFile and folders to copyFolder, which recurses back into copyEntry and keeps
 * startDir and currentPath in step with each enterFolder and leaveFolder call on the session.
 * While run() works, the browser list is held between beginUpdate and endUpdate when it is
 * current.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Recursive copy operation: copies source entries to a target path.
 */
public final class CopyTask extends TransferProgress implements Runnable {
   private final Session remote;
   /**
    * Local folder that receives the top-level items; copyFolder derives child paths from it
    * without modifying it.
    */
   private FolderPath targetDir;
   /**
    * Unchanged copy of the start path, used after the loop to send the session back where it
    * began.
    */
   private FolderPath backupDir;
   /**
    * Folder the session is moved to before the first item is copied.
    */
   private FolderPath sourceDir;
   private Object[] items;
   /**
    * Path of the folder being copied, relative to the top level of the copy; it is root while
    * top-level items are handled, and only then do new files or folders set hasChanges.
    */
   private FolderPath currentPath;
   private boolean move;
   /**
    * Second copy of the start path that copyFolder extends and trims as the session enters and
    * leaves folders; every changeFolder call passes it as the first argument.
    */
   private FolderPath startDir;
   /**
    * Set when something new appears directly in targetDir, so run() reloads the file browser
    * listing at the end.
    */
   private boolean hasChanges;
   /**
    * Written by openOutput and read by copyFile right after the target file is opened.
    */
   private boolean newFile;
   private final BrowserScreen browser;

   public CopyTask(BaseCanvas canvas, String title, int widthPercent, int heightPercent, BrowserScreen parent) {
      super(canvas, title, widthPercent, heightPercent, parent.getSession());
      this.remote = parent.getSession();
      this.browser = parent;
   }

   /**
    * Returns false and starts nothing if remote, the inherited session, the entries or the target
    * is null. Otherwise it copies startPath twice, so startDir can change during recursion while
    * backupDir stays intact, resets the session, and starts the worker thread before the alert
    * thread.
    */
   public final boolean start(FolderPath startPath, boolean move, FolderPath currentPath, Object[] entries, FolderPath targetPath) {
      if (this.remote != null && this.session != null && entries != null && targetPath != null) {
         this.currentPath = new FolderPath();
         this.move = move;
         this.backupDir = startPath != null ? new FolderPath(startPath) : null;
         this.startDir = startPath != null ? new FolderPath(startPath) : null;
         this.sourceDir = currentPath != null ? new FolderPath(currentPath) : null;
         this.items = entries;
         this.targetDir = targetPath;
         this.session.reset();
         (new Thread(this)).start();
         this.startAlertThread();
         return true;
      } else {
         return false;
      }
   }

   public final void run() {
      // code stays -1 while all goes well; 0 marks an error already shown to the user, 1 a stop or
      // a failed copy, and 2 (set after the loop) a full run; finish receives the final value.
      int code = -1;
      int oldFocus = -1;

      // A failure here skips the copy loop, but the restore and finish steps below still run.
      try {
         this.remote.changeFolder(this.startDir, this.sourceDir);
      } catch (Exception e) {
         this.showPanel(new TextPanel(this.getCanvas(), MiscUtils.describeException(e), new StringBuffer().append(Resources.getInstance().getText("gdbkptd", "download_error")).append(e.getMessage()).toString(), 90, 70, 1, 4));
         code = 0;
      } catch (OutOfMemoryError e) {
         MainMenuScreen.showOutOfMemoryError(e, "(change folder)");
         code = 0;
      }

      // beginUpdate is paired with endUpdate after the loop, and the focus index is saved so it
      // can be put back after notifyEntry has removed items from the list.
      if (this.browser.hasCurrent()) {
         this.browser.beginUpdate();
         oldFocus = this.browser.getFocusIndex();
      }

      int succCount = 0;
      this.hasChanges = false;
      if (code == -1) {
         this.appendInfo(this.currentPath.toString());
         this.getCanvas().refreshAll(true);

         // Null slots are skipped, and isRunning() returning true ends the loop with code 1 before
         // the next item. SecurityException and OutOfMemoryError have their own reporters,
         // anything else is shown in a TextPanel, and any of them skips the remaining items.
         for(int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
               if (this.isRunning()) {
                  code = 1;
                  break;
               }

               try {
                  if (!this.copyEntry(this.targetDir, (FileEntry)this.items[i])) {
                     code = 1;
                     break;
                  }

                  ++succCount;
               } catch (SecurityException e) {
                  MainMenuScreen.showSecurityError(e);
                  code = 0;
                  break;
               } catch (OutOfMemoryError e) {
                  MainMenuScreen.showOutOfMemoryError(e, this.items[i].toString());
                  code = 0;
                  break;
               } catch (Exception e) {
                  this.showPanel(new TextPanel(this.getCanvas(), MiscUtils.describeException(e), new StringBuffer().append(Resources.getInstance().getText("gdbkptd", "download_error")).append(e.getMessage()).toString(), 90, 70, 1, 4));
                  code = 0;
                  break;
               }
            }
         }
      }

      if (this.browser.hasCurrent()) {
         if (oldFocus != -1) {
            this.browser.setFocusIndex(oldFocus);
         }

         this.browser.endUpdate();
      }

      boolean restored = false;

      // Sends the session back to the start folder; if that throws, the browser is pointed at
      // startDir instead and restored stays false.
      try {
         this.remote.changeFolder(this.startDir, this.backupDir);
         restored = true;
      } catch (Exception e) {
         this.browser.setPath(this.startDir);
      } catch (Error err) {
         this.browser.setPath(this.startDir);
      }

      // Reaching this point with -1 means no item failed and none was stopped, so the run counts
      // as complete.
      if (code == -1) {
         code = 2;
      }

      this.finish(code);
      if (this.hasChanges) {
         ((FileBrowser)ServiceRegistry.getFileBrowser()).reloadListing();
      }

      // When the browser is not on screen, its listing is refreshed after a move or when the
      // session could not be restored.
      if (!this.browser.hasCurrent() && (this.move || !restored)) {
         this.browser.refreshIfNeeded();
      }

   }

   /**
    * A folder entry with an owner first moves the session to that owner, so that enterFolder in
    * copyFolder starts from the right place; files do their own changeFolder in copyFile.
    */
   private final boolean copyEntry(FolderPath targetPath, FileEntry entry) throws Exception {
      if (entry.isFolder()) {
         FolderPath folderOwnerPath = entry.getOwner();
         if (folderOwnerPath != null) {
            this.remote.changeFolder(this.startDir, folderOwnerPath);
         }

         return this.copyFolder(targetPath, entry);
      } else {
         return this.copyFile(targetPath, entry);
      }
   }

   /**
    * Returns false without doing anything when isRunning() is true; otherwise it returns the
    * result of the download. The session folder is set to the entry's owner, the target file is
    * opened in targetRoot, and the stream and connection are closed in the finally block.
    */
   private final boolean copyFile(FolderPath targetRoot, FileEntry entry) throws Exception {
      if (this.isRunning()) {
         return false;
      } else {
         String name = entry.getName();
         this.appendStatus(name);
         FileConnection conn = null;
         OutputStream os = null;

         try {
            if (entry.getOwner() != null) {
               this.appendInfo(entry.getOwner().toString());
            }

            this.remote.changeFolder(this.startDir, entry.getOwner());

            try {
               this.newFile = false;

               try {
                  conn = FileUtil.openChildConnection(targetRoot, name, true, true);
                  os = this.openOutput(conn);
               } catch (Exception e) {
                  // Retry with the extension folded into the name when it is one the target refuses
                  int pidx = name.lastIndexOf(46);
                  // Example: if opening x.abc fails and isInstallableExtension("abc") is true, the
                  // stale stream and connection are closed and x_abc is tried once; a name without
                  // a dot, or any other extension, rethrows the first error.
                  if (pidx == -1) {
                     throw e;
                  }

                  String ext = name.substring(pidx + 1);
                  if (!MiscUtils.isInstallableExtension(ext)) {
                     throw e;
                  }

                  MiscUtils.closeOutputStream(os);
                  MiscUtils.closeConnection(conn);
                  conn = FileUtil.openChildConnection(targetRoot, new StringBuffer().append(name.substring(0, pidx)).append("_").append(ext).toString(), true, true);
                  os = this.openOutput(conn);
               }

               if (this.newFile) {
                  this.hasChanges = true;
               }
            } catch (SecurityException e) {
               throw e;
            } catch (Exception e) {
               throw new Exception(new StringBuffer().append(Resources.getInstance().getText("gdbkptd", "file_create_error")).append(e.getMessage()).toString());
            }

            boolean success;
            // On any download failure the session is closed before the error reaches run().
            try {
               success = this.remote.download(os, name, (int)entry.getSize());
            } catch (Exception e) {
               this.closeSession();
               throw e;
            } catch (Error err) {
               this.closeSession();
               throw err;
            }

            // In move mode the remote file is deleted only after a successful download, and its
            // browser entry is then removed through notifyEntry.
            if (success && this.move) {
               this.remote.delete(name);
               this.notifyEntry(this.startDir, entry);
            }

            return success;
         } finally {
            MiscUtils.closeOutputStream(os);
            MiscUtils.closeConnection(conn);
         }
      }
   }

   /**
    * Creates targetRoot/name when it is missing, enters the same folder on the session, copies its
    * listing recursively into the new target path, and leaves it again. Returns false when
    * stopped, when the listing is null, or as soon as one child copy fails; returns true only
    * after every child is copied.
    */
   private final boolean copyFolder(FolderPath targetRoot, FileEntry entry) throws Exception {
      if (this.isRunning()) {
         return false;
      } else {
         // Built as a new path, so targetRoot stays unchanged for the caller's later siblings.
         FolderPath targetPath = new FolderPath(targetRoot);
         String name = entry.getName();
         targetPath.appendPath(name);
         FileConnection conn = null;

         try {
            try {
               conn = FileUtil.openPathConnection(targetPath, true, true);
               if (!conn.exists()) {
                  conn.mkdir();
                  // Only a folder created at the top level adds a new item to targetDir, so deeper
                  // folders leave hasChanges alone.
                  if (this.currentPath.isRoot()) {
                     this.hasChanges = true;
                  }
               }
            } catch (SecurityException e) {
               throw e;
            } catch (Exception e) {
               throw new Exception(new StringBuffer().append(Resources.getInstance().getText("gdbkptd", "path_create_error")).append(e.getMessage()).toString());
            }
         } finally {
            // The connection is closed before the recursion into the folder's children starts.
            MiscUtils.closeConnection(conn);
         }

         // enterFolder, currentPath and startDir move together here and are unwound together after
         // the children, because later changeFolder calls and the status text rely on both paths
         // matching the session's position.
         this.remote.enterFolder(name);
         this.currentPath.appendPath(name);
         this.startDir.appendPath(name);
         this.appendInfo(this.currentPath.toString());
         this.appendStatus(Resources.getInstance().getText("gdbkptd", "listing"));
         FolderListing listing = this.remote.listFolder();
         if (listing == null) {
            return false;
         } else {
            Vector entries = listing.getEntries();
            if (entries != null) {
               for(int i = 0; i < entries.size(); ++i) {
                  if (this.isRunning()) {
                     return false;
                  }

                  if (!this.copyEntry(targetPath, (FileEntry)entries.elementAt(i))) {
                     return false;
                  }
               }
            }

            this.remote.leaveFolder();
            this.currentPath.removeLast();
            this.startDir.removeLast();
            this.appendInfo(this.currentPath.toString());
            // The remote folder is deleted only after all of its contents have been copied, and
            // moved out of it when move is set.
            if (this.move) {
               this.remote.delete(name);
               this.notifyEntry(this.startDir, entry);
            }

            return true;
         }
      }
   }

   /**
    * An existing file is truncated to zero length so a shorter copy leaves no old bytes behind; a
    * missing one is created, and newFile is set only when it sits directly in targetDir.
    */
   private final OutputStream openOutput(FileConnection conn) throws IOException {
      if (conn.exists()) {
         conn.truncate(0L);
      } else {
         conn.create();
         this.newFile = this.currentPath.isRoot();
      }

      return conn.openOutputStream();
   }

   /**
    * Removes the entry from the browser list, but only while the browser is current. An entry
    * without an owner is given path for the removal and reset to null afterwards, so its owner is
    * unchanged when this method returns.
    */
   private final void notifyEntry(FolderPath path, FileEntry listEntry) {
      if (this.browser.hasCurrent()) {
         boolean attached = listEntry.getOwner() == null;
         if (attached) {
            listEntry.setOwner(path);
         }

         this.browser.removeItem(listEntry);
         if (attached) {
            listEntry.setOwner(null);
         }
      }

   }
}
