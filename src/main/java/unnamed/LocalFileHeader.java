/*
 * Reads and writes the fixed 30-byte part of a ZIP local file header in little-endian order. read
 * takes the header from a stream, checks its signature and skips the name and extra field, which
 * leaves the stream at the entry's data without keeping the name. write emits the header with
 * fileName encoded as the UTF-8 flag says and with an empty extra field.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** A ZIP local file header (signature 0x04034b50). */
final class LocalFileHeader {
    protected short versionNeeded;
    protected ZipFlags generalPurposeFlag = new ZipFlags();
    protected short compressionMethod;
    protected short lastModTime;
    protected short lastModDate;
    protected int crc32;
    protected int compressedSize;
    protected int uncompressedSize;
    protected int nameLength;
    protected int extraLength;
    protected String fileName;

    /** Reads a header and skips its name and extra field. */
    static LocalFileHeader read(InputStream in) throws IOException {
        // The 30 bytes are the 4-byte signature, five 2-byte fields, three 4-byte fields and the
        // two 2-byte lengths (4 + 10 + 12 + 4).
        byte[] b = new byte[30];
        if (in.read(b) != b.length) {
            throw new IOException("LocalFileHeader->read) Not enough bytes available to load a LocalFileHeader record.");
        }
        LittleEndianReader r = new LittleEndianReader(b);
        if (r.readInt() != 0x04034b50) {
            throw new IOException("LocalFileHeader->read) Wrong signature for this LocalFileHeader record.");
        }
        LocalFileHeader h = new LocalFileHeader();
        // Each 16-bit field is read unsigned and cast to short, which keeps its bits, so a value
        // above 32767 shows as negative.
        h.versionNeeded = (short) r.readUnsignedShort();
        h.generalPurposeFlag = new ZipFlags((short) r.readUnsignedShort());
        h.compressionMethod = (short) r.readUnsignedShort();
        h.lastModTime = (short) r.readUnsignedShort();
        h.lastModDate = (short) r.readUnsignedShort();
        h.crc32 = r.readInt();
        h.compressedSize = r.readInt();
        h.uncompressedSize = r.readInt();
        // The two lengths stay ints so that values up to 65535 stay positive when they are added
        // for the skip.
        h.nameLength = r.readUnsignedShort();
        h.extraLength = r.readUnsignedShort();
        // fileName stays null after read.
        ZipUtils.skip(in, h.nameLength + h.extraLength);
        return h;
    }

    final void write(LittleEndianWriter out) throws IOException {
        // The flag picks the name's encoding, so the length written below is a byte count, not a
        // character count.
        byte[] name = StringCodec.encode(generalPurposeFlag.isUtf8(), fileName);
        out.writeInt(0x04034b50);
        out.writeShort(versionNeeded);
        out.writeShort(generalPurposeFlag.toShort());
        out.writeShort(compressionMethod);
        out.writeShort(lastModTime);
        out.writeShort(lastModDate);
        out.writeInt(crc32);
        out.writeInt(compressedSize);
        out.writeInt(uncompressedSize);
        out.writeShort(ZipUtils.lengthOf(name));
        // The extra length is always written as 0 and no extra bytes follow, whatever extraLength
        // holds.
        out.writeShort((short) 0);
        if (name != null) {
            out.writeBytes(name);
        }
    }
}
