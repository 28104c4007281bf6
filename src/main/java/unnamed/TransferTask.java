package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

abstract class TransferTask implements EntryWriter {

    private final DeflateEncoder encoder;
    private final FileConnection connection;
    private final OutputStream output;
    private final OutputStream infoOutput;
    private final long encryptionHeaderSize;
    private final int uncompressedSize;
    private final CentralDirectoryHeader headerInfo;

    public TransferTask(final FileConnection connection,
                        final OutputStream output,
                        final OutputStream infoOutput,
                        final int encryptionHeaderSize,
                        final InputStream stream,
                        final int uncompressedSize,
                        final CentralDirectoryHeader headerInfo,
                        final boolean deflate64) {
        this.encoder = deflate64 ? new Deflate64Encoder(stream)
                : new Deflate32Encoder(stream);
        this.connection = connection;
        this.output = output;
        this.infoOutput = infoOutput;
        this.uncompressedSize = uncompressedSize;
        this.encryptionHeaderSize = encryptionHeaderSize;
        this.headerInfo = headerInfo;
    }

    public boolean write() throws IOException {
        output.flush();
        final long sizeBefore = connection.fileSize();

        try {
            encoder.encodeTo(output);
        } catch (InterruptedException ex) {
            return false;
        }

        final int crc = (int) encoder.getChecksum();
        output.flush();
        final long sizeAfter = connection.fileSize();

        headerInfo.crc32 = crc;
        headerInfo.compressedSize = (int) (sizeAfter - sizeBefore + encryptionHeaderSize);
        headerInfo.uncompressedSize = uncompressedSize;

        final DataDescriptor descriptor = new DataDescriptor();
        descriptor.crc = headerInfo.crc32;
        descriptor.compressedSize = headerInfo.compressedSize;
        descriptor.uncompressedSize = headerInfo.uncompressedSize;
        descriptor.write(infoOutput);
        return true;
    }

    public int getPosition() {
        return encoder.getBytesRead();
    }

    public final void cancel() {
        encoder.abort();
    }
}
