/*
 * Serializes and parses one zip central directory record. write emits the fixed fields through the
 * writer, then the encoded file name and comment. read checks the signature, unpacks the same
 * fields, then reads the name, extra field and comment in that order. The fields are
 * package-visible, so callers fill them before write or inspect them after read. Name and comment
 * encoding follows the UTF-8 flag in flags, and on read a parsed Unicode extra field may replace
 * the decoded name and comment.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A zip central directory file header.
 */
final class CentralDirectoryHeader {

    protected short versionMadeBy;
    protected short versionNeeded;
    protected ZipFlags flags = new ZipFlags();
    protected short compressionMethod;
    protected short lastModTime;
    protected short lastModDate;
    protected int crc32;
    protected int compressedSize;
    protected int uncompressedSize;
    protected short diskNumberStart;
    protected short internalAttributes;
    protected int externalAttributes;
    protected int localHeaderOffset;
    protected String fileName;
    protected String comment;

    /**
     *
     * Creates an empty <code>CentralDirectoryHeader</code>.
     */
    public CentralDirectoryHeader() {
    }

    /**
     * Writes this file header, field by field, to a stream writer.
     *
     * @param out the output stream.
     * @throws IOException if an error occurred while writing.
     */
    public final void write(LittleEndianWriter out)
            throws IOException {
        // Marks the record as a central directory header; read rejects any record that does not
        // start with the same value.
        int signature = 0x02014b50;

        /*
         * The bytes of this record's file name and comment.
         */
        byte[] commentBytes = StringCodec.encode(flags.isUtf8(), comment);
        byte[] fileNameBytes = StringCodec.encode(flags.isUtf8(), fileName);
        // The lengths come from the encoded bytes, not the string lengths, so a multi-byte UTF-8
        // name still gets a matching length field.
        short nameLength = ZipUtils.lengthOf(fileNameBytes);
        short commentLength = ZipUtils.lengthOf(commentBytes);
        // Extra fields are never written here, so the extra length is always zero and no extra
        // bytes follow the name.
        int extraLength = 0;

        /*
         * Serialize the fixed part.
         */
        out.writeInt(signature);
        out.writeShort(versionMadeBy);
        out.writeShort(versionNeeded);
        out.writeShort(flags.toShort());
        out.writeShort(compressionMethod);
        out.writeShort(lastModTime);
        out.writeShort(lastModDate);
        out.writeInt(crc32);
        out.writeInt(compressedSize);
        out.writeInt(uncompressedSize);
        // The three length fields tell a reader how many variable bytes to consume after the
        // 46-byte fixed part.
        out.writeShort(nameLength);
        out.writeShort((short) extraLength);
        out.writeShort(commentLength);
        out.writeShort(diskNumberStart);
        out.writeShort(internalAttributes);
        out.writeInt(externalAttributes);
        out.writeInt(localHeaderOffset);

        /*
         * The variable part.
         */
        if (fileNameBytes != null) out.writeBytes(fileNameBytes);

        // The comment goes right after the name because the written extra field is empty.
        if (commentBytes != null) out.writeBytes(commentBytes);
    }

    /**
     * Reads a file header from a stream.
     *
     * @param in the stream to read from
     * @return the loaded header
     * @throws IOException if the header could not be loaded
     */
    public static final CentralDirectoryHeader read(InputStream in)
            throws IOException {
        // Holds the fixed part: six 4-byte ints (signature, CRC, both sizes, external attributes,
        // offset) plus eleven 2-byte fields, 24 + 22 = 46 bytes.
        byte[] h = new byte[46];

        // One read call must return all 46 bytes; any shorter result raises IOException.
        if (in.read(h) != h.length) {
            throw new IOException("FileHeader->load) Not enough bytes available to load a FileHeader record.");
        }

        LittleEndianReader r = new LittleEndianReader(h);
        int signature = r.readInt();

        if (signature != 0x02014b50) {
            throw new IOException("FileHeader->load) Wrong signature for this FileHeader record.");
        }

        CentralDirectoryHeader me = new CentralDirectoryHeader();

        me.versionMadeBy = (short) r.readUnsignedShort();
        // Only the low byte of the version-needed field is kept.
        me.versionNeeded = (short) (r.readUnsignedShort() & 0xff);
        me.flags = new ZipFlags((short) r.readUnsignedShort());
        me.compressionMethod = (short) r.readUnsignedShort();
        me.lastModTime = (short) r.readUnsignedShort();
        me.lastModDate = (short) r.readUnsignedShort();
        me.crc32 = r.readInt();
        me.compressedSize = r.readInt();
        me.uncompressedSize = r.readInt();

        int fileNameLen = r.readUnsignedShort();
        int extraFieldLen = r.readUnsignedShort();
        int fileCommentLen = r.readUnsignedShort();

        me.diskNumberStart = (short) r.readUnsignedShort();
        me.internalAttributes = (short) r.readUnsignedShort();
        me.externalAttributes = r.readInt();
        me.localHeaderOffset = r.readInt();
        /*
         * Reads file name, extra fields and comment.
         */
        byte[] buff = new byte[Math.max(fileNameLen, fileCommentLen)];

        // One buffer, sized to the longer of name and comment, serves both reads.
        if (fileNameLen > 0) {
            if (in.read(buff, 0, fileNameLen) != fileNameLen) {
                throw new IOException("FileHeader->load) Not enough bytes available for file name.");
            }
            me.fileName = StringCodec.decodeRange(me.flags.isUtf8(), buff, 0, fileNameLen);
        }

        byte[] extraFieldData = null;

        // The extra field sits between name and comment in the stream, so it must be consumed here
        // even when no Unicode field is present.
        if (extraFieldLen > 0) {
            extraFieldData = new byte[extraFieldLen];
            if (in.read(extraFieldData) != extraFieldData.length) {
                throw new IOException(
                        "FileHeader->load) Not enough bytes available for extra field data.");
            }
        }
        if (fileCommentLen > 0) {
            if (in.read(buff, 0, fileCommentLen) != fileCommentLen) {
                throw new IOException("FileHeader->load) Not enough bytes available for file comment.");
            }
            me.comment = StringCodec.decodeRange(me.flags.isUtf8(), buff, 0, fileCommentLen);
        }

        if (extraFieldLen > 0) {
            // The parser gets the already decoded name and comment, and only its non-null values
            // replace them.
            UnicodeExtraField unicode = UnicodeExtraField.parse(extraFieldData, extraFieldLen, me.fileName, me.comment);
            if (unicode != null) {
                if (unicode.path != null)
                    me.fileName = unicode.path;
                if (unicode.comment != null)
                    me.comment = unicode.comment;
            }
        }

        return me;
    }
}
