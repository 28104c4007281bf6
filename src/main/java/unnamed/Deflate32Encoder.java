/*
 * Runs DeflateEncoder with the window, length and distance tables of Deflate32Params.
 */
package unnamed;

import java.io.InputStream;

public final class Deflate32Encoder extends DeflateEncoder {

    public Deflate32Encoder(final InputStream input) {
        super(new Deflate32Params(), input);
    }
}
