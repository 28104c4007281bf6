/*
 * Holds a path string with a directory flag and an optional parent FolderPath. Equality and
 * hashing compare the path ignoring case and also compare the folder, but ignore the directory
 * flag.
 */
package unnamed;

public final class FilePath
{
    private String path;
    private boolean directory;

    private FolderPath folder;

    public FilePath(final String path)
    {
        this(path, null);
    }

    public FilePath(final String path, final boolean isDir)
    {
        this(path, isDir, null);
    }

    public FilePath(final String path, final FolderPath folder)
    {
        // A trailing slash marks a directory, and only such paths go through FolderPath.normalize;
        // a null path counts as a file.
        this.directory = (path != null && path.endsWith("/"));
        this.path = (directory ? FolderPath.normalize(path) : path);
        this.folder = folder;
    }

    public FilePath(final String path, final boolean isDir, final FolderPath folder)
    {
        // Takes the path and flag as given, without normalizing.
        this.directory = isDir;
        this.path = path;
        this.folder = folder;
    }

    public final boolean equals(final Object other)
    {
        if (other == null)
        {
            return false;
        }
        if (other == this)
        {
            return true;
        }

        boolean ret = false;

        if (other instanceof FilePath)
        {
            final FilePath fp = ((FilePath) other);
            // Paths compare ignoring case, and two null paths match; the folders must also match.
            ret = ((this.path != null) ? this.path.equalsIgnoreCase(fp.path) : fp.path == null);
            if (ret)
            {
                ret = (this.folder != null) ? this.folder.equals(fp.folder) : fp.folder == null;
            }
        }

        return ret;
    }

    public int hashCode()
    {
        // Lower-cases the path so that paths equal ignoring case hash alike. A null path or folder
        // contributes 0.
        return 97 * (97 * 7 + (this.path != null ? this.path.toLowerCase().hashCode() : 0)) + (this.folder != null ? this.folder.hashCode() : 0);
    }

    /**
     * Returns the folder of the given item, or the given fallback folder if it has none.
     */
    public static final FolderPath resolveFolder(final FilePath path, final FolderPath folder)
    {
        FolderPath ret = ((path != null) ? path.getFolder() : null);

        if (ret == null)
        {
            ret = folder;
        }

        return ret;
    }

    public final FolderPath getFolder()
    {
        return this.folder;
    }

    public final void setFolder(final FolderPath folder)
    {
        this.folder = folder;
    }

    public final boolean isDirectory()
    {
        return this.directory;
    }

    public final boolean isFile()
    {
        return !this.directory;
    }

    public final String toString()
    {
        return this.path;
    }

    public final String getDisplayPath()
    {
        // Directories get one slash appended for display, while toString returns the stored path
        // unchanged.
        return this.directory ? new StringBuffer().append(this.path).append("/").toString() : this.path;
    }
}
