/*
 * Stand-in for the Siemens file API (com.siemens.mp.io.file), not served by any registry.
 * Only the members Manager/SiemensFileStore calls.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
    boolean exists();

    void create() throws IOException;

    void delete() throws IOException;

    void mkdir() throws IOException;

    void rename(String newName) throws IOException;

    long fileSize() throws IOException;

    long directorySize(boolean includeSubDirs) throws IOException;

    long lastModified();

    long availableSize();

    Enumeration list(String filter, boolean includeHidden) throws IOException;
}
