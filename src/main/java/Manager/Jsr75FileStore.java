package Manager;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File store over the JSR-75 FileConnection API. No method throws: failures come back as false,
 * null or -1, and errors while closing are ignored.
 */
public final class Jsr75FileStore extends FileStoreBase {
    private FileConnection readConnection;
    private FileConnection writeConnection;

    protected final boolean deleteFile(String name) {
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(name);
            connection.delete();
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
            }
        }
        return true;
    }

    protected final boolean createDirectory(String path) {
        FileConnection connection = null;
        try {
            // The trailing slash opens the path as a directory. A directory that already exists
            // counts as success.
            connection = (FileConnection) Connector.open(path + '/');
            if (!connection.exists()) {
                connection.mkdir();
            }
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
            }
        }
        return true;
    }

    protected final boolean renameFile(String path, String newName) {
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(path, Connector.WRITE);
            connection.rename(newName);
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
            }
        }
        return true;
    }

    protected final long[] getFileStats(String path, boolean isDirectory) {
        FileConnection connection = null;
        // result[0] is the size and result[1] the last-modified time. Both stay -1 when the path
        // cannot be opened or read.
        long[] result = new long[]{-1, -1};
        if (isDirectory) {
            // A directory must be opened with a trailing slash for directorySize to apply.
            path = path + '/';
        }
        try {
            connection = (FileConnection) Connector.open(path, Connector.READ);
            result[0] = (isDirectory ? connection.directorySize(true) : connection.fileSize());
            result[1] = connection.lastModified();
        } catch (Exception ex) {
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
            }
        }
        return result;
    }

    protected final Enumeration listDirectory(String directory) {
        FileConnection connection = null;
        try {
            // A path of 8 characters or fewer is taken as the top level, which lists the file
            // system roots instead of a folder.
            if (directory.length() <= 8) {
                return FileSystemRegistry.listRoots();
            }
            connection = (FileConnection) Connector.open(directory, Connector.READ);
            // The true argument includes hidden entries in the listing.
            return connection.list("*", true);
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns the file size, or -1 if the file cannot be opened. The connection and stream stay
     * open until closeInput.
     */
    protected final long openForReading(String path) {
        try {
            readConnection = (FileConnection) Connector.open(path, Connector.READ);
            inputStream = readConnection.openInputStream();
            return readConnection.fileSize();
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Close errors are ignored. Both fields are cleared either way, so the next openForReading
     * starts fresh.
     */
    protected final void closeInput() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (readConnection != null) {
                readConnection.close();
            }
        } catch (Exception ex) {
        }
        inputStream = null;
        readConnection = null;
    }

    /**
     * Creates the file if it is missing. Returns the free space of its file system, or -1 on
     * failure; the stream stays open until closeOutput.
     */
    protected final long openForWriting(String path) {
        try {
            writeConnection = (FileConnection) Connector.open(path);
            if (!writeConnection.exists()) {
                writeConnection.create();
            }
            outputStream = writeConnection.openOutputStream();
            return writeConnection.availableSize();
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * With remove set, the file is deleted after its stream has been closed.
     */
    protected final void closeOutput(boolean remove) {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (remove) {
                writeConnection.delete();
            }
            if (writeConnection != null) {
                writeConnection.close();
            }
            outputStream = null;
            writeConnection = null;
        } catch (Exception ex) {
        }
        outputStream = null;
        writeConnection = null;
    }
}
