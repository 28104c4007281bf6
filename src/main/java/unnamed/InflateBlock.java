/*
 * Base type for one DEFLATE block. create() reads the block header bits from the BitInputStream
 * and returns the matching subclass, which then decodes into an OutputWindow. The final-block flag
 * and the type are fixed at construction. done starts false and is set only by markDone(); nothing
 * clears it.
 */
package unnamed;

import java.io.IOException;

abstract class InflateBlock {
	protected final DeflateParams constants;
	protected final BitInputStream input;
	protected final FlaggedCounter counter;
	private final boolean last;
	private final int type;
	private boolean done;

	/**
	 * Checks all three arguments before any bits are consumed. Then it reads one bit for the final
	 * flag and two bits for the type: 0 gives a stored block, 1 and 2 give a Huffman block, and 3
	 * is rejected.
	 */
	public static final InflateBlock create(DeflateParams constants, BitInputStream input, FlaggedCounter counter) {
		try {
			int reservedType = 3;
			if (constants == null) {
				throw new NullPointerException("Block->prepare) Given DEFLATE constants are null!");
			} else if (input == null) {
				throw new NullPointerException("Block->prepare) Given InputBitStream is null!");
			} else if (counter == null) {
				throw new NullPointerException("Block->prepare) Given InflateThread is null!");
			} else {
				boolean isLast = input.readBits(1) != 0;
				int blockType = input.readBits(2);
				if (blockType == 3) {
					throw new IOException("Block->prepare) Invalid block type header found (" + Integer.toString(reservedType) + ").");
				} else {
					InflateBlock block = null;
					switch (blockType) {
						case 0:
							block = new StoredBlockDecoder(constants, input, counter, isLast, blockType);
							break;
						case 1:
						case 2:
							block = new FastHuffmanBlock(constants, input, counter, isLast, blockType);
					}

					return block;
				}
			}
		} catch (Throwable thrown) {
			// Passes the caught exception on unchanged, so the IOException for type 3, or one from
			// readBits, leaves without a throws clause. rethrow never returns; the throw here only
			// meets Java's return rules.
			throw rethrow(thrown);
		}
	}

	public InflateBlock(DeflateParams constants, BitInputStream input, FlaggedCounter counter, boolean last, int type) {
		this.constants = constants;
		this.input = input;
		this.counter = counter;
		this.last = last;
		this.type = type;
	}

	public final boolean isFinal() {
		return last;
	}

	public final int getType() {
		return type;
	}

	public final boolean isDone() {
		return done;
	}

	public final void markDone() {
		done = true;
	}

	public abstract void decode(OutputWindow output) throws InterruptedException;

	// Rethrows any exception, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
