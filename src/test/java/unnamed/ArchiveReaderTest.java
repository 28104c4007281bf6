/*
 * Checks the archive readers against archives kept as test resources. Each test copies one archive
 * into the emulator's "archive" folder and opens it through a JSR-75 file connection. It then
 * picks a reader by the file's extension, loads it, and compares the folder listing, the extracted
 * bytes, the checksums and the entry details with what the archive holds. Expected contents are
 * rebuilt with lines, so no expected output is stored; a proxy connection repeats the zip checks
 * with reads of at most five bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** The archive readers on archives made with zip, 7z (Deflate64), gzip and GNU tar (src/test/resources/archive). */
public class ArchiveReaderTest {
    /**
     * An entry name of 5 + 110 + 4 = 119 characters, past the 100-byte name field of a plain tar
     * header, so the tar archives must carry it in a long-name or pax record; in the zips it is
     * just a long name.
     */
    static final String LONG = "long-" + new String(new char[110]).replace('\0', 'x') + ".txt";
    static File root;

    @BeforeClass
    public static void start() {
        root = host.Emulator.root("archive");
    }

    /** The test files: "NAME line I\n" for I below n. */
    static byte[] lines(String name, int n) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < n; i++) {
            s.append(name).append(" line ").append(i).append('\n');
        }
        return s.toString().getBytes();
    }

    /**
     * Copies the resource byte for byte into the root folder with java.io, then opens the same
     * file through the emulator's JSR-75 file system, so the readers see it as the program would;
     * the copy loop ends when read returns -1.
     */
    static FileConnection put(String name) throws IOException {
        InputStream in = ArchiveReaderTest.class.getResourceAsStream("/archive/" + name);
        OutputStream out = new FileOutputStream(new File(root, name));
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        out.close();
        in.close();
        return (FileConnection) Connector.open("file:///archive/" + name);
    }

    static ArchiveReader open(String name) throws IOException {
        return reader(put(name));
    }

    /** The reader FileBrowser picks for the file's extension, loaded. */
    static ArchiveReader reader(FileConnection fc) throws IOException {
        String name = fc.getName();
        // The extension alone decides: .gz goes to the gzip reader, .tar and .thm go to the tar
        // reader, and anything else, .zip and .jar included, goes to the zip reader; each reader
        // gets the file size as its length.
        ArchiveReader src = name.endsWith(".gz") ? new GzipArchiveReader(fc, fc.fileSize())
                : name.endsWith(".tar") || name.endsWith(".thm") ? new TarArchiveReader(fc, fc.fileSize())
                : new ZipArchiveReader(fc, fc.fileSize());
        // load reads the archive's directory; getFolder and openStream are called only after it.
        src.load();
        return src;
    }

    /**
     * Joins the nodes' toString values with commas, in the order the reader lists them.
     */
    static String names(Vector nodes) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < nodes.size(); i++) {
            s.append(i > 0 ? "," : "").append(nodes.elementAt(i));
        }
        return s.toString();
    }

    /**
     * Finds a file by its shown name in the folder keyed FOLDER (the top level is "" and
     * subfolders end in "/"); a missing name fails the test with that name.
     */
    static Node file(ArchiveReader src, String folder, String name) {
        Vector files = src.getFolder(folder).getFiles();
        for (int i = 0; i < files.size(); i++) {
            if (files.elementAt(i).toString().equals(name)) {
                return (Node) files.elementAt(i);
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Extracts a whole entry into memory and checks three things: extract reports success, the
     * checksum matches the stored one, and getProgress counts exactly the bytes written. A null
     * password is passed for entries that are not encrypted.
     */
    static byte[] extract(ArchiveReader src, String folder, String name, String password) {
        Exporter e = src.openStream(file(src, folder, name), password);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(e.extract(out));
        assertTrue(name, e.isChecksumValid());
        assertEquals(out.size(), e.getProgress());
        return out.toByteArray();
    }

    @Test
    public void listsTheFolderTreeOfAZip() throws Exception {
        ArchiveReader zip = open("sample.zip");
        assertFalse(zip.needsPassword());
        // The top-level folders are asked for with null and the top-level files with ""; the
        // folder keys below that end in "/".
        assertEquals("docs", names(zip.getFolder(null).getDirectories()));
        // stored.bin is listed before the long name although it sorts after it, so the listing
        // keeps the reader's order rather than sorting it.
        assertEquals("stored.bin," + LONG, names(zip.getFolder("").getFiles()));
        assertEquals("sub", names(zip.getFolder("docs/").getDirectories()));
        assertEquals("readme.txt", names(zip.getFolder("docs/").getFiles()));
        assertEquals("notes.txt", names(zip.getFolder("docs/sub/").getFiles()));
        zip.close();
    }

    @Test
    public void extractsStoredDeflatedAndDeflate64Entries() throws Exception {
        ArchiveReader zip = open("sample.zip");
        assertArrayEquals(lines("stored.bin", 100), extract(zip, "", "stored.bin", null));
        assertArrayEquals(lines(LONG, 20), extract(zip, "", LONG, null));
        assertArrayEquals(lines("notes.txt", 50), extract(zip, "docs/sub/", "notes.txt", null));
        zip.close();
        ArchiveReader d64 = open("d64.zip");
        // 9 is Deflate64 in the ZIP method numbering, so this entry really takes the Deflate64
        // path and not plain Deflate.
        assertEquals(9, ((ZipEntryInfo) file(d64, "", "big.txt").getTarget()).compressionMethod);
        byte[] big = extract(d64, "", "big.txt", null);
        assertEquals(114890, big.length);
        assertArrayEquals(lines("readme.txt", 200), extract(d64, "docs/", "readme.txt", null));
        d64.close();
    }

    @Test
    public void aWrongCrcIsTold() throws Exception {
        ArchiveReader zip = open("sample.zip");
        Node node = file(zip, "docs/", "readme.txt");
        ((FileLocation) node).header.crc32 ^= 1;
        Exporter e = zip.openStream(node, null);
        // A bad checksum does not make extract fail: extract still returns true, and the mismatch
        // shows only through isChecksumValid.
        assertTrue(e.extract(new ByteArrayOutputStream()));
        assertFalse(e.isChecksumValid());
        zip.close();
    }

    @Test
    public void decryptsWithThePasswordAndTellsAWrongOne() throws Exception {
        ArchiveReader zip = open("enc.zip");
        // needsPassword is true here while sample.zip gives false, so a caller can ask for a
        // password before opening any entry.
        assertTrue(zip.needsPassword());
        assertArrayEquals(lines("readme.txt", 200), extract(zip, "docs/", "readme.txt", "secret"));
        assertArrayEquals(lines("stored.bin", 100), extract(zip, "", "stored.bin", "secret"));
        // A wrong password is caught by openStream itself, before any byte is extracted, and is
        // reported as an exception with this message.
        try {
            zip.openStream(file(zip, "docs/", "readme.txt"), "wrong");
            fail();
        } catch (Exception e) {
            assertEquals("Wrong password.", e.getMessage());
        }
        zip.close();
    }

    @Test
    public void givesADecodedStreamForTheViewers() throws Exception {
        ArchiveReader zip = open("d64.zip");
        // openRawStream gives the decompressed bytes as a plain InputStream rather than an
        // Exporter; reading it byte by byte until -1 must yield the same 200 lines as extract
        // does.
        InputStream in = zip.openRawStream(file(zip, "docs/", "readme.txt"), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        assertArrayEquals(lines("readme.txt", 200), out.toByteArray());
        zip.close();
    }

    @Test
    public void listsAndExtractsAGzipFile() throws Exception {
        ArchiveReader gz = open("readme.txt.gz");
        // A gzip file gives a single entry in the top folder.
        assertEquals("readme.txt", names(gz.getFolder(null).getFiles()));
        assertArrayEquals(lines("readme.txt", 200), extract(gz, "", "readme.txt", null));
        gz.close();
    }

    @Test
    public void listsAndExtractsTarsWithLongNamesPaxAndSparseFiles() throws Exception {
        // The expected sparse.bin is 65536 bytes, zero except for "sparse data" at offset 4096 and
        // "tail!" at 40000, so the reader must rebuild the holes as zeros.
        byte[] sparse = new byte[65536];
        System.arraycopy("sparse data".getBytes(), 0, sparse, 4096, 11);
        System.arraycopy("tail!".getBytes(), 0, sparse, 40000, 5);
        // The same files in GNU and pax tar formats must list and extract alike.
        String[] tars = {"gnu.tar", "pax.tar"};
        for (int i = 0; i < tars.length; i++) {
            // the .tar.gz files have no stored name: the reader names the entry after the file
            ArchiveReader gz = open(tars[i] + ".gz");
            // The decompressed tar is written to a new JSR-75 file, so the tar reader opens it
            // like any other file on the device.
            FileConnection fc = (FileConnection) Connector.open("file:///archive/" + tars[i]);
            fc.create();
            OutputStream out = fc.openOutputStream();
            gz.openStream(file(gz, "", tars[i]), null).extract(out);
            out.close();
            gz.close();
            ArchiveReader tar = reader(fc);
            assertEquals("docs", names(tar.getFolder("").getDirectories()));
            assertEquals(LONG + ",sparse.bin", names(tar.getFolder("").getFiles()));
            assertEquals("sub", names(tar.getFolder("docs/").getDirectories()));
            assertArrayEquals(lines("notes.txt", 50), extract(tar, "docs/sub/", "notes.txt", null));
            assertArrayEquals(lines(LONG, 20), extract(tar, "", LONG, null));
            assertArrayEquals(tars[i], sparse, extract(tar, "", "sparse.bin", null));
            // mode is written in octal as tar stores it, and userName comes from the owner name in
            // the tar header.
            FileInfo info = (FileInfo) file(tar, "", "sparse.bin").getTarget();
            assertEquals(1614834368000L, info.modified.getTime());
            assertEquals(65536, info.uncompressedSize);
            assertEquals(0644, info.mode);
            assertEquals("root", info.userName);
            tar.close();
        }
    }

    @Test
    public void givesTheEntryInfoValues() throws Exception {
        ArchiveReader zip = open("sample.zip");
        ZipEntryInfo z = (ZipEntryInfo) file(zip, "docs/", "readme.txt").getTarget();
        assertEquals("docs/readme.txt", z.path);
        // GregorianCalendar counts months from zero and uses the default time zone, so this
        // matches only if the reader turns the zip's date and time fields into local time.
        assertEquals(new GregorianCalendar(2021, 2, 4, 5, 6, 8).getTime(), z.modified);
        assertEquals(0x62cdcb82, z.crc);
        // 3890 = 10×18 + 90×19 + 100×20, the length of lines("readme.txt", 200): each line is the
        // 10-character name, " line ", the number and a newline.
        assertEquals(460, z.compressedSize);
        assertEquals(3890, z.uncompressedSize);
        assertEquals(20, z.versionNeeded);
        // 8 is Deflate in the ZIP method numbering.
        assertEquals(8, z.compressionMethod);
        assertEquals(0, z.encryption);
        zip.close();
        zip = open("enc.zip");
        assertEquals(1, ((ZipEntryInfo) file(zip, "", "stored.bin").getTarget()).encryption);
        zip.close();

        ArchiveReader gz = open("readme.txt.gz");
        GzipEntryInfo g = (GzipEntryInfo) file(gz, "", "readme.txt").getTarget();
        // The gzip header keeps its time in whole seconds, so the value read back ends in 000
        // milliseconds.
        assertEquals(1614834368000L, g.modified.getTime());
        assertEquals(0x62cdcb82, g.crc);
        // The compressed size is the .gz length less the 10-byte gzip header, the 11 bytes of the
        // name "readme.txt" with its ending zero, and the 8-byte CRC and size trailer.
        assertEquals(495 - 10 - 11 - 8, g.compressedSize);
        assertEquals(3890, g.uncompressedSize);
        assertEquals(2, g.extraFlags); // XFL: maximum compression
        assertEquals(3, g.operatingSystem); // OS: Unix
        assertFalse(g.encrypted);
        gz.close();
    }

    /** The file's connection, with input streams that give at most 5 bytes a read, as the file streams of some phones do. */
    static FileConnection fewBytesAtATime(final FileConnection fc) {
        // A dynamic proxy hands every FileConnection call to the real connection unchanged, except
        // that the stream openInputStream returns is wrapped.
        return (FileConnection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(), new Class[] {FileConnection.class},
                (proxy, method, args) -> {
                    try {
                        Object r = method.invoke(fc, args);
                        return !method.getName().equals("openInputStream") ? r : new FilterInputStream((InputStream) r) {
                            public int read(byte[] b, int off, int len) throws IOException {
                                // FilterInputStream's read(byte[]) goes through this
                                // three-argument read, so bulk reads of any size get at most 5
                                // bytes; a reader that counted on one read filling its buffer
                                // would fail these tests.
                                return super.read(b, off, Math.min(len, 5));
                            }
                        };
                    } catch (InvocationTargetException e) {
                        // Unwraps the exception that reflection adds, so callers see the
                        // connection's own exception, as from a direct call.
                        throw e.getCause();
                    }
                });
    }

    @Test
    public void readsZipsFromAFileStreamThatGivesFewBytesAtATime() throws Exception {
        // Listing, extraction of stored and deflated entries, and decryption must give the same
        // results as with full reads.
        ArchiveReader zip = reader(fewBytesAtATime(put("sample.zip")));
        assertEquals("stored.bin," + LONG, names(zip.getFolder("").getFiles()));
        assertArrayEquals(lines("stored.bin", 100), extract(zip, "", "stored.bin", null));
        assertArrayEquals(lines("notes.txt", 50), extract(zip, "docs/sub/", "notes.txt", null));
        zip.close();
        zip = reader(fewBytesAtATime(put("enc.zip")));
        assertArrayEquals(lines("readme.txt", 200), extract(zip, "docs/", "readme.txt", "secret"));
        zip.close();
    }
}
