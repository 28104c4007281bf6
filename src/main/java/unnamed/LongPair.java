package unnamed;

/*******************************************************************************
 * This is a class to collect two 64 bit values.
 */
final class LongPair {

	/**
	 * Public constructor.
	 */
	public LongPair(long first, long second) {
		
		this.first = first;
		this.second = second;
		this.derived = BlockUtil.alignTo512(second);
	}
	
	// internal values
	protected final long first;
	protected final long second;
	protected final long derived;

}
