package unnamed;

public final class FilePath
{
    private String path;
    private boolean directory;

    private FilePath2 root;

    public FilePath(final String path)
    {
        this(path, null);
    }

    public FilePath(final String path, final boolean isDir)
    {
        this(path, isDir, null);
    }

    public FilePath(final String path, final FilePath2 root)
    {
        this.directory = (path != null && path.endsWith("/"));
        this.path = (directory ? FilePath2.normalize(path) : path);
        this.root = root;
    }

    public FilePath(final String path, final boolean isDir, final FilePath2 root)
    {
        this.directory = isDir;
        this.path = path;
        this.root = root;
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
            ret = ((this.path != null) ? this.path.equalsIgnoreCase(fp.path) : fp.path == null);
            if (ret)
            {
                ret = (this.root != null) ? this.root.equals(fp.root) : fp.root == null;
            }
        }

        return ret;
    }

    public int hashCode()
    {
        return 97 * (97 * 7 + (this.path != null ? this.path.toLowerCase().hashCode() : 0)) + (this.root != null ? this.root.hashCode() : 0);
    }

    /**
     * Returns the root of the given path, or the given fallback root if it has none.
     */
    public static final FilePath2 resolveRoot(final FilePath path, final FilePath2 root)
    {
        FilePath2 ret = ((path != null) ? path.getRoot() : null);

        if (ret == null)
        {
            ret = root;
        }

        return ret;
    }

    public final FilePath2 getRoot()
    {
        return this.root;
    }

    public final void setRoot(final FilePath2 root)
    {
        this.root = root;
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
        return this.directory ? new StringBuffer().append(this.path).append("/").toString() : this.path;
    }
}
