/*
 * Reads one Unicode code point from big-endian UTF-16, combining a high and a low surrogate into a
 * single value. Every byte read is stored in table, closed by a -1 marker, and end of stream at
 * any point returns -1.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public final class Utf16Reader extends CodePointReader {

    public final int readCodePoint(InputStream in) throws IOException {
        try {
            index = 0;
            table[index] = in.read();
            if (table[index] == -1) return -1;
            table[++index] = in.read();
            if (table[index] == -1) return -1;
            int c = (table[index - 1] << 8) | table[index];

            if (c < 0xD800 || c > 0xDFFF) return c;

            // A low surrogate cannot start a pair.
            if (c > 0xDBFF)
                throw new UTFDataFormatException("Wrong UTF-16BE word sequence " +
                        "(first word = 0x" + Integer.toHexString(c) + ")"
                );

            table[++index] = in.read();
            if (table[index] == -1) return -1;
            table[++index] = in.read();
            if (table[index] == -1) return -1;
            int d = (table[index - 1] << 8) | table[index];

            if (d < 0xDC00 || d > 0xDFFF)
                throw new UTFDataFormatException("Wrong UTF-16BE word sequence " +
                        "(second word = 0x" + Integer.toHexString(d) + ")"
                );

            // 0xD83D followed by 0xDE00 gives (0x3D << 10 | 0x200) + 0x10000 = 0x1F600.
            return ((c & 0x03FF) << 10 | d & 0x03FF) + 0x10000;
        } finally {
            table[++index] = -1;
        }
    }

}
