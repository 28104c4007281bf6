/*
 * Sends AT command lines to a stream and reads the modem's reply until it ends with a known final
 * result code. writeLine ends each command with a carriage return and flushes it. readResponse
 * gathers the reply one byte at a time and tests each CRLF-terminated line with isResultCode. It
 * stops at the first match or at end of stream. extractLastLine then takes the last complete line
 * out of such a reply. All members are static, and the only shared data is the constant code
 * table.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ATCommands {
    /**
     * Each trimmed reply line is compared with these case-insensitively, and a match ends
     * readResponse.
     */
    private static final String[] RESULT_CODES = new String[]{
            "OK",           //$NON-NLS-1$
            "ERROR",        //$NON-NLS-1$
            "CONNECT",      //$NON-NLS-1$
            "RING",         //$NON-NLS-1$
            "BUSY",         //$NON-NLS-1$
            "NO ANSWER",    //$NON-NLS-1$
            "NO CARRIER",   //$NON-NLS-1$
            "NO DIALTONE",  //$NON-NLS-1$
    };

    private static final int CRLF_LENGTH = "\r\n".length();    //$NON-NLS-1$

    public static final void writeLine(OutputStream out, String str) throws IOException {
        if (out != null && str != null) {
            // A carriage return is added only when missing, so "AT" is sent as "AT\r" and "AT\r"
            // is sent unchanged. Nothing is written when the stream or the string is null.
            out.write(
                    (str.endsWith("\r") ? str : str + "\r").getBytes() //$NON-NLS-1$ //$NON-NLS-2$
            );
            out.flush();
        }
    }

    public static final String readResponse(InputStream i) throws IOException {
        if (i == null) return null;
        StringBuffer b = new StringBuffer();
        int pos = 0;
        boolean end = false;
        while (!end) {
            int r = i.read();
            if (r != -1) {
                // Each byte becomes one char, so multibyte text is not decoded.
                char c = (char)r;
                b.append(c);
                // CRLF_LENGTH - 1 is 1, so this tests for the '\n' of a CRLF.
                if (c == "\r\n".charAt(CRLF_LENGTH - 1)) {
                    int len = b.length();
                    // A line closes only when its '\n' follows a '\r', and pos marks where the
                    // current line starts. For "AT\r\r\nOK\r\n", the first close gives "AT\r"
                    // trimmed to "AT", which is not a result code, and pos becomes 5. The second
                    // close gives "OK", which ends the read.
                    if (len >= CRLF_LENGTH && b.charAt(len - CRLF_LENGTH) == "\r\n".charAt(0)) {
                        end = isResultCode(b.toString().substring(pos, len - CRLF_LENGTH).trim());
                        pos = len;
                    }
                }
            } else {
                // At end of stream, whatever has been read is returned, even with no result code.
                end = true;
            }
        }
        return b.toString();
    }

    public static final String extractLastLine(String str) {
        if (str != null && str.endsWith("\r\n")) {
            // ket is the index of the final CRLF, and the loop scans back for the CRLF before it.
            // For "\r\nOK\r\n", ket is 4 and i stops at 0, giving "OK". "OK\r\n" has no earlier
            // CRLF, so it gives null.
            int ket = str.length() - CRLF_LENGTH;
            int i = ket - 1;
            while (i >= 0 && !str.startsWith("\r\n", i)) {
                i--;
            }
            return i >= 0 ? str.substring(i + CRLF_LENGTH, ket).trim() : null;
        }
        return null;
    }

    private static final boolean isResultCode(String str) {
        for (int i = 0; i < RESULT_CODES.length; i++) {
            if (RESULT_CODES[i].equalsIgnoreCase(str)) {
                return true;
            }
        }
        return false;
    }
}
