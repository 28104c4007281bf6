package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads single bytes into the table of {@link CodePointReader}.
 */
public final class ByteReader extends CodePointReader {

    /**
     * Read a single byte into the start of the table, followed by a -1 end marker.
     * @param input the source to read the byte from
     * @return the byte read, or -1 at the end of the stream
     * @throws IOException if an I/O error occurs
     */
    public final int readCodePoint(InputStream input) throws IOException {
        // The index restarts at -1 so the byte lands in slot 0 and the -1 marker in slot 1, even
        // when read throws.
        index = -1;
        try {
            return table[++index] = input.read();
        } finally {
            table[++index] = -1;
        }
    }

}
