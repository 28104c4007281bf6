package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads single bytes into the table of {@link EncodingDetector}.
 */
public final class ByteReader extends EncodingDetector {

    /**
     * Read a single byte into the start of the table, followed by a -1 end marker.
     * @param input the source to read the byte from
     * @return the byte read, or -1 at the end of the stream
     * @throws IOException if an I/O error occurs
     */
    public final int readHeader(InputStream input) throws IOException {
        flags = -1;
        try {
            return table[++flags] = input.read();
        } finally {
            table[++flags] = -1;
        }
    }

}
