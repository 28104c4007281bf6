package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads four bytes as a little-endian int, keeping the raw bytes in table for the caller.
 */
public final class LittleEndianIntReader extends CodePointReader {

    // Read next int (bytes using the "Little Endian" mode)
    public final int readCodePoint(InputStream srcStream) throws IOException {
        // The bytes read are recorded from the start of the table
        this.index = -1;
        try {
            int byte0, byte1, byte2, byte3;
            // At end of stream, -1 is returned after any partial bytes. Bytes FF FF FF FF also
            // yield -1, but then the table holds four bytes before the marker.
            if ((byte0 = this.table[++this.index] = srcStream.read()) == -1) return -1;
            if ((byte1 = this.table[++this.index] = srcStream.read()) == -1) return -1;
            if ((byte2 = this.table[++this.index] = srcStream.read()) == -1) return -1;
            if ((byte3 = this.table[++this.index] = srcStream.read()) == -1) return -1;
            // With bytes 01 02 03 04 this gives 0x04030201. A byte3 of 0x80 or more gives a
            // negative value.
            return (byte3 << 24) | (byte2 << 16) | (byte1 << 8) | byte0;
        }
        finally {
            // Runs on return and on exception alike, so the marker always follows whatever was
            // read.
            this.table[++this.index] = -1; // End marker after the bytes read
        }
    }

}
