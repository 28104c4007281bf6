package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * UTF-8 for BTExplorer: AT commands in the UTF-8 character set, the language texts and vCalendar values.
 */
public final class Utf8Codec {
    /** The end of an AT command line. */
    static final String NEWLINE = "\r\n";

    static byte[] encodeUtf8(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            // This works on UTF-16 units, so each half of a surrogate pair becomes its own 3-byte
            // sequence.
            int c = text.charAt(i);
            if (c < 0x80) {
                out.write(c);
            } else if (c < 0x800) {
                // For example, 0xE9 gives 0xC3 0xA9.
                out.write(0xC0 | (c >> 6));
                out.write(0x80 | (c & 0x3F));
            } else {
                out.write(0xE0 | (c >> 12));
                out.write(0x80 | ((c >> 6) & 0x3F));
                out.write(0x80 | (c & 0x3F));
            }
        }
        return out.toByteArray();
    }

    /**
     * Decodes length bytes from offset; a byte that does not start a valid sequence stands for itself.
     */
    static String decodeUtf8(byte[] bytes, int offset, int length) {
        StringBuffer text = new StringBuffer(length);
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            int c = bytes[i] & 0xFF;
            // Bytes 0x80-0xBF and 0xF8-0xFF get no continuation bytes and stand for themselves.
            int more = c >= 0xF8 ? 0 : c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
            // Keeps the payload bits of the lead byte: 0x1F, 0x0F or 0x07 for 1, 2 or 3
            // continuation bytes.
            int value = c & (0x3F >> more);
            int j = 1;
            while (j <= more && i + j < end && (bytes[i + j] & 0xC0) == 0x80) {
                value = (value << 6) | (bytes[i + j] & 0x3F);
                j++;
            }
            // For a cut-short sequence only the lead byte is emitted; the bytes after it are read
            // again on their own.
            if (more == 0 || j <= more) {
                text.append((char) c);
            } else if (value > 0xFFFF) {
                value -= 0x10000;
                text.append((char) (0xD800 + (value >> 10)));
                text.append((char) (0xDC00 + (value & 0x3FF)));
                i += more;
            } else {
                text.append((char) value);
                i += more;
            }
        }
        return text.toString();
    }
}
