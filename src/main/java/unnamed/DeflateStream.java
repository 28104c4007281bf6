package unnamed;

import java.io.InputStream;

final class DeflateStream extends StreamPacker {
    
    public DeflateStream(Archive archive,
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
