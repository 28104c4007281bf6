/*
 * Walks a TAR archive once from its start in load, header by header, and fills a map from folder
 * paths to EntryList values that getFolder reads. The root folder is added under the empty path
 * before any header is read. openStream later opens a fresh stream for a single entry.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.file.FileConnection;

/** Reads a TAR archive (also THM): the folder tree of its headers and its entries. */
public final class TarArchiveReader implements ArchiveReader {
    private final FileConnection file;
    private final long size;
    private final Hashtable folders = new Hashtable();

    public TarArchiveReader(FileConnection file, long size) {
        this.file = file;
        this.size = size;
    }

    public final boolean needsPassword() {
        return false;
    }

    public final void load() throws IOException {
        InputStream in = new CipherInputStream(file.openInputStream(), null);
        try {
            EntryList.folder(folders, "");
            TarHeader h;
            long pos = 0;
            // pos is the archive offset of the next header; the loop also stops when
            // TarHeader.read returns null at an end block.
            while (pos < size && (h = TarHeader.read(in, pos)) != null) {
                // A directory type or a trailing slash makes a folder, always stored with a
                // trailing slash.
                if (h.typeFlag == '5' || h.name.endsWith("/")) {
                    EntryList.folder(folders, h.name.endsWith("/") ? h.name : h.name + "/");
                } else {
                    EntryList.addFile(folders, h.name, new TarNode(EntryList.nameOf(h.name), h));
                }
                ZipUtils.skip(in, h.blocks);
                // headerSize is where the entry's data starts, so adding the padded data gives the
                // next header: data at 1024 with 700 bytes, padded to 1024, puts it at 2048.
                pos = h.headerSize + h.blocks;
            }
        } finally {
            in.close();
        }
    }

    public final void close() {
        try {
            file.close();
        } catch (Exception e) {
        }
    }

    public final EntryList getFolder(String path) {
        return (EntryList) folders.get(path != null ? path : "");
    }

    public final Exporter openStream(Node node, String password) {
        try {
            TarHeader h = ((TarNode) node).header;
            InputStream in = new CipherInputStream(file.openInputStream(), null);
            // Skipping headerSize bytes of a fresh stream lands on the entry's data.
            ZipUtils.skip(in, h.headerSize);
            return new TarEntryExtractor(in, h.realSize, h.sparseRecords);
        } catch (Throwable t) {
            throw ZipUtils.<RuntimeException>rethrow(t);
        }
    }

    public final InputStream openRawStream(Node node, String password) {
        return ZipUtils.decode(openStream(node, password));
    }
}
