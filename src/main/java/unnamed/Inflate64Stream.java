package unnamed;

import java.io.InputStream;

/**
 * A reader that decodes data compressed using the Deflate64 algorithm.
 */
public final class Inflate64Stream extends InflateStream {

    // Constructors/Finalizer.
    /**
     * Creates a new <code>Inflate64Stream</code>.
     *
     * @param source the source stream
     */
    public Inflate64Stream(InputStream source) {
        // Used by InflatingExtractor when its deflate64 flag is set.
        super(new Deflate64Format(), source);
    }
}
