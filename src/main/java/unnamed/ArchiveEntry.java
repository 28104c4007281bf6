package unnamed;

import java.util.Date;

/** What the entry information shows of an archive entry (ZIP, GZIP or TAR). */
public abstract class ArchiveEntry {
    public final String path;
    /** The entry comment, where the format has one. */
    public final String comment;
    public final Date modified;
    /**
     * Held as a signed int, so a checksum with the top bit set reads as negative.
     */
    public final int crc;
    public final int compressedSize;
    public final int uncompressedSize;

    /**
     * All fields are final and set once here.
     */
    protected ArchiveEntry(String path, String comment, Date modified, int crc, int compressedSize, int uncompressedSize) {
        this.path = path;
        this.comment = comment;
        this.modified = modified;
        this.crc = crc;
        this.compressedSize = compressedSize;
        this.uncompressedSize = uncompressedSize;
    }
}
