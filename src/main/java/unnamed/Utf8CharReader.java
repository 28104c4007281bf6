package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 * Decodes one UTF-8 sequence of 1 to 4 bytes into a code point, keeping the raw bytes in table
 * followed by a -1 marker.
 */
public final class Utf8CharReader extends CodePointReader {

    /* UTF-8 Pattern:
    1.- 1 Byte: 0xxxxxxx;
    2.- 2 Bytes: 110yyyxx 10xxxxxx;
    3.- 3 Bytes: 1110yyyy 10yyyyxx 10xxxxxx;
    4.- 4 Bytes: 11110zzz 10zzyyyy 10yyyyxx 10xxxxxx;
    */
    // Read next character (byte based using the UTF-8 character set)
    public final int readCodePoint(InputStream srcStream) throws IOException {
        int byte0;
        // The bytes read are recorded from the start of the table
        this.index = -1;
        try {
            // End of stream, at the first byte or in the middle of a sequence, returns -1.
            if ((byte0 = this.table[++this.index] = srcStream.read()) == -1) return byte0;
            int byteN;
            if ((byte0 & 0xF8) == 0xF0) { // 4 Bytes required for this symbol
                byteN = 3;
            } else if ((byte0 & 0xF0) == 0xE0) { // 3 Bytes required for this symbol
                byteN = 2;
            } else if ((byte0 & 0xE0) == 0xC0) { // 2 Bytes required for this symbol
                byteN = 1;
            } else if ((byte0 & 0x80) != 0) { // Sign check, can't be a first byte (could be from the 2nd to the 6th)
                throw new UTFDataFormatException("Wrong UTF-8 byte sequence (first).");
            } else { // Return this byte, no sign detected.
                return byte0;
            }
            // Put byte in position and prepare knownSize (byteN * 6 is the left shift offset)
            int shBits = ((byteN << 1) + (byteN << 2)); // Ensure to have N*6 to offset the initial byte
            // The lead byte keeps 6 - byteN bits: mask 0x1F, 0x0F or 0x07. For E2 82 AC, (0xE2 &
            // 0x0F) << 12 = 0x2000.
            int knownSize = ((byte0 & ((1 << (6 - byteN)) - 1)) << shBits);
            // Copy bytes from N to 0, they have all to be > 127
            while (--byteN >= 0) {
                int byteRead;
                if ((byteRead = this.table[++this.index] = srcStream.read()) == -1) return byteRead;
                if ((byteRead & 0xC0) != 0x80) {
                    throw new UTFDataFormatException("Wrong UTF-8 byte sequence.");
                } else {
                    // Ensure to have N*6 to be fulfilled with 6 bits, this will be subtracted by the loop, not earlier!
                    shBits -= 6;
                    // Adds 6 bits per continuation byte. In the example, 0x82 gives 0x80 and 0xAC
                    // gives 0x2C, so the code point is 0x20AC.
                    knownSize |= ((byteRead & 0x3F) << shBits);
                }
            }
            return knownSize;
        }
        finally {
            // Runs on every exit, so the marker follows exactly the bytes consumed.
            this.table[++this.index] = -1; // End marker after the bytes read
        }
    }

}
