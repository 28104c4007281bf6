/*
 * Packs bit fields into bytes, least significant bit first, and collects them in a 4096-byte
 * buffer that is written to the wrapped stream when full. flush must be called at the end to emit
 * the last partial byte, zero-padded, along with any buffered bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class BitOutputStream
{
    protected final OutputStream out;
    protected int bitCount;
    protected int bitBuffer;
    protected byte[] buffer;
    protected int bufferPos;

    public BitOutputStream(final OutputStream out)
    {
        if (out == null)
        {
            throw new NullPointerException("BitOutputStream->Constructor) Given OutputStream is null!");
        }
        this.out = out;
        this.buffer = new byte[4096];
    }

    public final void writeBits(final int bits, final int count) throws IOException
    {
        // Bits are ORed in unmasked, so bits must have nothing set at or above count. Example:
        // writeBits(5, 3) then writeBits(1, 1) leaves bitBuffer at 13 with bitCount 4.
        bitBuffer |= (bits << bitCount);
        bitCount += count;
        while (bitCount >= 8)
        {
            this.buffer[this.bufferPos] = (byte) (bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
            if (++bufferPos >= 4096)
            {
                this.out.write(buffer);
                bufferPos = 0;
            }
        }
    }

    public final void flush() throws IOException
    {
        // write out any pending partial byte
        if (bitCount > 0)
        {
            buffer[bufferPos++] = (byte) (bitBuffer & 0xFF);
            bitBuffer = 0;
            bitCount = 0;
        }
        if (bufferPos > 0)
        {
            this.out.write(buffer, 0, bufferPos);
            bufferPos = 0;
        }
        this.out.flush();
    }
}
