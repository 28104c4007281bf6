package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/** A TAR entry header: ustar, GNU (long names, sparse files) and pax extended headers. */
final class TarHeader {
    String name, userName, groupName;
    char typeFlag;
    long mode, userId, groupId;
    /** Bytes stored in the archive. */
    long size;
    /** Logical file size (sparse files). */
    long realSize;
    /** Stored bytes padded to 512. */
    long blocks;
    /** Modification time in ms. */
    long modTime;
    /** Byte counter of PaxHeaders.parseSparseV1. */
    long sparseBytesRead;
    /** The archive bytes before this entry's data, from the archive start. */
    long headerSize;
    Vector sparseRecords;
    boolean isExtended;

    TarHeader() {
    }

    /**
     * Reads the header blocks of the next entry from an archive stream positioned at pos, and
     * leaves the stream at the entry's data. Null at the end of the archive.
     */
    static TarHeader read(InputStream in, long pos) throws IOException {
        byte[] b = new byte[512];
        TarHeader pax = null;
        String longName = null;
        // Stops at a short read or at a block starting with a zero byte (the end-of-archive
        // block), and then returns null.
        while (in.read(b) == 512 && b[0] != 0) {
            // pos moves per header block, so that headerSize ends as the offset of the entry's
            // data.
            pos += 512;
            TarHeader h = new TarHeader();
            h.name = text(b, 0, 100);
            h.mode = octal(b, 100, 8);
            h.userId = octal(b, 108, 8);
            h.groupId = octal(b, 116, 8);
            h.size = octal(b, 124, 12);
            // The archive holds seconds; this field holds ms.
            h.modTime = octal(b, 136, 12) * 1000L;
            h.typeFlag = (char) b[156];
            h.userName = text(b, 265, 32);
            h.groupName = text(b, 297, 32);
            // The prefix at 345 is joined only for the POSIX magic "ustar" followed by a zero
            // byte. Headers with a space after "ustar" keep their name alone.
            if (text(b, 257, 6).equals("ustar") && b[262] == 0 && b[345] != 0) {
                h.name = text(b, 345, 155) + "/" + h.name;
            }
            h.blocks = BlockUtil.alignTo512(h.size);
            // x (pax for the next entry), L (GNU long name), g and K never return: the loop goes
            // on to the next header, and g and K are skipped.
            if (h.typeFlag == 'x' || h.typeFlag == 'g' || h.typeFlag == 'L' || h.typeFlag == 'K') {
                if (h.typeFlag == 'x') {
                    pax = PaxHeaders.parsePax(in, h.size, h.blocks);
                } else if (h.typeFlag == 'L') {
                    // The whole padded data is read, so the stream stays on a block boundary.
                    byte[] data = new byte[(int) h.blocks];
                    if (in.read(data) != data.length) {
                        throw new IOException("TarHeader->read) Not enough bytes for a GNU long name.");
                    }
                    longName = text(data, 0, (int) h.size);
                } else {
                    ZipUtils.skip(in, h.blocks);
                }
                pos += h.blocks;
                continue;
            }
            // A preceding GNU long name replaces the 100-byte name.
            if (longName != null) {
                h.name = longName;
            }
            // Each record is 24 bytes (12 for the offset, 12 for the length). The header holds 4
            // at 386 with the extension flag at 482, while each extension block holds 21 (504
            // bytes) with its flag at 504.
            if (h.typeFlag == 'S') {
                // old GNU sparse: 4 records in the header, then extension blocks of 21
                h.realSize = octal(b, 483, 12);
                h.sparseRecords = new Vector();
                boolean more = b[482] != 0;
                sparse(b, 386, 4, h.sparseRecords);
                while (more) {
                    if (in.read(b) != 512) {
                        throw new IOException("TarHeader->read) Not enough bytes for a sparse header.");
                    }
                    pos += 512;
                    sparse(b, 0, 21, h.sparseRecords);
                    more = b[504] != 0;
                }
            }
            if (pax != null) {
                PaxHeaders.merge(h, pax);
                // The pax header may change size, so the blocks are recomputed.
                h.blocks = BlockUtil.alignTo512(h.size);
            }
            // For a plain entry, the logical size equals the stored size.
            if (h.sparseRecords == null && !h.isExtended) {
                h.realSize = h.size;
            }
            // Set before the version 1 sparse map is read from the data; parseSparseV1 counts
            // those bytes in sparseBytesRead.
            h.headerSize = pos;
            if (h.isExtended) {
                PaxHeaders.parseSparseV1(in, h);
            }
            return h;
        }
        return null;
    }

