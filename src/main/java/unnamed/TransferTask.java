/*
 * Compresses one input stream into an open archive file and then records the entry's CRC and
 * sizes. The encoder, 64-bit or 32-bit deflate, is chosen at construction. write runs it to
 * completion, fills the shared central-directory header and writes a data descriptor with the same
 * values to a second stream. getPosition and cancel let another thread follow progress and stop
 * the encoding.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

abstract class TransferTask implements EntryWriter {

    private final DeflateEncoder encoder;
    private final FileConnection connection;
    private final OutputStream output;
    private final OutputStream descriptorOutput;
    private final long encryptionHeaderSize;
    private final int uncompressedSize;
    private final CentralDirectoryHeader header;

    public TransferTask(final FileConnection connection,
                        final OutputStream output,
                        final OutputStream descriptorOutput,
                        final int encryptionHeaderSize,
                        final InputStream stream,
                        final int uncompressedSize,
                        final CentralDirectoryHeader header,
                        final boolean deflate64) {
        this.encoder = deflate64 ? new Deflate64Encoder(stream)
                : new Deflate32Encoder(stream);
        this.connection = connection;
        this.output = output;
        this.descriptorOutput = descriptorOutput;
        this.uncompressedSize = uncompressedSize;
        this.encryptionHeaderSize = encryptionHeaderSize;
        this.header = header;
    }

    public boolean write() throws IOException {
        // Flushing before reading the file size makes the size reflect every byte already written,
        // so the measured growth holds only this entry's data.
        output.flush();
        final long sizeBefore = connection.fileSize();

        try {
            encoder.encodeTo(output);
        } catch (InterruptedException ex) {
            // When interrupted, the header and descriptor are left unchanged, and false tells the
            // caller the entry was not finished.
            return false;
        }

        final int crc = (int) encoder.getChecksum();
        output.flush();
        final long sizeAfter = connection.fileSize();

        header.crc32 = crc;
        // The compressed size is the growth of the file plus the encryption header size. For
        // example, 1000 bytes before, 1600 after and a 12-byte header give 612.
        header.compressedSize = (int) (sizeAfter - sizeBefore + encryptionHeaderSize);
        header.uncompressedSize = uncompressedSize;

        final DataDescriptor descriptor = new DataDescriptor();
        descriptor.crc = header.crc32;
        descriptor.compressedSize = header.compressedSize;
        descriptor.uncompressedSize = header.uncompressedSize;
        descriptor.write(descriptorOutput);
        return true;
    }

    /**
     * Reports the number of input bytes the encoder has consumed, not bytes written.
     */
    public int getPosition() {
        return encoder.getBytesRead();
    }

    public final void cancel() {
        encoder.abort();
    }
}
