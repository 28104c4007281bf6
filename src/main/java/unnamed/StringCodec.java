package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Handles string encoding, decoding and ASCII to UNICODE conversion
 * from/to a string.
 */
final class StringCodec {
    // BEGIN ENCODING_DECL
    /**
     * Check to verify that a string contains only ASCII character set
     * characters.
     *
     * @param str string to check.
     * @return true if <code>str</code> contains only ASCII characters
     *         or if it is null; false otherwise.
     */
    public static final boolean isAscii(final String str) {
        // Both null and empty strings count as ASCII.
        if (str != null) {
            for (int i = 0; i < str.length(); ++i) {
                if (!CharCodec.isAsciiChar(str.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Encodes a UNICODE string to a byte array, by using UTF-8 or ASCII
     * format.
     *
     * @param useUtf8 true when UTF-8 encoding shall be used
     * @param str the string to encode.
     * @return a new byte array if str isn't null, null otherwise.
     * @see CharCodec#toByte(char)
     */
    public static final byte[] encode(boolean useUtf8, final String str) throws UnsupportedEncodingException {
        if (str == null) {
            return null;
        }
        // UTF-8 may produce more bytes than there are characters. The ASCII path below always
        // produces exactly one byte per character.
        if (useUtf8) {
            return str.getBytes("UTF-8");
        }
        // ASCII encoding
        final byte[] res = new byte[str.length()];
        for (int i = 0; i < str.length(); ++i) {
            res[i] = CharCodec.toByte(str.charAt(i));
        }
        return res;
    }

    /**
     * Decodes a byte array into a string.
     *
     * @param useUtf8 true when UTF-8 encoding used
     * @param data data to process.
     * @return a new UNICODE string from the associated data bytes.
     */
    public static final String decode(boolean useUtf8, final byte[] data) throws UnsupportedEncodingException {
        // A null array throws NullPointerException when its length is read.
        return decodeRange(useUtf8, data, 0, data.length);
    }

    /**
     * Decodes a byte array into a string.
     *
     * @param useUtf8 true when UTF-8 encoding used
     * @param data data to process.
     * @param offset array offset.
     * @param numBytes number of bytes to process from the offset on.
     * @return a new UNICODE string from the associated data bytes.
     */
    public static final String decodeRange(boolean useUtf8, final byte[] data, int offset, int numBytes) throws UnsupportedEncodingException {
        if (useUtf8) {
            return new String(data, offset, numBytes, "UTF-8");
        }
        // ASCII encoding
        final StringBuffer res = new StringBuffer();
        // Decodes exactly numBytes bytes starting at offset, one character per byte. A numBytes of
        // 0 or less gives "".
        while (--numBytes >= 0) {
            res.append(CharCodec.toChar(data[offset++]));
        }
        return res.toString();
    }
    // END ENCODING_DECL
} // END StringCodec class
