/*
 * Writes archives with the gzip, zip and tar writers from files in the emulator's "w" folder, then
 * checks each result where it can. The checks use java.util.zip, the system's unzip or tar
 * commands, and a read-back with the program's own readers through ArchiveReaderTest. The inputs
 * are a text file, an empty file, and a large file that mixes text with random noise; all three
 * are made once per class. A last test cancels a compression from inside the source stream.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The archive writers driven as ArchiveJobScreen drives them (open, addEntry, EntryWriter.write, finish),
 * checked with java.util.zip, the system's unzip and tar, and the program's own readers.
 */
public class ArchiveWriterTest {
    static File root;
    /**
     * text is 300 lines of text.txt; big is the text, noise, text mix built in start.
     */
    static byte[] text, big;

    @BeforeClass
    public static void start() throws IOException {
        root = host.Emulator.root("w");
        text = ArchiveReaderTest.lines("text.txt", 300);
        // text, 40 KB of noise, then text again: more than the 64 KB buffer of the compressor
        byte[] noise = new byte[40000];
        // A fixed seed gives the same noise on every run, so the size bounds stay repeatable.
        new Random(1).nextBytes(noise);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(ArchiveReaderTest.lines("big", 3000));
        b.write(noise);
        b.write(ArchiveReaderTest.lines("big", 3000));
        big = b.toByteArray();
        // The inputs are written with java.io here and later read through JSR-75 by write.
        put("text.txt", text);
        put("big.bin", big);
        put("empty.txt", new byte[0]);
    }

    static void put(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(data);
        out.close();
    }

    /**
     * JSR-75 create fails when the file already exists, so each test writes to its own output
     * name.
     */
    static FileConnection create(String name) throws IOException {
        FileConnection fc = (FileConnection) Connector.open("file:///w/" + name);
        fc.create();
        return fc;
    }

