/*
 * Stand-in for the Siemens file API (com.siemens.mp.io.file), not served by any registry.
 * Only the members Manager/FileStore calls.
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
    private FileSystemRegistry() {
    }

    /** Root names, each ending in "/". */
    public static Enumeration listRoots() {
        return new Vector().elements();
    }
}
