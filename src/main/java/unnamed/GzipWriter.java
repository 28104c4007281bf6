/*
 * Writes a gzip file that holds exactly one entry, to a file connection. The caller must call open
 * first, then addEntry once, which writes the header and returns the writer that streams the
 * compressed body, and finally finish. addEntry writes the fixed 10-byte header, then the
 * zero-terminated file name and comment when each fits ISO-8859-1; otherwise it leaves out that
 * field and its flag. Failures, checked ones included, are passed to the caller unchecked through
 * rethrow.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.file.FileConnection;

public final class GzipWriter implements ArchiveWriter {

    private final FileConnection connection;
    private OutputStream output;
    private boolean started;

    public GzipWriter(final FileConnection connection) {
        this.connection = connection;
    }

    public final void open() throws IOException {
        output = connection.openOutputStream();
    }

    public final EntryWriter addEntry(final InputStream input,
                              final String fileName,
                              final String password,
                              final long uncompressedSize,
                              final long sourceLastModified,
                              final int compressionLevel,
                              final int compressionMode) {
        try {
            // A second call fails because gzip holds only one member's name and data here.
            if (started) {
                throw new IOException("GZipWriter->prepareEncode) GZip "
                        + "file format supports the compression of 1 "
                        + "file only!");
            }

            // ISO-8859-1
            final boolean fileNameFitISO
                    = isLatin1(fileName);
            final boolean commentFitISO = isLatin1("Lumen Labs");

            // Prepare fileName
            final byte[] fileNameArray = fileNameFitISO
                    ? fileName.getBytes("ISO-8859-1") : null;

            // Prepare Comment-File
            final byte[] commentArray = commentFitISO
                    ? "Lumen Labs".getBytes("ISO-8859-1") : null;

            // Prepare 10-byte header
            final GzipFlags bitFlags = new GzipFlags();
            bitFlags.setHasComment(commentFitISO);
            bitFlags.setHasName(fileNameFitISO);

            // The modification time is stored in seconds, little-endian, in bytes 4–7. For
            // example, 1,000,000 ms becomes 1000 s, written as E8 03 00 00.
            final int lastMod
                    = (int) (sourceLastModified / 1000L);
            final byte[] header = new byte[10];
            // These are the gzip ID bytes followed by compression method 8 (deflate).
            header[0] = (byte) 0x1F;
            header[1] = (byte) 0x8B;
            header[2] = (byte) 8;

            // FLAGS
            header[3] = bitFlags.getBits();

            // Date / Time - last modified
            header[4] = (byte) lastMod;
            header[5] = (byte) (lastMod >>> 8);
            header[6] = (byte) (lastMod >>> 16);
            header[7] = (byte) (lastMod >>> 24);

            // DEFLATE Code-Length Flags
            header[8] = (byte) compressionMode;

            // Operating System
            header[9] = (byte) 1;

            output.write(header);
            final Crc32 crc = new Crc32();
            crc.update(header);

            // File Name if needed
            if (fileNameFitISO) {
                writeChunk(output, fileNameArray, crc);
            }

            // Comment if needed
            if (commentFitISO) {
                writeChunk(output, commentArray, crc);
            }
            // Marked only after the header is fully written, so a failed header write does not
            // block a retry.
            started = true;
            return new FrameWriter(
                    output, input, (int) uncompressedSize);
        } catch (Throwable ex) {
            throw rethrow(ex);

        }
    }

    public final void finish() throws IOException {
        output.flush();
        close();
    }

    /**
     * The connection is closed even if closing the stream throws. The first failure is passed on
     * unchecked.
     */
    public final void close() {
        try {
            try {
                output.close();
            } finally {
                connection.close();
            }
        } catch (Throwable ex) {
            throw rethrow(ex);

        }
    }

    /**
     * Writes the bytes followed by a zero terminator and feeds the same bytes into the CRC.
     */
    private static final void writeChunk(final OutputStream output,
                                         final byte[] chunk,
                                         final Crc32 crc) throws IOException {
        crc.update(chunk);
        output.write(chunk);
        crc.update((byte) 0);
        output.write(0);
    }

    /**
     * A string fits Latin-1 only if encoding it and decoding it back gives the same string, since
     * unmappable characters do not survive the round trip. Null counts as not fitting.
     */
    private final boolean isLatin1(final String s)
            throws UnsupportedEncodingException {
        if (s == null) {
            return false;
        }
        final byte[] bytes = s.getBytes("ISO-8859-1");
        final String roundtrip = new String(bytes, "ISO-8859-1");
        return s.equals(roundtrip);
    }

    // Rethrows any exception unchecked.
    private static <T extends Throwable> RuntimeException rethrow(
            final Throwable thrown) throws T {
        // The cast to a type parameter is erased, so any Throwable, checked ones included, leaves
        // here without being wrapped. The declared return type lets callers write "throw
        // rethrow(ex)".
        throw (T) thrown;
    }
}
