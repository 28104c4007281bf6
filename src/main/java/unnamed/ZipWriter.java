/*
 * Writes a ZIP archive to a file connection: each entry's local header, then its data, then the
 * central directory at the end. open must come first. addEntry writes a local header, and the
 * encryption header when a password is given, and returns a task that streams the entry's data.
 * finish appends the collected central headers and the end record, then closes. headers is the
 * state that addEntry and finish share.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * The ZIP writer (also JAR and NTH): a local header with a data descriptor for each entry, stored
 * (level 0) or deflated, encrypted when a password is given; the central directory at the end.
 */
public final class ZipWriter implements ArchiveWriter {
    private final FileConnection connection;
    /**
     * Holds one central directory header per entry, in the order the entries were added; each
     * header object is also handed to that entry's task.
     */
    private final Vector headers = new Vector();
    private OutputStream output;

    public ZipWriter(FileConnection connection) {
        this.connection = connection;
    }

    public final void open() throws IOException {
        output = connection.openOutputStream();
    }

    public final EntryWriter addEntry(InputStream input, String name, String password, long size, long time, int level, int type) {
        try {
            // Flushing first makes fileSize count every byte written so far, so it gives the
            // offset of this entry's local header.
            output.flush();
            int dos = ZipUtils.toDosTime(time);
            CentralDirectoryHeader h = new CentralDirectoryHeader();
            h.versionMadeBy = 20;
            h.versionNeeded = 20;
            h.flags.setEncrypted(password != null);
            // Every entry gets a data descriptor, so no CRC or sizes are set on the local header
            // here; h keeps the central copy and goes to the returned task.
            h.flags.setHasDataDescriptor(true);
            h.flags.setUtf8(!StringCodec.isAscii(name));
            h.compressionMethod = (short) (level == 0 ? 0 : 8);
            h.lastModTime = (short) dos;
            h.lastModDate = (short) (dos >>> 16);
            h.fileName = name;
            h.localHeaderOffset = (int) connection.fileSize();
            headers.addElement(h);

            LocalFileHeader local = new LocalFileHeader();
            local.versionNeeded = h.versionNeeded;
            local.generalPurposeFlag = h.flags;
            local.compressionMethod = h.compressionMethod;
            local.lastModTime = h.lastModTime;
            local.lastModDate = h.lastModDate;
            local.fileName = name;
            local.write(new LittleEndianWriter(output));

            OutputStream out = output;
            int extra = 0;
            if (password != null) {
                // with a data descriptor the check byte is the high byte of the time
                StreamCipher cipher = new StreamCipher(password.getBytes(), h.lastModTime);
                // The cipher's header bytes go straight to output before out is wrapped, so they
                // are not encrypted again; extra = 12 tells the task about them.
                output.write(cipher.getBuffer());
                out = new CipherOutputStream(output, cipher);
                extra = 12;
            }
            // Level 0 is written as method 0 (stored) through StreamCopier; any other level is
            // written as method 8 (deflate) through PlainTransferTask, which gets the declared
            // size.
            if (level == 0) {
                return new StreamCopier(connection, out, output, extra, input, 8192, h);
            }
            return new PlainTransferTask(connection, out, output, extra, input, (int) size, h);
        } catch (Throwable t) {
            // Checked exceptions from the connection leave undeclared: the generic cast in rethrow
            // is erased, so the original throwable propagates unchanged.
            throw ZipUtils.<RuntimeException>rethrow(t);
        }
    }

    /** Writes the central directory and closes the archive. */
    public final void finish() throws IOException {
        output.flush();
        EndOfCentralDirectory end = new EndOfCentralDirectory();
        // The directory starts where the entry data ends, which fileSize reports after the flush
        // above.
        end.centralDirOffset = (int) connection.fileSize();
        // Headers are written to memory first because the end record needs the directory's size as
        // well as its offset.
        ByteArrayOutputStream dir = new ByteArrayOutputStream();
        for (int i = 0; i < headers.size(); i++) {
            ((CentralDirectoryHeader) headers.elementAt(i)).write(new LittleEndianWriter(dir));
        }
        end.centralDirSize = dir.size();
        // The entry count is cast to short, the width the end record keeps it in.
        end.entriesOnDisk = (short) headers.size();
        end.totalEntries = end.entriesOnDisk;
        output.write(dir.toByteArray());
        end.write(output);
        output.flush();
        // close also closes the connection, so nothing more can be written after finish.
        close();
    }

    public final void close() {
        try {
            // The stream is closed before the connection that opened it.
            output.close();
            connection.close();
        } catch (Throwable t) {
            throw ZipUtils.<RuntimeException>rethrow(t);
        }
    }
}
