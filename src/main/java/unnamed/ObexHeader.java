package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One header of an OBEX packet: its id and its data, whose kind the two top bits of the id give (Unicode text,
 * byte sequence, 1 byte, 4 bytes).
 */
public final class ObexHeader {
    private final int id;
    private final byte[] data;
    private final int offset;
    private final int length;

    ObexHeader(int id, byte[] data, int offset, int length) {
        this.id = id;
        // The array is kept, not copied. A header from ObexResponse is valid only until that
        // response reads its next packet.
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public final int getHeaderId() {
        return this.id;
    }

    /** The value of a 1 or 4 byte header. */
    public final int getInt() {
        int value = 0;
        for (int i = 0; i < this.length; i++) {
            // Big-endian, so a 4-byte value with its top bit set is negative.
            value = (value << 8) | (this.data[this.offset + i] & 0xFF);
        }
        return value;
    }

    /** The text of a Unicode header, without its final NUL. */
    public final String getString() {
        StringBuffer text = new StringBuffer(this.length / 2);
        // Two bytes per character, high byte first. An odd last byte is ignored, and text stops at
        // the first NUL.
        for (int i = 0; i + 1 < this.length; i += 2) {
            char c = (char) (((this.data[this.offset + i] & 0xFF) << 8) | (this.data[this.offset + i + 1] & 0xFF));
            if (c == 0) {
                break;
            }
            text.append(c);
        }
        return text.toString();
    }

    public final byte[] getBytes() {
        // A copy, so the result outlives the shared packet buffer.
        byte[] bytes = new byte[this.length];
        System.arraycopy(this.data, this.offset, bytes, 0, this.length);
        return bytes;
    }

    /** The number of data bytes. */
    public final int getLength() {
        return this.length;
    }

    /** Writes the data bytes to out. */
    public final void writeTo(OutputStream out) throws IOException {
        out.write(this.data, this.offset, this.length);
    }
}
