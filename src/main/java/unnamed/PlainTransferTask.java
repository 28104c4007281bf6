/*
 * Runs the shared transfer steps with the 32-bit deflate encoder, by passing false for the
 * deflate64 choice. All the other arguments are passed to the base unchanged.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

final class PlainTransferTask extends TransferTask {

    public PlainTransferTask(final FileConnection connection,
            final OutputStream output,
            final OutputStream descriptorOutput,
            final int encryptionHeaderSize,
            final InputStream input,
            final int uncompressedSize,
            final CentralDirectoryHeader header) {
        super(connection, output, descriptorOutput, encryptionHeaderSize,
                input, uncompressedSize, header, false);
    }
}
