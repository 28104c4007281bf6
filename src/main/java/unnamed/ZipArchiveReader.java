/*
 * Reads a ZIP archive's central directory once in load, filling a map from folder paths to
 * EntryList values and noting whether any entry is encrypted. openStream goes back to a single
 * entry: it opens a fresh stream, skips to the local header, and checks the password if the entry
 * is encrypted. It then returns an extractor for the stored, deflate or deflate64 method. Streams
 * are wrapped in CipherInputStream, with a null cipher where no decryption applies.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.file.FileConnection;

/** Reads a ZIP archive (also JAR, NTH, DOCX...): the folder tree of its central directory and its entries. */
public final class ZipArchiveReader implements ArchiveReader {
    private final FileConnection file;
    private final long size;
    private final Hashtable folders = new Hashtable();
    private boolean encrypted;

    public ZipArchiveReader(FileConnection file, long size) {
        this.file = file;
        this.size = size;
    }

    /** Whether an entry needs a password. */
    public final boolean needsPassword() {
        return encrypted;
    }

    public final void load() throws IOException {
        // The end record gives the central directory's offset and entry count; null means it was
        // not found.
        EndOfCentralDirectory end = EndOfCentralDirectory.load(file, size);
        if (end == null) {
            throw new IOException("ZipArchiveReader->load) Not a ZIP archive.");
        }
        InputStream in = new CipherInputStream(file.openInputStream(), null);
        try {
            // Offset and count are unsigned 32-bit and 16-bit ZIP fields, hence the masks.
            ZipUtils.skip(in, end.centralDirOffset & 0xFFFFFFFFL);
            EntryList.folder(folders, "");
            for (int i = end.totalEntries & 0xFFFF; i > 0; i--) {
                CentralDirectoryHeader h = CentralDirectoryHeader.read(in);
                encrypted |= h.flags.isEncrypted();
                if (h.fileName.endsWith("/")) {
                    EntryList.folder(folders, h.fileName);
                } else {
                    EntryList.addFile(folders, h.fileName, new FileLocation(EntryList.nameOf(h.fileName), h));
                }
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

    /** The extractor of a file entry; a wrong password or an unknown method is an IOException (undeclared). */
    public final Exporter openStream(Node node, String password) {
        try {
            CentralDirectoryHeader h = ((FileLocation) node).header;
            InputStream in = new CipherInputStream(file.openInputStream(), null);
            try {
                ZipUtils.skip(in, h.localHeaderOffset & 0xFFFFFFFFL);
                LocalFileHeader local = LocalFileHeader.read(in);
                // A local header is 30 fixed bytes plus name and extra field: a header at 1000
                // with a 12-byte name and no extra field puts the data at 1042.
                int offset = h.localHeaderOffset + 30 + local.nameLength + local.extraLength;
                StreamCipher cipher = null;
                if (h.flags.isEncrypted()) {
                    byte[] check = new byte[12];
                    if (in.read(check) != check.length) {
                        throw new IOException("ZipArchiveReader->openStream) Not enough bytes for the encryption header.");
                    }
                    cipher = new StreamCipher(password.getBytes(), check);
                    // The last of the 12 header bytes must equal the high byte of the DOS
                    // modification time when a data descriptor follows the data, and otherwise the
                    // top byte of the CRC-32.
                    if ((check[11] & 0xFF) != (h.flags.hasDataDescriptor() ? h.lastModTime >> 8 & 0xFF : h.crc32 >>> 24)) {
                        throw new IOException("Wrong password.");
                    }
                    // The 12-byte encryption header comes before the data, so the data offset
                    // moves past it.
                    offset += 12;
                }
                in = new CipherInputStream(in, cipher);
                switch (h.compressionMethod) {
                    case 0:
                        return new StoredExtractor(file, offset, h, local, in);
                    case 8:
                        return new DeflateExtractor(file, offset, h, local, in);
                    case 9:
                        return new Deflate64Extractor(file, offset, h, local, in);
                }
                throw new IOException("Unsupported compression method (" + h.compressionMethod + ").");
            } catch (IOException e) {
                in.close();
                throw e;
            }
        } catch (Throwable t) {
            throw ZipUtils.<RuntimeException>rethrow(t);
        }
    }

    public final InputStream openRawStream(Node node, String password) {
        return ZipUtils.decode(openStream(node, password));
    }
}
