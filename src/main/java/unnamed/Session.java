package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An OBEX session with another device over a stream connection: the OBEX File Transfer client of the remote
 * browser and its transfers, and the sender of OBEX Object Push (FileSendJob).
 */
public final class Session {
    /** The Target of the File Transfer service, F9EC7BC4-953C-11D2-984E-525400DC9E09. */
    public static final byte[] FTP_TARGET = { (byte) 0xF9, (byte) 0xEC, 0x7B, (byte) 0xC4, (byte) 0x95, 0x3C, 0x11,
            (byte) 0xD2, (byte) 0x98, 0x4E, 0x52, 0x54, 0x00, (byte) 0xDC, (byte) 0x9E, 0x09 };

    /** The Type of a folder listing, with its final NUL. */
    private static final byte[] LISTING_TYPE = "x-obex/folder-listing\0".getBytes();

    private final StreamConnector connection;
    private final ObexClientSession obex;

    /**
     * Connects an OBEX session over connection.
     *
     * @param target the service to connect to, null for the default one (Object Push)
     */
    public Session(StreamConnector connection, byte[] target) {
        this.connection = connection;
        this.obex = new ObexClientSession(connection.getInputStream(), connection.getOutputStream());
        // The OBEX connect is made here, with target as the Target header.
        this.obex.connect(target);
    }

    public final StreamConnector getConnection() {
        return this.connection;
    }

    /** The OBEX session, with the progress of its transfer. */
    public final ObexClientSession getObex() {
        return this.obex;
    }

    public final void disconnect() {
        this.obex.disconnect();
    }

    /** The listing of the current remote folder. */
    public final FolderListing getListing() {
        DataBuffer data = new DataBuffer();
        // No name and no size (-1); only the listing Type asks for the folder.
        this.obex.getToStream(data, null, -1, LISTING_TYPE);
        FolderListing.patchTrailingTag(data);
        return FolderListing.parse(new ByteArrayInputStream(data.getBuffer(), 0, data.size()));
    }

    public final void enterDirectory(String name) {
        // Steps into the subfolder name, without going up and without creating it.
        this.obex.setPath(name, false, false);
    }

    /** Creates the folder name in the current one and enters it. */
    public final void createItem(String name) {
        this.obex.setPath(name, false, true);
    }

    public final void goBack() {
        // A null name with the back-up flag goes to the parent folder.
        this.obex.setPath(null, true, false);
    }

    public final void goRoot() {
        // An empty name goes to the root folder.
        this.obex.setPath("", false, false);
    }

    /** Deletes a file or an empty folder: a final PUT without a body. */
    public final void deleteFile(String name) {
        // No body and size -1: the PUT carries only the name, which OBEX takes as a delete.
        this.obex.put(null, name, -1, null, null, null);
    }

    /** Copies the remote file name to out; false when it was stopped. */
    public final boolean download(OutputStream out, String name, int size) {
        return this.obex.getToStream(out, name, size, null);
    }

    /** Sends in as the file name; false when it was stopped. */
    public final boolean upload(InputStream in, String name, int size) {
        return this.obex.put(in, name, size, null, null, null);
    }

    /** The remote file name as a stream, read part by part as it is read; closing it ends the transfer. */
    public final InputStream openStream(String name, int size) {
        // The first part comes with the GET; further parts are fetched as reads use them up.
        final byte[] first = this.obex.get(name, size, null);
        return new InputStream() {
            private byte[] part = first;
            private int pos;

            public int read() {
                byte[] b = new byte[1];
                // Goes through the array read. The byte is masked to 0..255, so a 0xFF byte is not
                // taken for the end (-1).
                return this.read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            public int read(byte[] b, int off, int len) {
                // Skips empty parts. readNext() returning null is the end of the file.
                while (this.part == null || this.pos >= this.part.length) {
                    if ((this.part = Session.this.obex.readNext()) == null) {
                        return -1;
                    }
                    this.pos = 0;
                }
                // May return fewer bytes than len: at most what is left of the current part.
                int n = Math.min(len, this.part.length - this.pos);
                System.arraycopy(this.part, this.pos, b, off, n);
                this.pos += n;
                return n;
            }

            // Ends the GET, even when not all parts were read.
            public void close() {
                Session.this.obex.endOperation();
            }
        };
    }

    /**
     * Moves the remote side from the folder current to target, and sets current to target. A null path does
     * nothing.
     */
    public final void setPath(FolderPath current, FolderPath target) {
        if (current == null || target == null) {
            return;
        }
        // Example: from a/b/c to a/d, same is 1, so two goBack() calls leave c and b, and then d
        // is entered.
        String[] from = current.getSegments();
        String[] to = target.getSegments();
        int same = 0;
        while (same < from.length && same < to.length && from[same].equals(to[same])) {
            same++;
        }
        for (int i = from.length; i > same; i--) {
            this.goBack();
        }
        for (int i = same; i < to.length; i++) {
            this.enterDirectory(to[i]);
        }
        // If a move throws, current is not updated, even though the remote side may already have
        // moved part of the way.
        current.setPath(target.getPath());
    }

    // the names CopyTask and FileUploader use
    public final void changeFolder(FolderPath current, FolderPath target) {
        this.setPath(current, target);
    }

    public final FolderListing listFolder() {
        return this.getListing();
    }

    public final void enterFolder(String name) {
        this.enterDirectory(name);
    }

    public final void createDirectory(String name) {
        this.createItem(name);
    }

    public final void leaveFolder() {
        this.goBack();
    }

    public final void leaveDirectory() {
        this.goBack();
    }

    public final void delete(String name) {
        this.deleteFile(name);
    }
}
