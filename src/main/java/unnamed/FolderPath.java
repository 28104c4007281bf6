package unnamed;

/**
 * This class wraps a string to support the File Connection API.
 */
public final class FolderPath {
    // BEGIN NATIVE_DECL
    /**
     * Path separator.
     */
    public static char separatorChar = '\0';

    /**
     * Path separator.
     *
     * @see #separatorChar
     */
    public static String separator = "";
    // END NATIVE_DECL

    // BEGIN TYPE_DECL
    /**
     * File connection path, stored without leading and trailing slashes;
     * null for the root.
     *
     * @see #normalize(String)
     */
    private String path;
    // END TYPE_DECL

    // BEGIN LIFECYCLE_DECL
    /**
     * Default constructor.
     */
    public FolderPath() {
        // The new path is the root.
        setPath(null);
        initSeparator();
    }

    /**
     * Constructor.
     *
     * @param source
     *            source path.
     */
    public FolderPath(FolderPath source) {
        // The string is shared, which is harmless because strings cannot change; a null source
        // gives the root.
        this.path = source != null ? source.path : null;
        initSeparator();
    }

    /**
     * Constructor.
     *
     * @param url
     *            path in "/xyz/jkl/" format or "xyz/jkl" format.
     */
    public FolderPath(String url) {
        setPath(url);
        initSeparator();
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#equals(Object)
     */
    public final boolean equals(Object obj) {
        // Comparison ignores case, so "E:/Dir" equals "e:/dir".
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (path != null) {
            // A String is compared as given, with no slashes stripped, so "a" matches the path "a"
            // but "/a/" does not.
            if (obj instanceof String) {
                return path.equalsIgnoreCase((String) obj);
            } else if (obj instanceof FolderPath) {
                return path.equalsIgnoreCase(((FolderPath) obj).path);
            }
        } else {
            if (obj instanceof String) {
                // The root equals "" and "/".
                return normalize((String) obj).length() == 0;
            } else if (obj instanceof FolderPath) {
                return ((FolderPath) obj).path == null;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // The hash is taken in lower case so that it agrees with the case-insensitive equals.
        return path != null ? path.toLowerCase().hashCode() : 0;
    }
    // END LIFECYCLE_DECL

    // BEGIN PATH_DECL
    /**
     * Sets the file path.
     *
     * @param url
     *            URL in "xyz/abc" format or "/xyz/abc/" format.
     */
    public final void setPath(String url) {
        String normalized = normalize(url);
        // Input that normalizes to "" (either "" or "/") means the root, which is stored as null.
        this.path = normalized != null && normalized.length() > 0 ? normalized : null;
    }

    /**
     * Appends a new path to the actual one.
     *
     * @param dirPath
     *            another directory path in "xyz/abc" format or
     *            "/xyz/abc/" format.
     */
    public final void appendPath(String dirPath) {
        String normalized = normalize(dirPath);
        if (normalized == null) {
            return;
        }
        if (path != null) {
            // For example, "E:" with "Images" appended gives "E:/Images".
            this.path = new StringBuffer().append(path).append('/').append(normalized).toString();
        } else {
            this.path = normalized;
        }
    }

    /**
     * Gets the path of the file.
     *
     * @return the stored path without leading and trailing slashes, or
     *         null for the root.
     */
    public final String getPath() {
        return path;
    }

    /**
     * Removes last item from the stored path.
     *
     * @return false if path was already "/".
     */
    public final boolean removeLast() {
        if (path != null) {
            int idx = path.lastIndexOf('/');
            // A path with a single segment becomes the root; for example, "E:/a" becomes "E:" and
            // "E:" becomes the root.
            path = idx != -1 ? path.substring(0, idx) : null;
            return true;
        }
        return false;
    }

    /**
     * Splits the current path entry into one or more segments: for
     * example, <code>dir1/dir2/dir3/</code> yields three segments:
     * "<code>dir1</code>", "<code>dir2</code>" and "<code>dir3</code>".
     *
     * @return a new array of segments. If the path is referencing the
     *         root of the file system, method returns an empty array.
     */
    public String[] getSegments() {
        return path != null ? MiscUtils.splitString(path, '/') : new String[0];
    }

    /**
     * Checks if this connection references the root of the file system.
     *
     * @return true when this URL references the root file or drive of
     *         the file system, false otherwise.
     */
    public final boolean isRoot() {
        return path == null;
    }
    // END PATH_DECL

    // BEGIN URL_DECL
    /**
     * Returns the file URL for this path. More in details, the format
     * of the URL is the following:
     *
     * <ul>
     * <li>if the <code>local</code> parameter is true, the path starts
     * with the local host specification (<code>localhost/</code>)</li>
     * <li>otherwise, the path starts with a slash.</li>
     * </ul>
     *
     * The path is then post-fixed with the stored path followed by a
     * slash (for example, <code>path/2/dir/</code>)
     *
     * @param local if the URL shall reference the local host.
     * @return a new URL.
     */
    public final String toUrl(boolean local) {
        return new StringBuffer().append("file://").append(local ? "localhost/" : "/").append(path != null ? (path + '/') : "").toString();
    }

    /**
     * Returns the path enclosed in slashes.
     *
     * @return the path for this URL in URL-like format (for instance,
     *         <code>/d:/dir/</code>), or "/" for the root.
     * @see #toUrl(boolean)
     */
    public final String toString() {
        return path != null ? ('/' + path + '/') : "/";
    }

    /**
     * Converts a path to a path string which is compatible with the OS.
     *
     * @return a new string that represents the carrier's path ending
     *         with a path separator or null if the carrier represents
     *         the root level.
     */
    public final String toNativePath() {
        // Uses the separator set by initSeparator in the constructors; with '\' as the separator,
        // "E:/dir" gives "E:\dir\".
        return path != null ? (path.replace('/', separatorChar) + separatorChar) : null;
    }
    // END URL_DECL

    // BEGIN HELPERS_DECL
    /**
     * Normalizes an input path string by removing one leading and one
     * trailing slash.
     *
     * @param path
     *            path to normalize.
     * @return a new string without leading and trailing slash, an empty
     *         string for "" or "/", or null if <code>path</code> is null.
     */
    public static final String normalize(final String path) {
        if (path != null) {
            final int len = path.length();
            // Only one slash is removed at each end: "//a//" gives "/a/", and "//" gives "".
            if (len == 0 || (len == 1 && path.equalsIgnoreCase("/"))) {
                return "";
            }
            final int start = path.startsWith("/") ? 1 : 0;
            final int end = len - (path.endsWith("/") ? 1 : 0);
            return path.substring(start, end);
        }
        return null;
    }

    /**
     * Computes the separator char and string for this file path.
     */
    private static final void initSeparator() {
        // '\0' marks the separator as unset, so the property is read once, by the first
        // constructor, and kept in the static fields.
        if (separatorChar == '\0') {
            // cache file separator info
            separator = System.getProperty("file.separator");
            // A missing or empty property falls back to '/'.
            if (separator != null && separator.length() >= 1) {
                separatorChar = separator.charAt(0);
            } else {
                // use a default failure
                separator = "/";
                separatorChar = '/';
            }
        }
    }

    // END HELPERS_DECL
} // END FolderPath class
