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
    protected GzipEntryInfo(GzipHeader header) {
        // The long compressed size is narrowed to int; above 2^31 - 1 bytes it wraps.
        super(header.name, header.comment, new Date(header.timestamp), header.crc32, (int) header.compressedSize, header.uncompressedSize);
        // Bit 5 of FLG, as GzipFlags reads it.
        encrypted = header.flags.isEncrypted();
        // The masks give 0..255 rather than a negative byte, e.g. 0xFF gives 255, not -1.
        extraFlags = header.extraFlags & 0xff;
        operatingSystem = header.os & 0xff;
    }

}
