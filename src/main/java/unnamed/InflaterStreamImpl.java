package unnamed;

import java.io.InputStream;

final class InflaterStreamImpl extends StreamPacker {
   public InflaterStreamImpl(Archive archive, int diskId, CentralDirectoryHeader cdhead, LocalFileHeader lhead, InputStream input) {
      super(archive, diskId, cdhead, lhead, input, false);
   }
}
