package unnamed;

import java.util.Date;

/**
 * An archive entry built from a zip header record.
 */
public final class GzipEntryInfo extends ArchiveEntry {

    /**
     * Whether this file is encrypted.
     */
    public final boolean encrypted;

    /**
     * The version value from the header, as an unsigned byte.
     */
    public final int extraFlags;

    /**
     * The flags value from the header, as an unsigned byte.
     */
    public final int operatingSystem;

    /**
     * Create a new entry from the given header.
     * @param header the header to use
     */
    protected GzipEntryInfo(RecordHeader header) {
        super(header.label, header.value, new Date(header.timestamp), header.width, (int) header.duration, header.height);
        encrypted = header.payload.isEncrypted();
        extraFlags = header.flags & 0xff;
        operatingSystem = header.kind & 0xff;
    }

}
