package unnamed;

/*******************************************************************************
 * One data region of a sparse TAR file: its offset in the file, its length, and that length padded to 512 bytes.
 */
final class SparseRegion {

	/**
	 * Public constructor.
	 */
	public SparseRegion(long offset, long length) {
		
		this.offset = offset;
		this.length = length;
		// Example: a length of 1000 is padded to 1024.
		this.paddedLength = BlockUtil.alignTo512(length);
	}
	
	// internal values
	protected final long offset;
	protected final long length;
	protected final long paddedLength;

}
