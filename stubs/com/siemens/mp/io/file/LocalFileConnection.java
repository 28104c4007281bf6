/*
 * Stand-in for the Siemens file API (com.siemens.mp.io.file): a FileConnection over a file of this machine,
 * "file:///root/path" being $user.home/.microemulator/filesystem/root/path.
 */
package com.siemens.mp.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

class LocalFileConnection implements FileConnection {
    private final File file;

    LocalFileConnection(String url) throws IOException {
        if (!url.startsWith("file:///")) {
            throw new IOException("not a file URL: " + url);
        }
        file = new File(FileSystemRegistry.root(), url.substring(8));
    }

    public boolean exists() {
        return file.exists();
    }

    public void create() throws IOException {
        check(file.createNewFile());
    }

    public void delete() throws IOException {
        check(file.delete());
    }

    public void mkdir() throws IOException {
        check(file.mkdir());
    }

    public void rename(String newName) throws IOException {
        check(file.renameTo(new File(file.getParentFile(), newName)));
    }

    public long fileSize() throws IOException {
        check(file.isFile());
        return file.length();
    }

    public long directorySize(boolean includeSubDirs) throws IOException {
        check(file.isDirectory());
        return size(file, includeSubDirs);
    }

    public long lastModified() {
        return file.lastModified();
    }

    public long availableSize() {
        return FileSystemRegistry.root().getUsableSpace();
    }

    /** The names in the folder, folders ending in "/"; filter "*" (the only one called) lets all through. */
    public Enumeration list(String filter, boolean includeHidden) throws IOException {
        File[] files = file.listFiles();
        check(files != null);
        Vector names = new Vector();
        for (int i = 0; i < files.length; i++) {
            if (includeHidden || !files[i].isHidden()) {
                names.addElement(files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName());
            }
        }
        return names.elements();
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
    }

    private static long size(File dir, boolean includeSubDirs) {
        long size = 0;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            size += files[i].isFile() ? files[i].length() : includeSubDirs ? size(files[i], true) : 0;
        }
        return size;
    }

    private void check(boolean done) throws IOException {
        if (!done) {
            throw new IOException("failed on " + file);
        }
    }
}
