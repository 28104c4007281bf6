package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A cursor that copies an input stream to an output stream and
 * pads the output with zeros.
 */
final class TarEntryCopier
    implements EntryWriter {

    private final OutputStream output;
    private final InputStream input;
    private final long size;
    private final int padding;
    private int copied;
    private boolean cancelled;

    // Constructors/Finalizer.
    /**
     * Creates a file entry cursor with a given input and output.
     *
     * @param o the output stream
     * @param i the input stream
     * @param size the unpadded size
     * @param paddedSize the entry size including padding
     */
    public TarEntryCopier(OutputStream o, InputStream i,
        long size, long paddedSize) {
        this.output = o;
        this.input = i;
        this.size = size;
        // Narrowed to int, which is only lossless when paddedSize is size rounded up to a block.
        this.padding = (int) (paddedSize - size);
    }

    /**
     * Reads through the entry contents.
     *
     * @return false if the copy was cancelled
     * @throws IOException if an I/O error occurs
     */
    public boolean write() throws IOException {
        byte[] buffer = new byte[32768];
        int read = 0;

        // Cancel is checked after each written buffer, so at most one more buffer is written after
        // cancel().
        while ((read = input.read(buffer)) > 0) {
            output.write(buffer, 0, read);
            synchronized (this) {
                copied += read;
                if (cancelled) return false;
            }
        }

        // No padding for an exact multiple of 512. The zeros reuse the buffer; for example, size
        // 1000 with paddedSize 1024 adds 24 zero bytes.
        if (padding > 0 && padding < 512) {
            for (int i = 0; i < padding; i++) {
                buffer[i] = 0;
            }
            output.write(buffer, 0, padding);
        }
        return true;
    }

    /**
     * Bytes copied so far, read from another thread; the padding is not counted.
     */
    public synchronized int getPosition() {
        return copied;
    }

    public final synchronized void cancel() {
        cancelled = true;
    }
}
