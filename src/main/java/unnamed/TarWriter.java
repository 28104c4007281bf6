/*
 * Writes a tar archive to a FileConnection, and open() must run before any addEntry. Each addEntry
 * writes one regular-file header (type '0', mode 384, which is octal 0600, with the size,
 * 512-aligned block count and time). It then returns a TarEntryCopier for that size and block
 * count. finish() writes the end marker and closes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.file.FileConnection;

public final class TarWriter implements ArchiveWriter {
    private final FileConnection connection;
    private final int randomId;
    private OutputStream output;

    public TarWriter(FileConnection connection) {
        this.connection = connection;
        this.randomId = Math.abs(new Random().nextInt());
    }

    public final void open() throws IOException {
        this.output = this.connection.openOutputStream();
    }

    public final EntryWriter addEntry(InputStream content, String name, String password, long size, long time, int level, int type) {
        TarHeader producer = new TarHeader();
        producer.typeFlag = '0';
        producer.name = name;
        producer.mode = 384L;
        producer.realSize = size;
        producer.size = size;
        producer.blocks = BlockUtil.alignTo512(size);
        producer.modTime = time;
        producer.writeTo(this.output, this.randomId);
        return new TarEntryCopier(this.output, content, producer.size, producer.blocks);
    }

    /**
     * The 1024 zero bytes are two empty 512-byte blocks, and the stream is flushed before close()
     * releases it and the connection.
     */
    public final void finish() throws IOException {
        // End-of-archive padding
        this.output.write(new byte[1024]);
        this.output.flush();
        this.close();
    }

    /**
     * The connection is closed even when closing the stream throws, and any failure then leaves
     * unchecked through rethrow.
     */
    public final void close() {
        try {
            try {
                this.output.close();
            } finally {
                this.connection.close();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
