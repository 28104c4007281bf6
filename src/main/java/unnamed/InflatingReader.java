package unnamed;

import java.io.InputStream;

/**
 * A reader that decodes data compressed using the deflate algorithm.
 */
public final class InflatingReader extends InflateStream {

    // Constructors/Finalizer.
    /**
     * Creates a new <code>InflatingReader</code>.
     *
     * @param source the source stream
     */
    public InflatingReader(InputStream source) {
        super(new Deflate64Format(), source);
    }
}
