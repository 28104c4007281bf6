package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Performs unbuffered STORED transfer.
 */
final class StoredExtractor implements Exporter {

    /**
     * The archive to extract from.
     */
    private final FileConnection archive;

    /**
     * The offset of this entry. It is used to find data descriptors.
     */
    private final int offset;

    /**
     * The stored header of the file.
     */
    private final CentralDirectoryHeader header;

    /**
     * The local header of the file.
     */
    private final LocalFileHeader entry;

    /**
     * The stream to draw contents from.
     */
    private final InputStream source;

    /**
     * The descriptor read from the archive.
     */
    private DataDescriptor descriptor;

    /**
     * The checksum computed from the data.
     */
    private final Crc32 crc;

    /**
     * The total number of bytes written.
     */
    private int bytesWritten;

    /**
     * Whether the entry was cancelled.
     */
    private boolean cancelled;

    /**
     * Create a new entry with the given fields.
     */
    public StoredExtractor(FileConnection archive, int offset, CentralDirectoryHeader header, LocalFileHeader entry, InputStream source) {
        this.archive = archive;
        this.offset = offset;
        this.header = header;
        this.entry = entry;
        this.source = source;
        crc = new Crc32();
    }

    public final boolean extract(OutputStream output) {
        try {
            try {
                // The size must be known before reading, since STORED data has no end marker of
                // its own; a negative size fails the entry.
                int size = getExpectedSize();
                if (size < 0) {
                    throw new IOException("Can't determine the size of the STORED file.");
                }
                byte[] buffer = new byte[32768];
                while (size > 0) {
                    int readSize = size > buffer.length ? buffer.length : size;
                    // Any read returning fewer bytes than requested fails the entry as truncated.
                    if (source.read(buffer, 0, readSize) != readSize) {
                        throw new IOException("Not enough bytes to decode STORED file.");
                    }
                    output.write(buffer, 0, readSize);
                    crc.update(buffer, readSize);
                    // The count and the cancel flag share the lock with getProgress and cancel;
                    // cancellation is seen only after a chunk is written, so up to 32768 bytes may
                    // follow a cancel.
                    synchronized (this) {
                        bytesWritten += readSize;
                        if (cancelled) {
                            return false;
                        }
                        size -= readSize;
                    }
                }
            } finally {
                // The source is closed on success, failure and cancel alike.
                closeSource();
            }

            // read the data descriptor that follows the data
            if (entry.generalPurposeFlag.hasDataDescriptor()) {
                // The descriptor follows the data directly, and the sum is masked so the position
                // is read as an unsigned 32 bit value.
                descriptor = ZipUtils.loadDataDescriptor(archive, header.diskNumberStart,
                                                      (offset + getExpectedSize()) & 0xffffffffL);
            }
            return true;
        } catch (Throwable thrown) {
            // Any throwable, checked ones included, propagates unchanged through this method,
            // which declares none.
            throw sneakyThrow(thrown);
        }
    }

    public final boolean isChecksumValid() {
        // A descriptor CRC takes precedence over the header's; both sides are masked so they
        // compare as unsigned 32 bit values.
        return ((descriptor != null ? (long) descriptor.crc : header.crc32) & 0xffffffffL)
               == (crc.getValue() & 0xffffffffL);
    }

    public final synchronized int getProgress() {
        return bytesWritten;
    }

    public final int getExpectedSize() {

        // use the sizes if both headers agree
        if (header.uncompressedSize > 0 && entry.uncompressedSize > 0 && header.uncompressedSize == entry.uncompressedSize) {
            return header.uncompressedSize;
        }

        // the local size is only reliable without a data descriptor
        if (entry.uncompressedSize > 0 && !entry.generalPurposeFlag.hasDataDescriptor()) {
            return entry.uncompressedSize;
        }
        // A zero header size is accepted here, so an empty entry reads no data.
        if (header.uncompressedSize >= 0) {
            return header.uncompressedSize;
        }
        return -1;
    }

    public final synchronized void cancel() {
        cancelled = true;
    }

    public final void closeSource() {
        try {
            source.close();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
