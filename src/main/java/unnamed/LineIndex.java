package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Vector;

/**
 * The lines of a text for {@link TextView}. The text is decoded as its byte order mark says
 * (UTF-8, UTF-16 or UTF-32, see {@link CodePointReader}); without one as UTF-8, and from the
 * first byte that is not UTF-8 on as ISO-8859-1.
 */
final class LineIndex {

    /** The lines, without their line breaks. */
    private final Vector lines = new Vector();

    /** The line being read. */
    private final StringBuffer line = new StringBuffer();

    /** Whether the last character was a CR, so that a LF after it ends no line. */
    private boolean afterCr;

    /**
     * The number of lines.
     */
    public final int size() {
        return lines.size();
    }

    /**
     * The line at the given index, without its line break.
     */
    public final String lineAt(int index) {
        return (String) lines.elementAt(index);
    }

    /**
     * Reads the whole stream and splits it into lines at CR LF, LF and CR.
     * A read error ends the text there.
     * @param input the stream to read from
     */
    public final void read(InputStream input) {
        // Clears the state of any earlier read, so a CR left at the end of the last text cannot
        // swallow a leading LF.
        lines.removeAllElements();
        line.setLength(0);
        afterCr = false;

        // the signature is read from the first bytes, so the text is buffered
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            // A read that returns 0 also ends the loop. An IOException keeps the bytes read so
            // far, so the text ends there.
            while ((n = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
        }
        ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
        // Dropped, so only the copy inside in stays referenced while decoding.
        bytes = null;

        try {
            int signature = CodePointReader.readSignature(in);
            // Rewinds to the stream start, where the default mark of a ByteArrayInputStream sits,
            // then skips only the signature bytes.
            in.reset();
            in.skip(CodePointReader.getSignatureLength(signature));
            CodePointReader decoder = CodePointReader.createForSignature(signature);
            if (decoder == null) {
                // No decoder for the signature read: the default one is used.
                decoder = CodePointReader.createForSignature(0x2222);
            }
            for (;;) {
                int c;
                try {
                    c = decoder.readCodePoint(in);
                } catch (UTFDataFormatException e) {
                    // not valid UTF: the bytes of this character and all after it are ISO-8859-1
                    int[] raw = decoder.getTable();
                    // The bytes the failed decoder took for the bad character end at -1. Each is
                    // appended as one character.
                    for (int i = 0; raw[i] != -1; i++) {
                        append(raw[i]);
                    }
                    // All remaining bytes go through this decoder. continue skips the end test, so
                    // the next readCodePoint reports the end.
                    decoder = CodePointReader.createForSignature(0x1111);
                    continue;
                }
                if (c == -1) {
                    break;
                }
                append(c);
            }
        } catch (IOException e) {
        }
        // A text ending in a line break gives no empty last line, and an empty text gives 0 lines.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        line.setLength(0);
    }

    /**
     * Adds a character (a Unicode code point) to the text.
     */
    private final void append(int c) {
        // An LF straight after a CR is the second half of CR LF and ends no second line.
        if (c == '\n' && afterCr) {
            afterCr = false;
            return;
        }
        afterCr = c == '\r';
        if (c == '\n' || c == '\r') {
            lines.addElement(line.toString());
            line.setLength(0);
        } else if (c >= 0x10000) {
            // Split into a surrogate pair: 0xD7C0 + (c >> 10) equals 0xD800 + ((c - 0x10000) >>
            // 10). U+1F600 gives 0xD83D, 0xDE00.
            line.append((char) (0xD7C0 + (c >> 10)));
            line.append((char) (0xDC00 | (c & 0x3FF)));
        } else {
            line.append((char) c);
        }
    }
}
