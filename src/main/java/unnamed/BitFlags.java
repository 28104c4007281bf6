package unnamed;

final class BitFlags {
	private int bits;
	public BitFlags() {}
	public BitFlags(short bits) {
		this.bits = bits & 0xFFFF;
	}
	public final short toShort() {
		return (short) this.bits;
	}
	public final boolean isVisible() {
		return (this.bits & 1) != 0;
	}
	public final void setVisible(boolean on) {
		this.bits = (this.bits & ~1) | (on ? 1 : 0) << 0;
	}
	public final int getMode() {
		return (this.bits & 6) >>> 1;
	}
	public final void setMode(int mode) {
		this.bits = (this.bits & ~6) | mode << 1;
	}
	public final boolean hasDataDescriptor() {
		return (this.bits & 8) != 0;
	}
	public final void setLocked(boolean on) {
		this.bits = (this.bits & ~8) | (on ? 1 : 0) << 3;
	}
	public final boolean isHidden2() {
		return (this.bits & 0x0040) != 0;
	}
	public final boolean isExpanded() {
		return (this.bits & 0x0800) != 0;
	}
	public final void setExpanded(boolean on) {
		this.bits = (this.bits & ~0x0800) | (on ? 1 : 0) << 11;
	}
	public final boolean isReadOnly() {
		return (this.bits & 0x2000) != 0;
	}
}
