package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * LSB-first bit reader over a DEFLATE stream. FastHuffmanBlock and OutputWindow work on its
 * fields directly, so the buffer is refilled whole and read two bytes at a time.
 */
final class BitInputStream {

    /**
     * BIT_MASKS[n] has the lowest n bits set, for n from 0 to 16.
     */
    static final int[] BIT_MASKS = {0x0000, 0x0001, 0x0003, 0x0007, 0x000F, 0x001F, 0x003F, 0x007F, 0x00FF,
            0x01FF, 0x03FF, 0x07FF, 0x0FFF, 0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF};

    final InputStream input;
    final byte[] buffer = new byte[4096];
    /**
     * bitBuffer holds bitCount unread bits, the next bit lowest.
     */
    int bufferPos, bytesRead, totalBytes, bitBuffer, bitCount;

    BitInputStream(InputStream input) {
        if (input == null) {
            throw new NullPointerException("BitInputStream->Constructor) Given InputStream is null!");
        }
        this.input = input;
    }

    /** Reads n (at most 16) bits; an early end of the stream is thrown as an undeclared IOException. */
    final int readBits(int n) {
        // With n at most 16, bitCount is at most 15 here, so after a refill it is at most 31 and
        // still fits an int.
        if (bitCount < n) {
            refill();
        }
        int value = bitBuffer & BIT_MASKS[n];
        bitBuffer >>>= n;
        bitCount -= n;
        return value;
    }

    /** Adds 16 bits to the bit buffer, reading the next buffer when this one is used up. */
    final void refill() {
        try {
            if (bufferPos >= bytesRead) {
                bytesRead = input.read(buffer);
                if (bytesRead <= 0) {
                    throw new IOException("BitInputStream->readBits) Unexpected end of DEFLATE stream reached.");
                }
                totalBytes += bytesRead;
                bufferPos = 0;
            }
        } catch (Throwable t) {
            throw ZipUtils.<RuntimeException>rethrow(t);
        }
        // Two bytes, little-endian, go above the bits already held. Example: bytes 0x34 0x12 with
        // bitCount 3 add 0x1234 << 3.
        bitBuffer |= (buffer[bufferPos++] & 255 | (buffer[bufferPos++] & 255) << 8) << bitCount;
        bitCount += 16;
    }

    final int getBitCount() {
        return bitCount;
    }

    /** Drops the bits up to the next byte boundary. */
    final void alignToByte() {
        // Example: bitCount 13 drops 5 bits and leaves 8.
        int drop = bitCount % 8;
        bitBuffer >>>= drop;
        bitCount -= drop;
    }

    /** Number of input bytes consumed, partial byte included. */
    final int getBytePosition() {
        // Subtracts the bytes not yet taken from the buffer and the whole bytes still in
        // bitBuffer. Example: totalBytes 4096, bytesRead 4096, bufferPos 10 and bitCount 12 give
        // 4096 - 4086 - 1 = 10.
        return totalBytes - (bytesRead - bufferPos) - (bitCount >> 3);
    }
}
