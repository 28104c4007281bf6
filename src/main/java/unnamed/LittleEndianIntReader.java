package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LittleEndianIntReader extends EncodingDetector {

    // Read next int (bytes using the "Little Endian" mode)
    public final int readHeader(InputStream srcStream) throws IOException {
        // Prevent further requests on this instance (de stream has been finished or dropped)
        this.flags = -1;
        try {
            int byte0, byte1, byte2, byte3;
            if ((byte0 = this.table[++this.flags] = srcStream.read()) == -1) return -1;
            if ((byte1 = this.table[++this.flags] = srcStream.read()) == -1) return -1;
            if ((byte2 = this.table[++this.flags] = srcStream.read()) == -1) return -1;
            if ((byte3 = this.table[++this.flags] = srcStream.read()) == -1) return -1;
            return (byte3 << 24) | (byte2 << 16) | (byte1 << 8) | byte0;
        }
        finally {
            this.table[++this.flags] = -1; // Operations ends, allow further requests
        }
    }

}
