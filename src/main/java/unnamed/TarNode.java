package unnamed;

/** A file entry of a TAR archive (its folders are FileLocation nodes without a header). */
public final class TarNode extends Node {
    private final String name;
    /**
     * TarArchiveReader reads it to find and size the entry's data.
     */
    protected final TarHeader header;

    protected TarNode(String name, TarHeader header) {
        this.name = name;
        this.header = header;
    }

    public final ArchiveEntry getTarget() {
        // A new FileInfo is built from the header on each call.
        return new FileInfo(header);
    }

    public final boolean isFolder() {
        return false;
    }

    public final boolean isFile() {
        return true;
    }

    public final String toString() {
        return name;
    }
}
