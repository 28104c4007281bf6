package unnamed;

/** The information of a ZIP entry, from its central directory header. */
public final class ZipEntryInfo extends ArchiveEntry {
    /** Version needed to extract (20 = 2.0). */
    public final int versionNeeded;
    /** Compression method: 0 stored, 8 deflate, 9 Deflate64. */
    public final int compressionMethod;
    /** Deflate option: 0 normal, 1 maximum, 2 fast, 3 super-fast. */
    public final int deflateOption;
    /** Encryption: 0 none, 1 traditional, 2 strong. */
    public final int encryption;

    ZipEntryInfo(CentralDirectoryHeader h) {
        super(h.fileName, h.comment, ZipUtils.toDate(h.lastModDate, h.lastModTime), h.crc32, h.compressedSize, h.uncompressedSize);
        versionNeeded = h.versionNeeded;
        compressionMethod = h.compressionMethod;
        // Bits 1 and 2 of the general purpose flag.
        deflateOption = h.flags.getMode();
        // Strong encryption is tested first, so an entry with both bits set reports 2, not 1.
        encryption = h.flags.isStrongEncryption() ? 2 : h.flags.isEncrypted() ? 1 : 0;
    }
}
