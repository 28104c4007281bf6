/*
 * Declares the operations of an archive writer: opening, adding entries from input streams with
 * name, password, size, time, level and type, finishing and closing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface ArchiveWriter {

    void open() throws IOException;

    EntryWriter addEntry(InputStream input, String name,
                 String password, long size, long time,
                 int level, int type);

    void finish() throws java.io.IOException;

    void close();
}
