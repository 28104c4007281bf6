package unnamed;

/** The information of a ZIP entry, from its central directory header. */
public final class ArchiveEntry2 extends ArchiveEntry {
    /** Version needed to extract (20 = 2.0). */
    public final int method;
    /** Compression method: 0 stored, 8 deflate, 9 Deflate64. */
    public final int offset;
    /** Deflate option: 0 normal, 1 maximum, 2 fast, 3 super-fast. */
    public final int codeLength;
    /** Encryption: 0 none, 1 traditional, 2 strong. */
    public final int deflateLevel;

    ArchiveEntry2(CentralDirectoryHeader h) {
        super(h.fileName, h.comment, ZipUtils.toDate(h.lastModDate, h.lastModTime), h.crc32, h.compressedSize, h.uncompressedSize);
        method = h.versionNeeded;
        offset = h.compressionMethod;
        codeLength = h.flags.getMode();
        deflateLevel = h.flags.isStrongEncryption() ? 2 : h.flags.isEncrypted() ? 1 : 0;
    }
}
