package unnamed;

/**
 * The phone's special folders from the JSR-75 system properties, in the form "/E:/Images" that
 * FileBrowser compares with its path and an item's name; null where the phone does not tell.
 */
public final class FileSystemPaths {

    public static final String getMemoryCardDir() {
        return get("fileconn.dir.memorycard");
    }

    public static final String getPrivateDir() {
        return get("fileconn.dir.private");
    }

    public static final String getPhotosDir() {
        return get("fileconn.dir.photos");
    }

    public static final String getGraphicsDir() {
        return get("fileconn.dir.graphics");
    }

    public static final String getVideosDir() {
        return get("fileconn.dir.videos");
    }

    public static final String getTonesDir() {
        return get("fileconn.dir.tones");
    }

    public static final String getMusicDir() {
        return get("fileconn.dir.music");
    }

    public static final String getRecordingsDir() {
        return get("fileconn.dir.recordings");
    }

    public static final String getThemesDir() {
        return get("fileconn.dir.themes");
    }

    /** The display names of the roots, ';'-separated, as the phone gives them. */
    public static final String getRootNames() {
        // The value is returned exactly as the phone gives it, without the URL prefix removed.
        return System.getProperty("fileconn.dir.roots.names");
    }

    private static final String get(String key) {
        String url = System.getProperty(key);
        if (url == null) {
            return null;
        }
        if (url.startsWith("file://")) {
            url = url.substring(7);
        }
        // One trailing slash is dropped, giving "/E:/Images".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
