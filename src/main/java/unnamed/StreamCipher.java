package unnamed;

import java.util.Random;

public class StreamCipher
{
    private byte[] buffer;
    
    public StreamCipher(final byte[] exchangeBuffer, final byte[] headerBuffer)
    {
        initState();
        buffer = headerBuffer;
        for (int i = 0; i < exchangeBuffer.length; i++)
            updateState(exchangeBuffer[i]);
        cryptBytes(buffer);
    }
    
    public StreamCipher(final byte[] mk, short pid)
    {
        initState();
        final Random rand = new Random();
        buffer = new byte[12];
        buffer[11] = (byte) (pid >>> 8);
        buffer[10] = (byte) (pid & 0xFF);
        for (int i = 0; i < 10; i++)
            buffer[i] = (byte) rand.nextInt();
        
        for (int i = 0; i < mk.length; i++)
            updateState(mk[i]);
        for (int i = 0; i < 12; i++)
            buffer[i] = cryptByte(buffer[i]);
    }
    
    public final byte[] getBuffer()
    {
        return buffer;
    }
    
    public final int cryptInt(final int plain)
    {
        final int cipher = plain ^ nextKeyByte();
        updateState((byte) cipher);
        return cipher & 0xFF;
    }
    
    public final void cryptBytes(final byte[] data)
    {
        cryptRange(data, 0, data.length);
    }
    
    public final void cryptRange(final byte[] data, int offset, final int length)
    {
        byte b;
        for (int i = 0; i < length; i++)
        {
            data[offset] = b = (byte) (data[offset] ^ nextKeyByte());
            updateState(b);
            offset++;
        }
    }
    
    public final byte cryptByte(final byte plain)
    {
        final byte keyByte = nextKeyByte();
        updateState(plain);
        return (byte) (plain ^ keyByte);
    }
    
    private int seedA;
    private int seedB;
    private int seedC;
    
    private final void updateState(byte b)
    {
        seedA = Crc32.updateCrc(seedA, b);
        seedB = ((seedB + (seedA & 0xFF)) * 134775813) + 1;
        seedC = Crc32.updateCrc(seedC, (byte) (seedB >>> 24));
    }
    
    private final byte nextKeyByte()
    {
        final short temp = (short) (seedC | 2);
        return (byte) ((temp * (temp ^ 1)) >>> 8);
    }
    
    private final void initState()
    {
        seedA = 305419896;
        seedB = 591751049;
        seedC = 878082192;
    }
}
