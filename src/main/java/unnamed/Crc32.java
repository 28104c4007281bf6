/*
 * Computes a table-driven 32-bit CRC over bytes, one table lookup per byte. The table is built
 * once for the class. Each instance keeps a running value that update inverts before and after
 * each pass, so getValue can be read between calls and returns it as an unsigned long.
 */
package unnamed;

public final class Crc32 {
  private static final int[] CRC_TABLE;
  private int initialValue;
  private int crc;

  static {
    CRC_TABLE = new int[256];
    // Each entry is its index shifted right eight times, with the constant XORed in whenever a 1
    // bit drops off.
    for (int i = 0; i < 256; ++i) {
      int c = i;
      int k = 8;
      while (--k >= 0) {
        if ((c & 0x1) != 0x0) {
          c = (int) 0xEDB88320 ^ c >>> 1;
        } else {
          c >>>= 1;
        }
      }
      Crc32.CRC_TABLE[i] = c;
    }
  }

  public Crc32() {
    this(0);
  }

  public Crc32(int initialValue) {
    this.initialValue = initialValue;
    this.crc = this.initialValue;
  }

  public final long getValue() {
    return this.crc & 0xFFFFFFFFL;
  }

  /**
   * Raw table step without the inversion that update applies, so callers keep their own register.
   * A negative byte is sign-extended before the XOR, but the mask keeps only the low eight bits,
   * so the index stays within 0..255.
   */
  public static final int updateCrc(int crc, byte b) {
    return Crc32.CRC_TABLE[(crc ^ b) & 0xFF] ^ crc >>> 8;
  }

  public final void update(byte b) {
    int crc = ~this.crc;
    this.crc = ~(Crc32.CRC_TABLE[(crc ^ b) & 0xFF] ^ crc >>> 8);
  }

  public final void update(byte[] buffer) {
    this.update(buffer, 0, buffer.length);
  }

  public final void update(byte[] buffer, int length) {
    this.update(buffer, 0, length);
  }

  public final void update(byte[] buffer, int offset, int length) {
    int crc = ~this.crc;
    while (--length >= 0) {
      crc = (Crc32.CRC_TABLE[(crc ^ buffer[offset++]) & 0xFF] ^ crc >>> 8);
    }
    this.crc = ~crc;
  }
}
