/*
 * Extractor for one archive entry that adds nothing of its own: it forwards every argument to its
 * inflating superclass, along with a fixed true as the last argument.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

final class Deflate64Extractor extends InflatingExtractor {
    
    public Deflate64Extractor(FileConnection archive,
                         int offset,
                         CentralDirectoryHeader centralHeader,
                         LocalFileHeader localHeader,
                         InputStream inputStream) {
        super(archive,
              offset,
              centralHeader,
              localHeader,
              inputStream,
              true);
    }
}
