package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An OBEX request packet being built in a buffer of fixed size: the opcode, the packet length (filled in when the
 * packet is written) and the headers.
 */
public final class ObexRequest {
    private final byte[] buffer;
    private int size;

    public ObexRequest(int capacity) {
        this.buffer = new byte[capacity];
    }

    /** Starts a new packet with the given opcode. */
    public final void startRequest(int opcode) {
        this.buffer[0] = (byte) opcode;
        // Size 3 leaves room for the opcode and the 2-byte length that write fills in.
        this.size = 3;
    }

    /** Sets the opcode of the packet being built (0x82 makes a PUT the final one). */
    public final void setOpcode(int opcode) {
        this.buffer[0] = (byte) opcode;
    }

    /** The fields of a CONNECT: OBEX version 1.0, no flags, the largest packet this side takes. */
    public final void addMaxPacketLength(int length) throws IOException {
        this.put(0x10);
        this.put(0);
        this.putShort(length);
    }

    /** The fields of a SETPATH: flag 1 goes up a level first, flag 2 forbids creating the folder. */
    public final void addSetPathFlags(boolean backup, boolean create) throws IOException {
        // Flag 2 is set when create is false.
        this.put((backup ? 1 : 0) | (create ? 0 : 2));
        this.put(0);
    }

    /** A Unicode text header (UTF-16BE with a final NUL); null gives the empty header. */
    public final void addHeader(int id, String text) throws IOException {
        this.put(id);
        if (text == null) {
            // 3 counts the id and the length field, with no text.
            this.putShort(3);
            return;
        }
        // Id, length, 2 bytes per char and the NUL: "ab" gives 3 + 2 * 3 = 9. Characters beyond
        // U+FFFF go out as their surrogate halves.
        this.putShort(3 + 2 * (text.length() + 1));
        for (int i = 0; i < text.length(); i++) {
            this.putShort(text.charAt(i));
        }
        this.putShort(0);
    }

    /** A byte sequence header. */
    public final void addHeader(int id, byte[] bytes) throws IOException {
        this.put(id);
        // Id and length are written before the fit check. After an IOException the packet must be
        // started again with startRequest.
        this.putShort(3 + bytes.length);
        this.check(bytes.length);
        System.arraycopy(bytes, 0, this.buffer, this.size, bytes.length);
        this.size += bytes.length;
    }

    /** A 4-byte quantity header. */
    public final void addHeader(int id, int value) throws IOException {
        this.put(id);
        this.putShort(value >>> 16);
        this.putShort(value);
    }

    /**
     * Adds a body header with the next bytes of in, as many as fit in free bytes.
     *
     * @return the number of body bytes added; -1 at the end of in, when nothing is added
     */
    public final int addBodyHeader(int id, InputStream in, int free) throws IOException {
        // 3 bytes are kept free for the id and length, and the body is read straight into the
        // buffer behind them.
        int max = Math.min(free, this.buffer.length - this.size) - 3;
        int count = 0;
        int n = 0;
        while (count < max && (n = in.read(this.buffer, this.size + 3 + count, max - count)) > 0) {
            count += n;
        }
        if (count == 0) {
            return -1;
        }
        // The id and length land in the 3 reserved bytes, since size still points before the body.
        this.put(id);
        this.putShort(3 + count);
        this.size += count;
        return count;
    }

    /** Adds an empty header, such as the End-of-Body of a PUT whose body was all sent. */
    public final void addEmptyHeader(int id) throws IOException {
        this.put(id);
        this.putShort(3);
    }

    public final int size() {
        return this.size;
    }

    /** Writes the packet, with its length, and flushes the stream. */
    public final void write(OutputStream out) throws IOException {
        // The length counts the opcode and length bytes. It fits in 16 bits only while the
        // capacity stays at or below 65535.
        this.buffer[1] = (byte) (this.size >> 8);
        this.buffer[2] = (byte) this.size;
        out.write(this.buffer, 0, this.size);
        out.flush();
    }

    private final void put(int b) throws IOException {
        this.check(1);
        this.buffer[this.size++] = (byte) b;
    }

    private final void putShort(int v) throws IOException {
        // High byte first. The byte casts keep only the low 16 bits of v.
        this.put(v >> 8);
        this.put(v);
    }

    private final void check(int n) throws IOException {
        if (this.size + n > this.buffer.length) {
            throw new IOException("OBEX packet too long.");
        }
    }
}
