/*
 * Wraps a 16-bit ZIP flag word in an int, with accessors that test or rewrite single bits and
 * leave the others as they were.
 */
package unnamed;

/** The general purpose bit flag of a ZIP header: encrypted, deflate option, data descriptor, strong encryption, UTF-8 names. */
final class ZipFlags {
	private int bits;
	public ZipFlags() {}
	public ZipFlags(short bits) {
		// Masking drops sign extension, so (short) 0x8000 is kept as 0x8000.
		this.bits = bits & 0xFFFF;
	}
	public final short toShort() {
		return (short) this.bits;
	}
	public final boolean isEncrypted() {
		return (this.bits & 1) != 0;
	}
	public final void setEncrypted(boolean on) {
		this.bits = (this.bits & ~1) | (on ? 1 : 0) << 0;
	}
	public final int getMode() {
		// Bits 1 and 2 read as a number from 0 to 3; e.g. bits 0x0006 give 3.
		return (this.bits & 6) >>> 1;
	}
	public final void setMode(int mode) {
		// Expects 0 to 3, since the value is shifted without masking; 2 becomes 0x0004.
		this.bits = (this.bits & ~6) | mode << 1;
	}
	public final boolean hasDataDescriptor() {
		return (this.bits & 8) != 0;
	}
	public final void setHasDataDescriptor(boolean on) {
		this.bits = (this.bits & ~8) | (on ? 1 : 0) << 3;
	}
	public final boolean isStrongEncryption() {
		return (this.bits & 0x0040) != 0;
	}
	public final boolean isUtf8() {
		return (this.bits & 0x0800) != 0;
	}
	public final void setUtf8(boolean on) {
		this.bits = (this.bits & ~0x0800) | (on ? 1 : 0) << 11;
	}
	public final boolean isDirectoryEncrypted() {
		return (this.bits & 0x2000) != 0;
	}
}
