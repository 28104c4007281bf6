package unnamed;

import java.io.IOException;

/**
 * Copies a stored, uncompressed deflate block into the output window in slices, as much as window
 * space allows on each call.
 */
final class StoredBlockDecoder extends InflateBlock {
    
    public StoredBlockDecoder(DeflateParams params,
                              BitInputStream input,
                              FlaggedCounter progress,
                              boolean isLastBlock,
                              int blockType) throws IOException {
        super(params,
              input,
              progress,
              isLastBlock,
              blockType);
        // The length header is consumed here, before the first decode call.
        remaining = readStoredLength();
    }
    
    public final void decode(OutputWindow outputBuffer) throws InterruptedException {
        try {
            // The constructor aligned the stream and read two 16-bit fields, so the stream must
            // still be on a byte boundary.
            if (input.getBitCount() % 8 != 0) {
                throw new IOException("Block_Stored->decode) BitInputStream is not aligned on a byte boundaries for this STORED block.");
            }
            // When available() reaches getPending() the window is flushed and decode returns to
            // continue later; otherwise the gap sets the slice size, for example 100 pending and
            // 40 available give 60, capped at remaining.
            int outputFree = outputBuffer.getPending();
            int sliceLen = outputBuffer.available();
            if (sliceLen >= outputFree) {
                outputBuffer.flushWindow();
                return;
            }
            sliceLen = outputFree - sliceLen;
            if (sliceLen > remaining) {
                // We cannot read more than the 'remaining' bytes of the stored part.
                sliceLen = remaining;
            }
            if(sliceLen > 0)
            {
                // Checked before each copy, so cancellation takes effect between slices.
                if (counter.isDone()) {
                    throw new InterruptedException("Aborted (Stored block)!");
                }
                outputBuffer.copyInput(input, sliceLen);
                this.counter.add(sliceLen);
                remaining -= sliceLen;
            }
            // If we no longer have stored data to read, this means that we will pass to the next block.
            if (remaining <= 0) {
                outputBuffer.fillBits(this.input);
                markDone();
            }
        }
        catch(Throwable e) {
            // Errors leave as unchecked exceptions, since decode only declares
            // InterruptedException.
            throw StoredBlockDecoder.<RuntimeException>rethrow(e);
        }
    }
    
    /**
     * RFC 1951, 3.2.4. Stored block
     * 
     * Reads the length of the stored data and its one's complement
     * and checks that they match.
     */
    private final int readStoredLength() throws IOException {
        // Skip the remaining bits up to the next byte boundary
        input.alignToByte();
        int length = input.readBits(16);
        // NLEN is inverted and masked back to 16 bits before the comparison; for example, LEN
        // 0x0005 pairs with NLEN 0xFFFA.
        int complement = ~input.readBits(16) & 0xffff;
        if (length != complement) {
            throw new IOException(new StringBuffer()
                .append("Block_Stored->readStoredInformations) Stored data length doesn't match (")
                .append(Integer.toString(length))
                .append(" != ")
                .append(Integer.toString(complement))
                .append(")!").toString());
        }
        return complement;
    }
    
    /**
     * This is the remainder of the stored block.
     */
    private int remaining;
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T)e;
    }
}
