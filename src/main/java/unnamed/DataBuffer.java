package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream whose bytes can be read in place (the first size() bytes of getBuffer()).
 */
public final class DataBuffer extends ByteArrayOutputStream {

    public final byte[] getBuffer() {
        // Returns the live internal array, not a copy. It may be longer than size(), and a later
        // write that grows the stream replaces it.
        return this.buf;
    }
}
