/*
 * Runs DeflateEncoder with the window, length and distance tables of Deflate64Format.
 */
package unnamed;

import java.io.InputStream;

public final class Deflate64Encoder extends DeflateEncoder {

    public Deflate64Encoder(final InputStream input) {
        super(new Deflate64Format(), input);
    }
}
