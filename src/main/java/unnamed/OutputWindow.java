/*
 * Sliding output window for a decompressor: bytes arrive as literals, as back-references into
 * earlier output or as raw copies from the input, and are stored in a circular byte array.
 * Whenever the write position reaches the end, the window is flushed to the output stream and the
 * position wraps to zero, so earlier bytes stay available for back-references. Flushing writes at
 * most the pending byte count set by setOutput and feeds each flushed byte to the CRC-32 that
 * getChecksum reads back.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class OutputWindow {

    protected int pos, flushed, pending;
    protected final int size, mask;
    protected final byte[] window;
    protected OutputStream out;
    protected final Crc32 checksum;

    public OutputWindow(int sizeKb) {
        size = sizeKb << 10;
        // The mask works as modulo size only when sizeKb is a power of two; for example, 32 gives
        // 32768 bytes and mask 0x7FFF.
        mask = size - 1;
        window = new byte[size];
        checksum = new Crc32();
    }

    public final void setOutput(OutputStream out, int target) {
        this.out = out;
        pending = target;
    }

    public final int available() {
        return pos - flushed & mask;
    }

    public final int getPending() {
        return pending;
    }

    public final void fillBits(BitInputStream input) {
        if ((input.bufferPos & 1) == 1) {
            input.bitBuffer |= (input.buffer[input.bufferPos++] & 0xFF) << input.bitCount;
            input.bitCount += 8;
        }
    }

    /**
     * First drains whole bytes still held in the bit buffer, then bytes the input has already
     * buffered, then reads the rest straight from the underlying stream into the window; any read
     * shorter than requested throws.
     */
    public final void copyInput(BitInputStream input, int length) throws IOException {
        while (length > 0 && input.getBitCount() > 0) {
            writeByte(input.readBits(8));
            length--;
        }
        if (length > 0 && input.bufferPos < input.bytesRead) {
            int chunk = input.bytesRead - input.bufferPos;
            if (chunk > length) chunk = length;

            while (chunk > 0) {
                int freeSpace = size - pos;
                if (chunk < freeSpace) freeSpace = chunk; // Limit to remaining chunk
                System.arraycopy(input.buffer, input.bufferPos, window, pos, freeSpace);
                chunk -= freeSpace;
                input.bufferPos += freeSpace;
                pos += freeSpace;
                length -= freeSpace;
                if (pos >= size) flushAndReset();
            }
        }

        while (length > 0) {
            int freeSpace = size - pos;
            if (length < freeSpace) freeSpace = length; // Limit to remaining length

            int read = input.input.read(window, pos, freeSpace);
            if (read > 0) input.totalBytes += read;

            if (read < freeSpace)
                throw new IOException("OutputBuffer->outputRaw) Not enough bytes " +
                        "available on the input stream."
                );

            pos += freeSpace;
            length -= freeSpace;

            if (pos >= size) flushAndReset();
        }
    }

    public final void writeByte(int oneByte) {
        window[pos] = (byte) oneByte;
        pos++;
        if (pos >= size) flushAndReset();
    }

    public final void copyMatch(int dist, int length) {
        // Bytes are copied one at a time, so a distance shorter than the length repeats recent
        // output: dist 1 with length 4 writes the last byte four more times.
        int from = pos - dist & mask;
        while (--length >= 0) {
            window[pos] = window[from];
            from++;
            if (from >= size) from = 0;
            pos++;
            if (pos >= size) flushAndReset();
        }
    }

    public final void flushWindow() {
        try {
            while (pending > 0) {
                int avail = pos - flushed;

                if (flushed >= size) flushed = 0;
                if (avail == 0) break;

                // A negative difference means pos has wrapped behind flushed, so the tail from
                // flushed to the end of the array is written first and the next pass continues
                // from zero.
                if (avail < 0) {
                    avail = size - flushed & mask;
                    if (avail == 0) continue;
                }

                if (avail > pending) avail = pending;

                if (out != null) out.write(window, flushed, avail);
                checksum.update(window, flushed, avail);
                pending -= avail;
                flushed += avail;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final long getChecksum() {
        return checksum.getValue();
    }

    private final void flushAndReset() {
        flushWindow();
        pos = 0;
    }

    // Rethrows I/O errors without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
