package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * JSR-75 file access of the browsers and file jobs: folder listings and connections to a folder's
 * children. The caller closes what it opens.
 */
public final class FileUtil {

    /**
     * Lists a folder, hidden items included; the root lists the roots.
     *
     * @param dir the folder, null for the root
     * @return the folder's items
     */
    public static final ItemList listFolder(FolderPath dir) throws IOException {
        if (dir == null || dir.isRoot()) {
            // A null folder and the root both list the roots.
            return ItemList.fromEnumeration(FileSystemRegistry.listRoots());
        }
        FileConnection fc = openPathConnection(dir, true, false);
        try {
            // The second argument, true, includes hidden items.
            return ItemList.fromEnumeration(fc.list("*", true));
        } finally {
            MiscUtils.closeConnection(fc);
        }
    }

    /**
     * Opens an item of a folder.
     *
     * @param dir the folder
     * @param name the item's name, ending in '/' for a folder
     */
    public static final FileConnection openChildConnection(FolderPath dir, String name, boolean read, boolean write) throws IOException {
        return openFileConnection(joinPath(dir, name), read, write);
    }

    /** Opens a folder itself. */
    public static final FileConnection openPathConnection(FolderPath path, boolean read, boolean write) throws IOException {
        return openFileConnection(path.toUrl(false), read, write);
    }

    /** The URL of an item of a folder, null without a name. */
    public static final String joinPath(FolderPath dir, String name) {
        return name != null ? dir.toUrl(false) + name : null;
    }

    /** Opens a file URL for reading, writing or both. */
    public static final FileConnection openFileConnection(String url, boolean read, boolean write) throws IOException {
        // Both flags give READ_WRITE and write alone gives WRITE; every other case, including both
        // false, gives READ.
        return (FileConnection) Connector.open(url, read && write ? Connector.READ_WRITE : write ? Connector.WRITE : Connector.READ);
    }
}
