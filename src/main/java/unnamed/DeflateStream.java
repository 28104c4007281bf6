package unnamed;

import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

final class DeflateStream extends StreamPacker {
    
    public DeflateStream(FileConnection archive,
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
