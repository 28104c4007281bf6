package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ZIP data descriptor: CRC, compressed size and uncompressed size, all little-endian 32-bit
 * values.
 */
final class DataDescriptor
{
    protected int crc;
    protected int compressedSize;
    protected int uncompressedSize;

    /**
     * Writes to the output stream.
     * @param dst The destination stream of the operation.
     * @throws java.io.IOException if some exception occurs during file writting.
     */
    public final void write(final OutputStream dst) throws java.io.IOException
    {
        // Always writes the signature, so the record is 16 bytes.
        this.write(new LittleEndianWriter(dst));
    }

    /**
     * Writes using the given writer.
     */
    public final void write(final LittleEndianWriter dst) throws java.io.IOException
    {
        // data descriptor signature
        dst.writeInt(0x08074B50);
        dst.writeInt(this.crc);
        dst.writeInt(this.compressedSize);
        dst.writeInt(this.uncompressedSize);
    }

    public static final DataDescriptor load(final InputStream src) throws java.io.IOException
    {
        // 12 bytes cover the unsigned form. With a signature, the record is 16 bytes, and the last
        // field is read separately.
        final byte[] buf = new byte[12];

        if (src.read(buf) != buf.length)
        {
            throw new java.io.IOException("DataDescriptor->load) Not enough bytes available to load a DataDescriptor record.");
        }

        LittleEndianReader reader = new LittleEndianReader(buf);
        final int firstField = reader.readInt();
        final DataDescriptor ret = new DataDescriptor();

        // the signature is optional; without it the first field is the CRC
        if (firstField == 0x08074B50)
        {
            ret.crc = reader.readInt();
            ret.compressedSize = reader.readInt();
            if (src.read(buf, 0, 4) != 4)
            {
                throw new java.io.IOException("DataDescriptor->load) Not enough bytes available to load a DataDescriptor record.");
            }

            // The extra read overwrote the first 4 bytes of buf, so a fresh reader starts there.
            reader = new LittleEndianReader(buf);
            ret.uncompressedSize = reader.readInt();
        }
        else
        {
            ret.crc = firstField;
            ret.compressedSize = reader.readInt();
            ret.uncompressedSize = reader.readInt();
        }

        return ret;
    }
}
