/*
 * Declares the operations of an archive reader: a password check, loading, listing a folder,
 * decoded or raw entry streams, and closing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface ArchiveReader {

    boolean needsPassword();

    void load() throws IOException;

    void close();

    EntryList getFolder(String path);

    Exporter openStream(Node node, String password);

    InputStream openRawStream(Node node, String password);

}
