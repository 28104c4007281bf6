package unnamed;

/** Single-byte (ISO-8859-1) mapping of the names in ZIP and TAR headers that are not UTF-8. */
final class CharCodec {

    static boolean isAsciiChar(char c) {
        return c < 128;
    }

    static byte toByte(char c) {
        // Characters above 255 have no single byte, so they become '?'.
        return (byte) (c < 256 ? c : '?');
    }

    static char toChar(byte b) {
        // The mask keeps bytes 128 to 255 from sign-extending.
        return (char) (b & 0xFF);
    }
}
