/*
 * Decodes one big-endian 32-bit value from four stream bytes, recording each byte read, plus a -1
 * end marker, in the inherited table; end of stream at any of the four reads returns -1.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class IntStreamReader
    extends CodePointReader
{

    public IntStreamReader()
    {
    }

    // Reads a big-endian int, recording every byte read and a closing -1 marker in the table
    public final int readCodePoint(InputStream inputstream)
        throws IOException
    {
        // Reset so the first pre-increment writes slot 0; the bytes 00 01 02 03 yield 66051.
        index = -1;
        try
        {
            int i;
            int j;
            int k;
            int l;
            table[++index] = i = inputstream.read();
            if(i == -1)
                return -1;
            table[++index] = j = inputstream.read();
            if(j == -1)
                return -1;
            table[++index] = k = inputstream.read();
            if(k == -1)
                return -1;
            table[++index] = l = inputstream.read();
            if(l == -1)
                return -1;
            return i << 24 | j << 16 | k << 8 | l;
        }
        finally
        {
            table[++index] = -1;
        }
    }
}
