package unnamed;

/**
 * Lazily created singleton holding the pending copy/move list. Mode 1 holds FilePath entries; any
 * other mode holds FileEntry entries.
 */
public class TransferState {

    private static TransferState instance = null;
    private int mode;
    private int kind;
    private FolderPath owner;
    private Object[] entries;

    public static final synchronized TransferState getInstance() {
        if (instance == null) {
            instance = new TransferState();
        }
        return instance;
    }

    public final synchronized boolean isEmpty() {
        // Empty means no entries array. clear() and a rejected setState on a cleared state both
        // leave it so.
        return this.entries == null;
    }

    public final synchronized void clear() {
        this.kind = 0;
        this.owner = null;
        this.entries = null;
        this.mode = 0;
    }

    /**
     * Renames a matching FilePath entry in place. It requires entries to be set, and is ignored
     * when the owner is set and the file resolves to another folder.
     */
    public final synchronized void renameEntry(FolderPath parentPath, FilePath file, String newPathStr) {
        // Check if the file/folder belongs to the given parent path (maybe
        // determined with in an indirect way)
        FolderPath fileRootPath = FilePath.resolveFolder(file, parentPath);
        if (this.owner != null && !this.owner.equals(fileRootPath)) {
            return;
        }
        String filePath = file.toString();
        // Check each item of this transfer
        for (int n = 0; n < this.entries.length; n++) {
            FilePath currentFile = (FilePath) this.entries[n];
            // Check if file has same owner as the given fileRootPath and has the same
            // path
            if (currentFile == null) {
                continue;
            }
            FolderPath rootPath = FilePath.resolveFolder(currentFile, this.owner);
            if (rootPath.equals(fileRootPath)) { // Check if root
                // matches
                if (filePath.equalsIgnoreCase(currentFile.toString())) {
                    this.entries[n] = new FilePath(newPathStr, currentFile.isDirectory(), currentFile.getFolder());
                }
            }
        }
    }

    // Remove the selected item(-s) from transfer process taking into account it's
    // folder status and path
    public final synchronized void removeByPrefix(FolderPath rootPath, String folderPath) {
        // Convert paths to lower case to ignore case
        String transferSrcRoot = (this.owner != null ? this.owner.toString().toLowerCase() : null);
        String prefix = new StringBuffer().append(rootPath.toString()).append(folderPath).toString().toLowerCase();
        if (transferSrcRoot != null && transferSrcRoot.startsWith(prefix)) {
            this.clear();
            return;
        }
        // Prepare to count all occurrences (cannot count entries because some
        // of them may be null)
        int removeCount = this.entries.length;
        boolean isFileStore = (this.getMode() == 1);
        // For each file inspect it's last path
        for (int n = 0; n < this.entries.length; n++) {
            // Ignore nulls (erased files)
            if (this.entries[n] == null) {
                // Dec the current total entries being removed
                removeCount--;
            } else {
                String entrySrcRoot;
                // Check if it's a transfer coming from a FileStore or GUI file list
                if (isFileStore) {
                    FilePath file = (FilePath) this.entries[n];
                    // Set default source as the current file path if any owner is defined
                    entrySrcRoot = (transferSrcRoot != null ? transferSrcRoot : file.getFolder().toString().toLowerCase());
                    // Check if it's a directory
                    if (file.isDirectory()) {
                        // As it's a directory add it's name to its root
                        entrySrcRoot = new StringBuffer().append(entrySrcRoot).append(file.toString().toLowerCase()).toString();
                    }
                } else { // Some GUI file search browser was used
                    FileEntry entry = (FileEntry) this.entries[n];
                    // Set default source as the current file path if any owner is defined
                    entrySrcRoot = (transferSrcRoot != null ? transferSrcRoot : entry.getOwner().toString().toLowerCase());
                    // Check if it's a directory
                    if (entry.isFolder()) {
                        // As it's a directory add it's name to its root
                        entrySrcRoot = new StringBuffer().append(entrySrcRoot).append(entry.getName().toLowerCase()).toString();
                    }
                }
                // Check if the file's last path starts with the given path, in this case,
                // remove this element (nullify it)
                if (entrySrcRoot.startsWith(prefix)) {
                    // Nulled rather than removed, so the other entries keep their indexes.
                    this.entries[n] = null;
                    removeCount--;
                }
            }
        }
        // Check if there are no more elements to transfer, in this case discard the reference
        // to the files
        if (removeCount <= 0) {
            this.clear();
        }
    }

    // Nullifies the non-folder entries matching the given root and name (keeping the list
    // so the other entries keep their index)
    public final synchronized void removeMatching(FolderPath filePathRoot, String truncatedFileName) {
        // Ignore requests for a root other than the transfer owner
        if (this.owner != null && !this.owner.equals(filePathRoot)) {
            return;
        }
        // Count entries and traverse all the entries of the metadata container erasing colliding entries
        int removeCount = this.entries.length;
        boolean isFileStore = this.getMode() == 1;
        for (int n = 0; n < this.entries.length; n++) {
            // Ignore nulls (erased files)
            if (this.entries[n] == null) {
                removeCount--;
                continue;
            }
            FolderPath candidateRoot;
            String candidateName;
            if (isFileStore) {
                FilePath file = (FilePath) this.entries[n];
                if (file.isDirectory()) {
                    continue;
                }
                candidateRoot = FilePath.resolveFolder(file, this.owner);
                candidateName = file.toString();
            } else {
                // Use an item from screen list (GUI browser)
                FileEntry entry = (FileEntry) this.entries[n];
                if (entry.isFolder()) {
                    continue;
                }
                candidateRoot = FileEntry.ownerOrDefault(entry, this.owner);
                candidateName = entry.getName();
            }
            if (candidateRoot.equals(filePathRoot) && candidateName.equalsIgnoreCase(truncatedFileName)) {
                // Set element as null as there is no need to shift the whole collection
                this.entries[n] = null;
                removeCount--;
            }
        }
        // Check if there are no more elements to transfer, in this case discard the
        // reference to the files
        if (removeCount <= 0) {
            this.clear();
        }
    }

    public final synchronized int getKind() {
        return this.kind;
    }

    public final boolean isKindValid() {
        // Only kind 256 is accepted here, although setState takes 256..512.
        return this.getKind() == 256;
    }

    public static final boolean isKindInRange(int action) {
        // Both bounds are inclusive.
        return (action >= 256 && action <= 512);
    }

    public final synchronized FolderPath getOwner() {
        return this.owner;
    }

    public final synchronized Object[] getEntries() {
        return this.entries;
    }

    public final synchronized int getMode() {
        return this.mode;
    }

    /**
     * Returns false and leaves the current state untouched when the kind is out of range or the
     * entries are null or empty.
     */
    public final synchronized boolean setState(int newMode, int newKind, FolderPath newOwner, Object[] newEntries) {
        // Apply given data if the file kind is within the proper range and a list of entries is given
        if (isKindInRange(newKind) && newEntries != null && newEntries.length > 0) {
            this.mode = newMode;
            this.kind = newKind;
            this.owner = (newOwner != null ? new FolderPath(newOwner) : null);
            // A fresh array is used, so later changes to the caller's array do not reach this
            // state. The entries themselves are shared.
            this.entries = new Object[newEntries.length];
            // Copy references from the incoming entries to the internal entries
            for (int n = 0; n < newEntries.length; n++) {
                this.entries[n] = newEntries[n];
            }
            return true;
        }
        return false;
    }

    private TransferState() {
    }

}
