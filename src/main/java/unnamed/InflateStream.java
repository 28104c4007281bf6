package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/*******************************************************************************
 * This class is an abstract inflater for DEFLATE data streams.
 */
public abstract class InflateStream {

	private final DeflateParams constants;
	private final BitInputStream input;
	private final FlaggedCounter counter;
	private final OutputWindow outputBuffer;
	private InflateBlock currentBlock;
	/**
	 * checksum and bytePosition are snapshots set only by reset, not live values.
	 */
	private long checksum;
	private int bytePosition;
	
	/*
	 * Default constructor.
	 */
	protected InflateStream(DeflateParams constants, InputStream datas) {

		// security checks
		if (constants == null) {
			throw new NullPointerException("Inflate->Constructor) Given DEFLATE constants are null!");
		}
		if (datas == null) {
			throw new NullPointerException("Inflate->Constructor) Given InputBitStream is null!");
		}

		// initialize inflate core
		this.constants = constants;
		this.counter = new FlaggedCounter();
		this.input = new BitInputStream(datas);
		this.outputBuffer = new OutputWindow(this.constants.getWindowSize());
	}

	/*
	 * Return checksum stored by the last reset.
	 */
	public final long getChecksum(){
		return checksum;
	}

	/*
	 * Return input position stored by the last reset.
	 */
	public final int getBytePosition() {
		return bytePosition;
	}

	/*
	 * Store checksum and input position, drop the current block.
	 */
	public final void reset() {

		// reset local fields 
		checksum = outputBuffer.getChecksum();
		// Both are captured before the block is dropped; the next inflate call reads a fresh block
		// header from the bit stream.
		bytePosition = input.getBytePosition();
		currentBlock = null;
	}

	/*
	 * Return amount of bytes inflated.
	 */
	public final int getBytesInflated() {
		return counter.getCount();
	}

	/*
	 * Mark the shared counter finished: the running inflate stops.
	 */
	public final void abort() {
		// The counter is shared with every block, and inflate checks it before each decode, so the
		// running call throws InterruptedException.
		counter.finish();
	}

	/*
	 * Inflate all data from the inflate stream.
	 */
	public final int inflateAll(OutputStream out)throws InterruptedException {
		// A target of Integer.MAX_VALUE means decode until the final block ends.
		return inflate(out, Integer.MAX_VALUE);
	}
	
	/*
	 * Inflate only given data from the inflate stream.
	 */
	public final int inflate(OutputStream out, int target)throws InterruptedException {

		// security checks
		if (target <= 0) return 0;
		
		// set current target
		outputBuffer.setOutput(out, target);
		
		// check reuse
		if (outputBuffer.pos < outputBuffer.flushed) {
			outputBuffer.flushWindow();
		}

		// inflate block per block
		while(outputBuffer.getPending() > 0) {

			// create a new block
			if (currentBlock == null || currentBlock.isDone()) {

				// check if no other block is needed
				if (currentBlock != null && currentBlock.isFinal()) {

					// stream ends!
					outputBuffer.flushWindow();
					// The stream ends only after a final block is done; the window is flushed so
					// its remaining bytes reach out.
					break;
					
				} else {
					currentBlock = InflateBlock.create(constants, input, counter);
				}
			}

			// check abort
			if (counter.isDone()) {
				// Checked after a block is created and before every decode, so an abort stops at
				// the next decode step.
				throw new InterruptedException("Aborted (Inflate)!");
			}

			// inflate current block
			currentBlock.decode(outputBuffer);
		}

		// inflating done!
		return target - outputBuffer.getPending();
	}

}
