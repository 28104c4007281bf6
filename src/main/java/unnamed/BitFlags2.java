package unnamed;

final class BitFlags2 {
    
    public BitFlags2() {}
    
    public BitFlags2(byte source) {
        this.bits = source;
    }
    
    public final byte getBits() {
        return bits;
    }
    
    public final boolean isBit0() {
        return getBit(0);
    }
    
    public final boolean isBit1() {
        return getBit(1);
    }
    
    public final boolean isBit2() {
        return getBit(2);
    }
    
    public final boolean isBit3() {
        return getBit(3);
    }
    
    public final void setBit3(boolean value) {
        setBit(3, value);
    }
    
    public final boolean isBit4() {
        return getBit(4);
    }
    
    public final void setBit4(boolean value) {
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
        bits = (byte)((bits & ~mask) | (value ? mask : 0));
    }
    private byte bits;
}
