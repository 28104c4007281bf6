package unnamed;

import java.io.InputStream;

public final class ZipStreamReader extends StreamDecoder {

    public ZipStreamReader(final InputStream input) {
        super(new Deflate64Format(), input);
    }
}
