package unnamed;

/** Little-endian cursor over a byte array (ZIP records). */
final class LittleEndianReader {
    private final byte[] data;
    private int pos;

    LittleEndianReader(byte[] data) {
        this.data = data;
    }

    final int readUnsignedByte() {
        return data[pos++] & 0xFF;
    }

    final int readUnsignedShort() {
        // Low byte first: the bytes 0x50 0x4B give 0x4B50.
        return readUnsignedByte() | readUnsignedByte() << 8;
    }

    final int readInt() {
        // A top bit set in the fourth byte makes the result negative.
        return readUnsignedShort() | readUnsignedShort() << 16;
    }

    /** The next n bytes, or null if fewer are left. */
    final byte[] readBytes(int n) {
        // Only this read checks bounds. The others throw ArrayIndexOutOfBoundsException past the
        // end, and skip may move pos beyond it.
        if (n < 0 || pos + n > data.length) {
            return null;
        }
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }

    final void skip(int n) {
        pos += n;
    }
}
