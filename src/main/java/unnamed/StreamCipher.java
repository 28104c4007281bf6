/*
 * Both constructors prime the three keys with the password; the first then decrypts a supplied
 * 12-byte header in place, and the second builds and encrypts one. After that, bytes must pass
 * through decrypt, decryptRange or encrypt in stream order, since each call advances the keys with
 * the plaintext byte.
 */
package unnamed;

import java.util.Random;

/** PKWARE traditional ZIP encryption: its three keys, the 12-byte encryption header, decryption and encryption. */
public class StreamCipher
{
    private byte[] buffer;
    
    public StreamCipher(final byte[] password, final byte[] header)
    {
        initState();
        buffer = header;
        for (int i = 0; i < password.length; i++)
            updateState(password[i]);
        decryptBytes(buffer);
    }
    
    public StreamCipher(final byte[] password, short checkValue)
    {
        initState();
        final Random rand = new Random();
        buffer = new byte[12];
        // Bytes 10 and 11 hold the check value, low byte first; bytes 0 to 9 are random.
        buffer[11] = (byte) (checkValue >>> 8);
        buffer[10] = (byte) (checkValue & 0xFF);
        for (int i = 0; i < 10; i++)
            buffer[i] = (byte) rand.nextInt();
        
        for (int i = 0; i < password.length; i++)
            updateState(password[i]);
        for (int i = 0; i < 12; i++)
            buffer[i] = encrypt(buffer[i]);
    }
    
    public final byte[] getBuffer()
    {
        return buffer;
    }
    
    public final int decrypt(final int encrypted)
    {
        // The key byte is taken before the keys advance, and the keys advance with the plaintext,
        // as in encrypt, so both directions stay in step.
        final int plain = encrypted ^ nextKeyByte();
        updateState((byte) plain);
        return plain & 0xFF;
    }
    
    public final void decryptBytes(final byte[] data)
    {
        decryptRange(data, 0, data.length);
    }
    
    public final void decryptRange(final byte[] data, int offset, final int length)
    {
        byte b;
        for (int i = 0; i < length; i++)
        {
            data[offset] = b = (byte) (data[offset] ^ nextKeyByte());
            updateState(b);
            offset++;
        }
    }
    
    public final byte encrypt(final byte plain)
    {
        final byte keyByte = nextKeyByte();
        updateState(plain);
        return (byte) (plain ^ keyByte);
    }
    
    private int key0;
    private int key1;
    private int key2;
    
    private final void updateState(byte b)
    {
        key0 = Crc32.updateCrc(key0, b);
        key1 = ((key1 + (key0 & 0xFF)) * 134775813) + 1;
        key2 = Crc32.updateCrc(key2, (byte) (key1 >>> 24));
    }
    
    private final byte nextKeyByte()
    {
        // Uses only the low 16 bits of key2, with bit 1 forced on; bits 8 to 15 of the product
        // become the key byte.
        final short temp = (short) (key2 | 2);
        return (byte) ((temp * (temp ^ 1)) >>> 8);
    }
    
    private final void initState()
    {
        key0 = 305419896;
        key1 = 591751049;
        key2 = 878082192;
    }
}
