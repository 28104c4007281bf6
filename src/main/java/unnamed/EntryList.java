package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** The listing of one folder inside an archive: folder nodes and file nodes. */
public final class EntryList {
    private final Vector directories = new Vector();
    private final Vector files = new Vector();

    public final Vector getDirectories() {
        return directories;
    }

    public final Vector getFiles() {
        return files;
    }

    /**
     * The listing of a folder path ("" for the root, else ending in "/") in the table of an
     * archive, made with its parent folders when missing.
     */
    static EntryList folder(Hashtable folders, String path) {
        EntryList list = (EntryList) folders.get(path);
        if (list == null) {
            list = new EntryList();
            folders.put(path, list);
            // The root listing "" has no parent, which ends the recursion.
            if (path.length() > 0) {
                // The search starts before the trailing '/', so i is the slash that ends the
                // parent; for "a/b/", i is 1, the parent is "a/" and the name is "b". For a
                // top-level folder i is -1, so the parent is "".
                int i = path.lastIndexOf('/', path.length() - 2);
                folder(folders, path.substring(0, i + 1)).directories
                        .addElement(new FileLocation(path.substring(i + 1, path.length() - 1), null));
            }
        }
        return list;
    }

    /** Adds a file node under the folder part of its path. */
    static void addFile(Hashtable folders, String path, Node file) {
        // A path with no '/' is filed under the root listing "".
        folder(folders, path.substring(0, path.lastIndexOf('/') + 1)).files.addElement(file);
    }

    /** The file name part of a path. */
    static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
