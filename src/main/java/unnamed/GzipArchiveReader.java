/*
 * Reads a GZIP file as an archive that holds one entry. load must run before anything else. It
 * parses the fixed 10-byte header and the optional fields to find where the compressed data
 * starts. It then reopens the file to read the CRC and uncompressed size from the last 8 bytes.
 * openStream uses the header and the data offset that load keeps to skip to the data and to check
 * it. Each read opens a new input stream from the connection, and close closes the connection
 * itself.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

/** Reads a GZIP file (.gz, .tgz...): one entry, described by its header and trailer. */
public final class GzipArchiveReader implements ArchiveReader {
    private final FileConnection file;
    private final long size;
    private final EntryList root = new EntryList();
    private GzipHeader header;
    private int dataOffset;

    public GzipArchiveReader(FileConnection file, long size) {
        this.file = file;
        this.size = size;
    }

    public final boolean needsPassword() {
        return false;
    }

    public final void load() throws IOException {
        InputStream in = new CipherInputStream(file.openInputStream(), null);
        GzipHeader h = new GzipHeader();
        try {
            byte[] b = new byte[10];
            // 18 bytes is the smallest possible file: the 10-byte header plus the 8-byte trailer.
            // Bytes 0 to 2 must be the magic 0x1F 0x8B and method 8, which is deflate.
            if (size < 18 || in.read(b) != 10 || b[0] != 0x1F || b[1] != (byte) 0x8B || b[2] != 8) {
                throw new IOException("GzipArchiveReader->load) Not a GZIP file.");
            }
            LittleEndianReader r = new LittleEndianReader(b);
            r.skip(3);
            h.flags = new GzipFlags((byte) r.readUnsignedByte());
            // The header time is in unsigned seconds, so masking keeps a value above 0x7FFFFFFF
            // positive before it becomes milliseconds.
            h.timestamp = (r.readInt() & 0xFFFFFFFFL) * 1000L;
            h.extraFlags = (byte) r.readUnsignedByte();
            h.os = (byte) r.readUnsignedByte();
            dataOffset = 10;
            if (h.flags.hasExtra()) {
                // The extra field's length is two little-endian bytes, so 0x10 0x00 gives 16, and
                // the offset grows by 2 plus that length.
                int n = in.read() | in.read() << 8;
                ZipUtils.skip(in, n);
                dataOffset += 2 + n;
            }
            if (h.flags.hasName()) {
                h.name = readText(in);
            }
            if (h.flags.hasComment()) {
                h.comment = readText(in);
            }
            if (h.flags.hasHeaderCrc()) {
                ZipUtils.skip(in, 2);
                dataOffset += 2;
            }
        } finally {
            in.close();
        }
        in = new CipherInputStream(file.openInputStream(), null);
        try {
            ZipUtils.skip(in, size - 8);
            byte[] b = new byte[8];
            in.read(b);
            LittleEndianReader r = new LittleEndianReader(b);
            h.crc32 = r.readInt();
            h.uncompressedSize = r.readInt();
        } finally {
            in.close();
        }
        // Everything between the header fields and the trailer is the compressed data.
        h.compressedSize = size - dataOffset - 8;
        // Without a stored name, the entry takes the file's name: "a.tgz" gives "a.tar", "a.gz"
        // gives "a", and ".gz" (dot at 0) stays as it is.
        if (h.name == null) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String ext = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
            h.name = ext.equals("tgz") || ext.equals("taz") ? name.substring(0, dot) + ".tar" : dot > 0 ? name.substring(0, dot) : name;
        }
        header = h;
        root.getFiles().addElement(new GzipNode(h));
    }

    /** A zero-terminated ISO-8859-1 header field. */
    private final String readText(InputStream in) throws IOException {
        StringBuffer s = new StringBuffer();
        int c;
        // The loop stops at the terminating zero or at the end of the stream; the offset counts
        // the characters plus one for the zero.
        while ((c = in.read()) > 0) {
            s.append((char) c);
        }
        dataOffset += s.length() + 1;
        return s.toString();
    }

    public final void close() {
        try {
            file.close();
        } catch (Exception e) {
        }
    }

    public final EntryList getFolder(String path) {
        // Only the top level exists, so any non-empty path gives null.
        return path == null || path.length() == 0 ? root : null;
    }

    public final Exporter openStream(Node node, String password) {
        try {
            InputStream in = new CipherInputStream(file.openInputStream(), null);
            try {
                // Skipping dataOffset puts the stream on the deflate data. If the skip fails, the
                // stream is closed here because no extractor owns it yet.
                ZipUtils.skip(in, dataOffset);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            return new GzipExtractor(in, header.crc32, header.uncompressedSize);
        } catch (Throwable t) {
            // Every failure, checked or not, leaves as an unchecked exception, so the method needs
            // no throws clause.
            throw ZipUtils.<RuntimeException>rethrow(t);
        }
    }

    public final InputStream openRawStream(Node node, String password) {
        return ZipUtils.decode(openStream(node, password));
    }
}
