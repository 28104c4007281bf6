package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

final class PlainTransferTask extends TransferTask {

    public PlainTransferTask(final FileConnection connection,
            final OutputStream output,
            final OutputStream infoOutput,
            final int encryptionHeaderSize,
            final InputStream input,
            final int uncompressedSize,
            final CentralDirectoryHeader headerInfo) {
        super(connection, output, infoOutput, encryptionHeaderSize,
                input, uncompressedSize, headerInfo, false);
    }
}
