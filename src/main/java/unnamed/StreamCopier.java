/*
 * Copies an entry's data unchanged from an input stream into an archive being written, then fills
 * in the central directory header's CRC-32 and sizes and writes a data descriptor with the same
 * values. The stored size is measured as how much the target file grew during the copy, plus the
 * encryption header size. The copy can run on its own thread while another thread polls
 * getPosition for progress or calls cancel.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

final class StreamCopier implements EntryWriter {

    private final FileConnection connection;
    private final OutputStream output, descriptorOutput;
    private final InputStream input;
    private final int bufferSize;
    private final CentralDirectoryHeader header;
    private final long encryptionHeaderSize;

    private int copied;
    private boolean cancelled;

    public StreamCopier(FileConnection connection, OutputStream output, OutputStream descriptorOutput, int encryptionHeaderSize, InputStream input,
                        int bufferSize, CentralDirectoryHeader header) {
        this.connection = connection;
        this.output = output;
        this.descriptorOutput = descriptorOutput;
        this.input = input;
        this.bufferSize = bufferSize;
        this.header = header;
        this.encryptionHeaderSize = encryptionHeaderSize;
    }

    public boolean write() {
        try {
            int read;
            Crc32 crc = new Crc32();
            byte[] buf = new byte[8192];

            // Flushed first so that the starting file size already includes bytes written before
            // this entry.
            output.flush();
            long startFileSize = connection.fileSize();

            while ((read = input.read(buf)) > 0) {
                crc.update(buf, read);
                output.write(buf, 0, read);

                synchronized (this) {
                    copied += read;
                    // Checked after each chunk under the same lock as getPosition; a cancelled
                    // copy returns false without touching the header or writing a descriptor.
                    if (cancelled) return false;
                }
            }

            int value = (int) crc.getValue();
            output.flush();
            long endFileSize = connection.fileSize();

            header.crc32 = value;
            // A file growing from 1000 to 5000 bytes with a 12-byte encryption header gives 4012;
            // the result is cut to int.
            header.compressedSize = (int) (endFileSize - startFileSize + encryptionHeaderSize);
            header.uncompressedSize = copied;

            DataDescriptor descriptor = new DataDescriptor();
            descriptor.crc = header.crc32;
            descriptor.compressedSize = header.compressedSize;
            descriptor.uncompressedSize = header.uncompressedSize;

            descriptor.write(descriptorOutput);

            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public synchronized int getPosition() {
        return copied;
    }

    public final synchronized void cancel() {
        cancelled = true;
    }

    // Rethrows I/O errors without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
