package unnamed;

import java.util.Date;

/**
 * An archive entry built from a zip header record.
 */
public final class ZipFileEntry extends ArchiveEntry {

    /**
     * Whether this file is encrypted.
     */
    public final boolean encrypted;

    /**
     * The version value from the header, as an unsigned byte.
     */
    public final int versionNeeded;

    /**
     * The flags value from the header, as an unsigned byte.
     */
    public final int generalFlags;

    /**
     * Create a new entry from the given header.
     * @param header the header to use
     */
    protected ZipFileEntry(RecordHeader header) {
        super(header.label, header.value, new Date(header.timestamp), header.width, (int) header.duration, header.height);
        encrypted = header.payload.isEncrypted();
        versionNeeded = header.flags & 0xff;
        generalFlags = header.kind & 0xff;
    }

}
