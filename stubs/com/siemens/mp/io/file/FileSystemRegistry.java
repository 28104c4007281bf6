/*
 * Stand-in for the Siemens file API (com.siemens.mp.io.file), not served by any registry.
 * Only the members Manager/SiemensFileStore calls. The roots are the folders under
 * $user.home/.microemulator/filesystem/ (the same ones MicroEmulator's JSR-75 shows).
 */
package com.siemens.mp.io.file;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
    private FileSystemRegistry() {
    }

    /** Root names, each ending in "/". */
    public static Enumeration listRoots() {
        Vector roots = new Vector();
        File[] dirs = root().listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            if (dirs[i].isDirectory()) {
                roots.addElement(dirs[i].getName() + "/");
            }
        }
        return roots.elements();
    }

    static File root() {
        return new File(System.getProperty("user.home"), ".microemulator/filesystem");
    }
}
