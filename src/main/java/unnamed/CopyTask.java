package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Recursive copy operation: copies source entries to a target path.
 */
public final class CopyTask extends BondingScreen implements Runnable {
   private final Session store;
   private FolderPath targetDir;
   private FolderPath backupDir;
   private FolderPath sourceDir;
   private Object[] items;
   private FolderPath currentPath;
   private boolean overwrite;
   private FolderPath startDir;
   private boolean hasChanges;
   private boolean newFile;
   private final BrowserScreen host2;

   public CopyTask(BaseCanvas canvas, String title, int feature1, int feature2, BrowserScreen parent) {
      super(canvas, title, feature1, feature2, parent.getSession());
      this.store = parent.getSession();
      this.host2 = parent;
   }

   public final boolean start2(FolderPath startPath, boolean overwrite, FolderPath currentPath, Object[] feature3, FolderPath targetPath) {
      if (this.store != null && this.session != null && feature3 != null && targetPath != null) {
         this.currentPath = new FolderPath();
         this.overwrite = overwrite;
         this.backupDir = startPath != null ? new FolderPath(startPath) : null;
         this.startDir = startPath != null ? new FolderPath(startPath) : null;
         this.sourceDir = currentPath != null ? new FolderPath(currentPath) : null;
         this.items = feature3;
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
      int code = -1;
      int oldGiveupTimeout = -1;

      try {
         this.store.changeFolder(this.startDir, this.sourceDir);
      } catch (Exception e) {
         this.showPanel(new TextPanel(this.getCanvas(), MiscUtils.describeException(e), new StringBuffer().append(Resources.getInstance().getText("gdbkptd", "download_error")).append(e.getMessage()).toString(), 90, 70, 1, 4));
         code = 0;
      } catch (OutOfMemoryError e) {
         MainMenuScreen.showOutOfMemoryError(e, "(change folder)");
         code = 0;
      }

      if (this.host2.hasCurrent()) {
         this.host2.beginUpdate();
         oldGiveupTimeout = this.host2.getFocusIndex();
      }

      int succCount = 0;
      this.hasChanges = false;
      if (code == -1) {
         this.appendInfo(this.currentPath.toString());
         this.getCanvas().refreshAll(true);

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

      if (this.host2.hasCurrent()) {
         if (oldGiveupTimeout != -1) {
            this.host2.setFocusIndex(oldGiveupTimeout);
         }

         this.host2.endUpdate();
      }

      boolean restored = false;

      try {
         this.store.changeFolder(this.startDir, this.backupDir);
         restored = true;
      } catch (Exception e) {
         this.host2.setPath(this.startDir);
      } catch (Error err) {
         this.host2.setPath(this.startDir);
      }

      if (code == -1) {
         code = 2;
      }

      this.finish(code);
      if (this.hasChanges) {
         ((FileBrowser)ServiceRegistry.getFileBrowser()).reloadListing();
      }

      if (!this.host2.hasCurrent() && (this.overwrite || !restored)) {
         this.host2.refreshIfNeeded();
      }

   }

   private final boolean copyEntry(FolderPath targetPath, FileEntry entry) throws Exception {
      if (entry.isFolder()) {
         FolderPath folderOwnerPath = entry.getOwner();
         if (folderOwnerPath != null) {
            this.store.changeFolder(this.startDir, folderOwnerPath);
         }

         return this.copyFolder(targetPath, entry);
      } else {
         return this.copyFile(targetPath, entry);
      }
   }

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

            this.store.changeFolder(this.startDir, entry.getOwner());

            try {
               this.newFile = false;

               try {
                  conn = FileUtil.openChildConnection(targetRoot, name, true, true);
                  os = this.openOutput(conn);
               } catch (Exception e) {
                  // Retry with the extension folded into the name when it is one the target refuses
                  int pidx = name.lastIndexOf(46);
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
            try {
               success = this.store.download(os, name, (int)entry.getSize());
            } catch (Exception e) {
               this.closeSession();
               throw e;
            } catch (Error err) {
               this.closeSession();
               throw err;
            }

            if (success && this.overwrite) {
               this.store.delete(name);
               this.notifyEntry(this.startDir, entry);
            }

            return success;
         } finally {
            MiscUtils.closeOutputStream(os);
            MiscUtils.closeConnection(conn);
         }
      }
   }

   private final boolean copyFolder(FolderPath targetRoot, FileEntry entry) throws Exception {
      if (this.isRunning()) {
         return false;
      } else {
         FolderPath targetPath = new FolderPath(targetRoot);
         String name = entry.getName();
         targetPath.appendPath(name);
         FileConnection conn = null;

         try {
            try {
               conn = FileUtil.openPathConnection(targetPath, true, true);
               if (!conn.exists()) {
                  conn.mkdir();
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
            MiscUtils.closeConnection(conn);
         }

         this.store.enterFolder(name);
         this.currentPath.appendPath(name);
         this.startDir.appendPath(name);
         this.appendInfo(this.currentPath.toString());
         this.appendStatus(Resources.getInstance().getText("gdbkptd", "listing"));
         FolderListing listing = this.store.listFolder();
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

            this.store.leaveFolder();
            this.currentPath.removeLast();
            this.startDir.removeLast();
            this.appendInfo(this.currentPath.toString());
            if (this.overwrite) {
               this.store.delete(name);
               this.notifyEntry(this.startDir, entry);
            }

            return true;
         }
      }
   }

   private final OutputStream openOutput(FileConnection conn) throws IOException {
      if (conn.exists()) {
         conn.truncate(0L);
      } else {
         conn.create();
         this.newFile = this.currentPath.isRoot();
      }

      return conn.openOutputStream();
   }

   private final void notifyEntry(FolderPath path, FileEntry listEntry) {
      if (this.host2.hasCurrent()) {
         boolean attached = listEntry.getOwner() == null;
         if (attached) {
            listEntry.setOwner(path);
         }

         this.host2.removeItem(listEntry);
         if (attached) {
            listEntry.setOwner(null);
         }
      }

   }
}