    /**
     * Writes the ustar header block; a name longer than 100 or outside ISO-8859-1 goes first into a
     * pax header named PaxHeaders.id/name. I/O errors are thrown undeclared.
     */
    void writeTo(OutputStream out, int id) {
        try {
            // The pax header comes first, so the truncated name in the block below is replaced
            // when the archive is read.
            if (name.length() > 100 || !BlockUtil.isLatin1(name)) {
                byte[] pax = PaxHeaders.buildPaxHeader(name, size, modTime);
                TarHeader x = new TarHeader();
                x.name = "PaxHeaders." + id + "/" + name;
                x.typeFlag = 'x';
                x.mode = mode;
                x.size = pax.length;
                x.modTime = modTime;
                x.writeBlock(out);
                out.write(pax);
                // Pads the pax data to a whole block; for example, 130 bytes get 382 zeros.
                out.write(new byte[(int) (BlockUtil.alignTo512(pax.length) - pax.length)]);
            }
            writeBlock(out);
        } catch (Throwable t) {
            throw ZipUtils.<RuntimeException>rethrow(t);
        }
    }

    private void writeBlock(OutputStream out) throws IOException {
        byte[] b = new byte[512];
        byte[] n = StringCodec.encode(false, name);
        // The name is cut to 100 bytes; a longer name is then carried in full by the pax header.
        System.arraycopy(n, 0, b, 0, Math.min(n.length, 100));
        putOctal(b, 100, 8, mode);
        putOctal(b, 108, 8, userId);
        putOctal(b, 116, 8, groupId);
        putOctal(b, 124, 12, size);
        putOctal(b, 136, 12, modTime / 1000);
        b[156] = (byte) typeFlag;
        // Writes the magic "ustar", a zero byte and version "00" at 257..264.
        System.arraycopy(StringCodec.encode(false, "ustar\0" + "00"), 0, b, 257, 8);
        // The checksum sums all bytes, with its own 8-byte field counted as spaces. The field is
        // still zero here, so 8 spaces are added up front.
        long sum = 8 * ' ';
        for (int i = 0; i < 512; i++) {
            sum += b[i] & 255;
        }
        // The checksum is written as 6 octal digits and a zero byte, followed by a space at 155.
        putOctal(b, 148, 7, sum);
        b[155] = ' ';
        out.write(b);
    }

    /** len - 1 octal digits and a zero byte. */
    private static void putOctal(byte[] b, int off, int len, long v) {
        // Example: len 8 and v 420 give "0000644" and a zero byte. Digits beyond the field are
        // dropped.
        b[off + --len] = 0;
        while (--len >= 0) {
            b[off + len] = (byte) ('0' + (v & 7));
            v >>>= 3;
        }
    }

    private static void sparse(byte[] b, int off, int count, Vector records) {
        // Stops at the first record whose offset field starts with a zero byte.
        for (int i = 0; i < count && b[off + 24 * i] != 0; i++) {
            records.addElement(new SparseRegion(octal(b, off + 24 * i, 12), octal(b, off + 24 * i + 12, 12)));
        }
    }

    /** An ISO-8859-1 field up to its first zero byte. */
    private static String text(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len && b[off + n] != 0) {
            n++;
        }
        return StringCodec.decodeRange(false, b, off, n);
    }

    private static long octal(byte[] b, int off, int len) {
        long v = 0;
        for (int i = off; i < off + len; i++) {
            // Any byte outside '0'..'7' is skipped, so padding spaces and the closing zero or
            // space are ignored.
            if (b[i] >= '0' && b[i] <= '7') {
                v = (v << 3) + b[i] - '0';
            }
        }
        return v;
    }
}
