/*
 * Wraps one flag byte and reads or sets single bits in it; only the name and comment bits have
 * setters.
 */
package unnamed;

/** The FLG byte of a GZIP header (RFC 1952): text, header CRC, extra field, name, comment; bit 5 marks an encrypted file. */
final class GzipFlags {
    
    /**
     * Starts with every bit clear.
     */
    public GzipFlags() {}
    
    public GzipFlags(byte source) {
        this.bits = source;
    }
    
    public final byte getBits() {
        return bits;
    }
    
    public final boolean isText() {
        return getBit(0);
    }
    
    public final boolean hasHeaderCrc() {
        return getBit(1);
    }
    
    public final boolean hasExtra() {
        return getBit(2);
    }
    
    public final boolean hasName() {
        return getBit(3);
    }
    
    public final void setHasName(boolean value) {
        setBit(3, value);
    }
    
    public final boolean hasComment() {
        return getBit(4);
    }
    
    public final void setHasComment(boolean value) {
        setBit(4, value);
    }

    public final boolean isEncrypted() {
        return getBit(5);
    }
    
    // -- Private implementation
    private final boolean getBit(int index) {
        return (bits & (1 << index)) != 0;
    }
    
    private final void setBit(int index, boolean value) {
        int mask = 1 << index;
        // Clears the bit and then ORs it back in when value is true; e.g. bits 0x08 with setBit(4,
        // true) gives 0x18, and a following setBit(3, false) gives 0x10.
        bits = (byte)((bits & ~mask) | (value ? mask : 0));
    }
    private byte bits;
}
