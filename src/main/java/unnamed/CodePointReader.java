/*
 * Chooses a code-point reader from the first bytes of a stream. readSignature consumes up to four
 * bytes and turns them into a signature code. createForSignature maps that code to a reader
 * subclass, or to null for 0 or an unknown code. getSignatureLength tells how many of the consumed
 * bytes the signature covers.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class CodePointReader
{
    /**
     * Sixteen slots, each set to -1 by the constructor; getTable hands out this same array, not a
     * copy.
     */
    protected int[] table;
    
    protected int index;
    
    public final int[] getTable()
    {
        return table;
    }
    
    /**
     * Default implementation; returns -1.
     */
    public int readCodePoint(InputStream in) throws IOException
    {
        return -1;
    }
    
    public final static CodePointReader createForSignature(int signature)
    {
        CodePointReader r;
        switch (signature)
        {
            case 0xAAAA3333:
                r = new Utf16LeReader();
                break;
            case 0xAAAA4444:
                r = new LittleEndianIntReader();
                break;
            case 0xBBBB3333:
                r = new Utf16Reader();
                break;
            case 0xBBBB4444:
                r = new IntStreamReader();
                break;
            case 0x1111:
                r = new ByteReader();
                break;
            case 0x2222:
                r = new Utf8CharReader();
                break;
            default:
                r = null;
                break;
        }
        return r;
    }
    
    public final static int getSignatureLength(int signature)
    {
        // Only the low 16 bits count, so 0xAAAA3333 and 0xBBBB3333 both give 2, while 0x1111 and 0
        // give 0.
        switch (signature & 0xFFFF)
        {
            case 0x2222:
                return 3;
            case 0x3333:
                return 2;
            case 0x4444:
                return 4;
            default:
                return 0;
        }
    }
    
    public final static int readSignature(InputStream in) throws IOException
    {
        byte[] b = new byte[4];
        int read = in.read(b);
        if (read > 0)
        {
            // Bytes are packed with the first byte lowest, so bytes EF BB BF arrive as 0xBFBBEF in
            // the low 24 bits.
            int i = ((b[3] & 0xFF) << 24) | ((b[2] & 0xFF) << 16) | ((b[1] & 0xFF) << 8)
                    | (b[0] & 0xFF);
            // The four-byte checks come first: bytes FF FE 00 00 would also pass the two-byte test
            // below, but they return 0xAAAA4444 here.
            if (read == 4 && i == 0xFEFF)
                return 0xAAAA4444;
            if (read == 4 && i == 0xFFFE0000)
                return 0xBBBB4444;
            if (read >= 3 && (i & 0xFFFFFF) == 0xBFBBEF)
                return 0x2222;
            if (read >= 2 && (i & 0xFFFF) == 0xFEFF)
                return 0xAAAA3333;
            if (read >= 2 && (i & 0xFFFF) == 0xFFFE)
                return 0xBBBB3333;
        }
        return 0;
    }
    
    protected CodePointReader()
    {
        super();
        table = new int[16];
        for (int i = 0; i < 16; i++)
            table[i] = -1;
    }
}
