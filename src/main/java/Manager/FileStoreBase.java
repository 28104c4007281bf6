/*
 * Declares the file operations a storage backend supplies, each taking a path string. Subclasses
 * fill the two stream fields: an open method sets one and the matching close method releases it.
 */
package Manager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public abstract class FileStoreBase {

    protected OutputStream outputStream;
    protected InputStream inputStream;

    protected abstract boolean deleteFile(String name);

    protected abstract boolean createDirectory(String path);

    protected abstract long openForReading(String path);

    protected abstract void closeInput();

    protected abstract long openForWriting(String path);

    protected abstract void closeOutput(boolean remove);
    
    protected abstract boolean renameFile(String oldName, String newName);

    /**
     * The Siemens store answers with {size, last-modified}, using -1 for a value it could not
     * read.
     */
    protected abstract long[] getFileStats(String name, boolean isDirectory);

    protected abstract Enumeration listDirectory(String directory);
}
