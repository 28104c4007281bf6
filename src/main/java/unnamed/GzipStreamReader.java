package unnamed;

import java.io.InputStream;

public final class GzipStreamReader extends StreamDecoder {

    public GzipStreamReader(final InputStream input) {
        super(new Deflate32Params(), input);
    }
}
