package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An OBEX response packet read into a buffer of fixed size, with a cursor over its headers.
 */
public final class ObexResponse {
    private final byte[] buffer;
    private int length;
    private int start;
    private int cursor;

    public ObexResponse(int capacity) {
        this.buffer = new byte[capacity];
    }

    /** Reads one packet: the response code, the length and the rest. */
    public final void read(InputStream in) throws IOException {
        // Zeroed first, so after a failed read parse throws instead of using an old packet.
        this.length = 0;
        this.readFully(in, 0, 3);
        int n = ((this.buffer[1] & 0xFF) << 8) | (this.buffer[2] & 0xFF);
        // n includes the 3 bytes already read. A packet larger than the buffer is rejected before
        // anything more is read.
        if (n < 3 || n > this.buffer.length) {
            throw new IOException("Wrong packet length: " + n);
        }
        this.readFully(in, 3, n - 3);
        this.length = n;
    }

    /** Checks the packet and puts the cursor on its first header. */
    public final void parse() throws IOException {
        if (this.length < 3) {
            throw new IOException("No packet.");
        }
        // start is kept so reset can return to the first header.
        this.start = this.cursor = 3;
    }

    public final int getResponseCode() {
        return this.buffer[0] & 0xFF;
    }

    /** The largest packet the other side takes, from the fields of a CONNECT response; the headers follow them. */
    public final int getMaxPacketSize() throws IOException {
        if (this.length < 7) {
            throw new IOException("Packet too short.");
        }
        // A CONNECT response has code, length, version and flags before the size in bytes 5 and 6.
        // Its headers begin at 7.
        this.start = this.cursor = 7;
        return ((this.buffer[5] & 0xFF) << 8) | (this.buffer[6] & 0xFF);
    }

    public final boolean hasNext() {
        return this.cursor < this.length;
    }

    /** The header at the cursor; the cursor moves past it. */
    public final ObexHeader next() throws IOException {
        int id = this.buffer[this.cursor] & 0xFF;
        int size;
        int data;
        // The top two bits of the id give the header kind. Kinds 0 and 1 carry a 2-byte length,
        // kind 2 one data byte and kind 3 four. size always includes the id.
        switch (id >> 6) {
        case 2:
            size = 2;
            data = 1;
            break;
        case 3:
            size = 5;
            data = 1;
            break;
        default:
            // With fewer than 3 bytes left size is 0, so the check below fails.
            size = this.cursor + 2 < this.length
                    ? ((this.buffer[this.cursor + 1] & 0xFF) << 8) | (this.buffer[this.cursor + 2] & 0xFF) : 0;
            data = 3;
        }
        // A declared length below the header's own 3 bytes, or past the packet end, is rejected.
        if (size < data || this.cursor + size > this.length) {
            throw new IOException("Wrong header 0x" + Integer.toHexString(id));
        }
        // The header shares this buffer. Its data is overwritten by the next read.
        ObexHeader header = new ObexHeader(id, this.buffer, this.cursor + data, size - data);
        this.cursor += size;
        return header;
    }

    /** Puts the cursor back on the first header. */
    public final void reset() {
        this.cursor = this.start;
    }

    private final void readFully(InputStream in, int offset, int count) throws IOException {
        while (count > 0) {
            int n = in.read(this.buffer, offset, count);
            if (n < 0) {
                throw new IOException("Connection closed.");
            }
            offset += n;
            count -= n;
        }
    }
}
