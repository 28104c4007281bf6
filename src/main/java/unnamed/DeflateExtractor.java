/*
 * Extracts a ZIP entry by inflating it, passing everything to InflatingExtractor with its last
 * flag false.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

final class DeflateExtractor extends InflatingExtractor {
   public DeflateExtractor(FileConnection archive, int diskId, CentralDirectoryHeader cdhead, LocalFileHeader lhead, InputStream input) {
      super(archive, diskId, cdhead, lhead, input, false);
   }
}
