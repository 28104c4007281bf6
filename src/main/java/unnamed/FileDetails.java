package unnamed;

import java.io.IOException;

import javax.microedition.io.file.FileConnection;

/** What the file system tells of one item or of the memory it is on, read once. */
public final class FileDetails {

    public final String name;
    public final String folder;
    public final boolean directory;
    public final long size;
    public final long lastModified;
    public final boolean canRead;
    public final boolean canWrite;
    public final boolean hidden;
    public final long totalSize;
    public final long usedSize;
    public final long availableSize;

    /**
     * An item of a folder.
     *
     * @param dir the folder
     * @param name the item's name, ending in '/' for a folder or a root
     */
    public FileDetails(FolderPath dir, String name) throws IOException {
        this(FileUtil.openChildConnection(dir, name, true, false));
    }

    /** A folder itself (for the memory it is on). */
    public FileDetails(FolderPath path) throws IOException {
        this(FileUtil.openPathConnection(path, true, false));
    }

    /**
     * Every field is read from one connection, which is closed even when a read throws.
     */
    private FileDetails(FileConnection fc) throws IOException {
        try {
            name = fc.getName();
            folder = fc.getPath();
            directory = fc.isDirectory();
            // With JSR-75, directorySize(false) leaves out the contents of subfolders.
            size = directory ? fc.directorySize(false) : fc.fileSize();
            lastModified = fc.lastModified();
            canRead = fc.canRead();
            canWrite = fc.canWrite();
            hidden = fc.isHidden();
            // These three sizes describe the memory the item is on, not the item itself.
            totalSize = fc.totalSize();
            usedSize = fc.usedSize();
            availableSize = fc.availableSize();
        } finally {
            MiscUtils.closeConnection(fc);
        }
    }
}