    /** Adds the files (FILE=ENTRY NAME) as ArchiveJobScreen does. */
    static void write(ArchiveWriter w, String[] files, String password, int level, int type) throws IOException {
        w.open();
        for (int i = 0; i < files.length; i++) {
            // For example "big.bin=docs/sub/big.bin" reads w/big.bin and stores it as
            // docs/sub/big.bin; its size and modification time go with it, and level and type are
            // passed on unchanged.
            String[] f = files[i].split("=");
            FileConnection src = (FileConnection) Connector.open("file:///w/" + f[0]);
            InputStream in = src.openInputStream();
            EntryWriter task = w.addEntry(in, f[1], password, src.fileSize(), src.lastModified(), level, type);
            // write must return true once the whole stream is consumed, and the position must then
            // equal the file size.
            assertTrue(task.write());
            assertEquals(src.fileSize(), task.getPosition());
            in.close();
            src.close();
        }
        // finish after the last entry completes the archive; the output is checked only after
        // this.
        w.finish();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Runs a system command in root under a UTF-8 C locale, so non-ASCII entry names print as
     * UTF-8 for the comparison. Standard error is merged, and all output is read before waitFor,
     * which avoids blocking on a full pipe and puts the output in the message if the exit code is
     * not 0.
     */
    static String run(String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).directory(root).redirectErrorStream(true);
        pb.environment().put("LC_ALL", "C.UTF-8");
        Process p = pb.start();
        String out = new String(readAll(p.getInputStream()), "UTF-8");
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    static ArchiveReader reader(String name) throws IOException {
        return ArchiveReaderTest.reader((FileConnection) Connector.open("file:///w/" + name));
    }

    @Test
    public void compressesOneFileToGz() throws Exception {
        write(new GzipWriter(create("big.bin.gz")), new String[] {"big.bin=big.bin"}, null, 0, 2);
        File gz = new File(root, "big.bin.gz");
        // The 40000 noise bytes hardly compress, so staying under 3/5 of the input needs the text
        // parts to shrink well.
        assertTrue(gz.length() < big.length * 3 / 5);
        // java.util.zip's GZIPInputStream reads the result apart from the program's own reader.
        assertArrayEquals(big, readAll(new GZIPInputStream(Files.newInputStream(gz.toPath()))));
        ArchiveReader src = reader("big.bin.gz");
        ArchiveEntry e = ArchiveReaderTest.file(src, "", "big.bin").getTarget();
        // The reader gets back the comment text that the writer puts in the gzip header.
        assertEquals("Lumen Labs", e.comment);
        assertArrayEquals(big, ArchiveReaderTest.extract(src, "", "big.bin", null));
        src.close();
    }

    @Test
    public void createsZipsStoredDeflatedAndEncrypted() throws Exception {
        // The entries cover nested folders, an empty file, the same file twice under different
        // names, and a non-ASCII name.
        String[] files = {"text.txt=docs/text.txt", "big.bin=docs/sub/big.bin", "empty.txt=empty.txt", "text.txt=\u00fcber.txt"};
        // Each row is the archive name, the password (null for none) and the compression level;
        // the .jar name is still read by the zip reader.
        String[][] zips = {{"stored.zip", null, "0"}, {"deflated.jar", null, "6"}, {"secret.zip", "secret", "6"}};
        for (int i = 0; i < zips.length; i++) {
            String name = zips[i][0];
            write(new ZipWriter(create(name)), files, zips[i][1], Integer.parseInt(zips[i][2]), 0);
            if (zips[i][1] == null) {
                ZipFile zip = new ZipFile(new File(root, name));
                ZipEntry entry = zip.getEntry("docs/sub/big.bin");
                // Level 0 must give a STORED entry and level 6 a DEFLATED one.
                assertEquals(name, i == 0 ? ZipEntry.STORED : ZipEntry.DEFLATED, entry.getMethod());
                assertArrayEquals(big, readAll(zip.getInputStream(entry)));
                assertArrayEquals(text, readAll(zip.getInputStream(zip.getEntry("\u00fcber.txt"))));
                assertEquals(0, readAll(zip.getInputStream(zip.getEntry("empty.txt"))).length);
                zip.close();
            } else {
                // java.util.zip cannot decrypt entries, so the encrypted archive is tested with
                // unzip -t and the password.
                assertTrue(run("unzip", "-t", "-P", "secret", name).contains("No errors"));
            }
            ArchiveReader src = reader(name);
            // needsPassword must follow whether a password was given.
            assertEquals(zips[i][1] != null, src.needsPassword());
            assertArrayEquals(big, ArchiveReaderTest.extract(src, "docs/sub/", "big.bin", zips[i][1]));
            assertArrayEquals(text, ArchiveReaderTest.extract(src, "", "\u00fcber.txt", zips[i][1]));
            assertEquals(0, ArchiveReaderTest.extract(src, "", "empty.txt", zips[i][1]).length);
            src.close();
        }
    }

    @Test
    public void createsATarWithPaxHeadersForLongAndNonLatin1Names() throws Exception {
        // 4 + 119 = 123 characters, over the 100-byte tar name field, and the Japanese name is
        // outside Latin-1, so both names need pax headers.
        String longName = "dir/" + ArchiveReaderTest.LONG;
        write(new TarWriter(create("out.thm")), new String[] {"text.txt=dir/text.txt", "big.bin=" + longName,
                "empty.txt=\u65e5\u672c.txt"}, null, 0, 0);
        // tar lists the entries in the order they were written, and the pax header records do not
        // show as entries of their own.
        assertEquals("dir/text.txt\n" + longName + "\n\u65e5\u672c.txt\n", run("tar", "-tf", "out.thm"));
        // Extracts only the dir tree into root, to compare its bytes with the inputs.
        run("tar", "-xf", "out.thm", "-C", root.getPath(), "dir");
        assertArrayEquals(big, Files.readAllBytes(new File(root, longName).toPath()));
        assertArrayEquals(text, Files.readAllBytes(new File(root, "dir/text.txt").toPath()));
        // The .thm name is read by the tar reader.
        ArchiveReader src = reader("out.thm");
        assertArrayEquals(big, ArchiveReaderTest.extract(src, "dir/", ArchiveReaderTest.LONG, null));
        assertEquals(0, ArchiveReaderTest.extract(src, "", "\u65e5\u672c.txt", null).length);
        src.close();
    }

    @Test
    public void cancelsARunningCompression() throws Exception {
        final EntryWriter[] task = new EntryWriter[1];
        // the user confirms the cancel dialog while the compressor reads its first bytes
        InputStream in = new InputStream() {
            // 1 << 20 = 1048576 bytes of 'a', given one at a time through read().
            int left = 1 << 20;

            public int read() {
                return left-- > 0 ? 'a' : -1;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                // The first bulk read cancels the task and still returns up to 1000 bytes through
                // InputStream's byte-by-byte default, so the writer sees data arrive after the
                // cancel.
                task[0].cancel();
                return super.read(b, off, Math.min(len, 1000));
            }
        };
        ArchiveWriter w = new GzipWriter(create("cancel.gz"));
        w.open();
        task[0] = w.addEntry(in, "cancel", null, 1 << 20, 0, 0, 2);
        // A cancelled write returns false, having stopped before it read all 1048576 bytes.
        assertFalse(task[0].write());
        assertTrue(task[0].getPosition() < 1 << 20);
        // close rather than finish: the archive is dropped, not completed.
        w.close();
    }
}
