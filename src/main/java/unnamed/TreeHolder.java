/*
 * Adds DEFLATE parameters to a Huffman tree and provides the two steps that build dynamic trees.
 * readLengths decodes a run of code lengths with a code-length tree, expanding repeat codes 16, 17
 * and 18 as in RFC 1951. loadFromArray turns a slice of those lengths into HuffmanCode symbols and
 * builds the lookup table.
 */
package unnamed;

import java.io.IOException;

class TreeHolder extends HuffmanTree {

    // The DEFLATE constants (length and distance bases)
    protected final DeflateParams params;

    public TreeHolder(DeflateParams params, int numSymbols, int maxCodeLength) {
        super(numSymbols, maxCodeLength);
        this.params = params;
    }

    // Utility function to (re-)read the (nested) code lengths.
    protected static final int[] readLengths(BitInputStream bitStream, CodeLengthTree ccl, int offset, int length) throws IOException {
        // Check input
        if (bitStream == null) {
            throw new NullPointerException("TreeHolderData->readLengthsFromStream) Input bitstream is null!");
        } else if (ccl == null) {
            throw new NullPointerException("TreeHolderData->readLengthsFromStream) Input TreeHolderLenghts (ccl) is null!");
        }
        // Reset variables and array
        int[] lengths = new int[(offset + length)];
        // The new array starts filled with zeros, so codes 17 and 18 only move n forward; the loop
        // ends with n exactly at the array length because every jump is bounds-checked first.
        int n = 0;
        while (n < lengths.length) {
            int val = ccl.readSymbol(bitStream);
            switch (val) {
                // Code 16 copies the previous length 3 to 6 times: for n = 5 and 2 extra bits of
                // value 2, lengths[4] is written to indexes 5 to 9 and n becomes 10.
                case 16:
                    {
                        // Is this the first value of the list? Thorw excepiton, if yes
                        if (n == 0) {
                            // At index 0 there is no previous length to repeat.
                            throw new IOException("TreeHolderData->readLengthsFromStream) Can't obtain previous code length value (code=16, cur=0).");
                        }

                        // Read skip bits
                        int skipBits = bitStream.readBits(2);

                        // Skip and store previous value
                        int requiredLength = n + skipBits + 3;
                        // Checked before writing, so an oversized run raises an IOException
                        // instead of writing past the array; a run ending exactly at the end is
                        // allowed.
                        if (requiredLength > lengths.length) {
                            throw new IOException(new StringBuffer().append("TreeHolderData->readLengthsFromStream) Excessive jump found (code=16, size=").append(Integer.toString(3 + skipBits)).append(", cur=").append(Integer.toString(n)).append(", total_entries=").append(Integer.toString(lengths.length)).append(").").toString());
                        }
                        int repeatValue = lengths[n - 1];
                        for (int i = 0; i < (skipBits + 3); i++) {
                            lengths[n++] = repeatValue;
                        }

                        break;
                    }

                // Code 17 leaves 3 to 10 zeros, taken from 3 extra bits.
                case 17:
                    {
                        // Skip, read skip bits
                        int skipBits = bitStream.readBits(3);
                        int requiredLength = n + skipBits + 3;
                        if (requiredLength > lengths.length) {
                            throw new IOException(new StringBuffer().append("TreeHolderData->readLengthsFromStream) Excessive jump found (code=17, size=").append(Integer.toString(3 + skipBits)).append(", cur=").append(Integer.toString(n)).append(", total_entries=").append(Integer.toString(lengths.length)).append(").").toString());
                        }
                        n += 3 + skipBits;
                        break;
                    }

                // Code 18 leaves 11 to 138 zeros, taken from 7 extra bits.
                case 18:
                    {
                        // Skip, read skip bits
                        int skipBits = bitStream.readBits(7);
                        int requiredLength = n + skipBits + 11;
                        if (requiredLength > lengths.length) {
                            throw new IOException(new StringBuffer().append("TreeHolderData->readLengthsFromStream) Excessive jump found (code=18, size=").append(Integer.toString(11 + skipBits)).append(", cur=").append(Integer.toString(n)).append(", total_entries=").append(Integer.toString(lengths.length)).append(").").toString());
                        }
                        n += 11 + skipBits;
                        break;
                    }

                default:
                    {
                        // Any other symbol is stored as a literal length.
                        lengths[n++] = val;
                    }
            } // End of switch()
        } // End of while()
        // The result holds offset + length entries in one array, which loadFromArray can read in
        // slices through its offset and length arguments.
        return lengths;
    }

    // Utility function to read an array to the huffman tree structure overwriting
    // (plus length<=data_array.length) Symbols.
    protected static final void loadFromArray(TreeHolder sourceData, int sourceArray[], int arrayStartOffset, int arrayLength) {
        // Check input
        if (sourceData == null) {
            throw new NullPointerException("TreeHolderData->loadFromArray) Input TreeHolderData is null!");
        } else if (sourceArray == null) {
            throw new NullPointerException("TreeHolderData->loadFromArray) Input array is null!");
        } else if (arrayStartOffset < 0) {
            throw new IllegalArgumentException("TreeHolderData->loadFromArray) Negative offset given.");
        } else if (arrayLength <= 0) {
            throw new IllegalArgumentException("TreeHolderData->loadFromArray) Negative or zero length given.");
        } else if ((arrayStartOffset + arrayLength) > sourceArray.length) {
            throw new IllegalArgumentException("TreeHolderData->loadFromArray) Offset+length index exceed array length.");
        } else if (arrayLength > sourceData.symbols.length) {
            throw new IllegalArgumentException(new StringBuffer().append("TreeHolderData->loadFromArray) Symbols in the DataTreeHolder are insufficient (").append(Integer.toString(arrayLength)).append(" > ").append(Integer.toString(sourceData.symbols.length)).append(").").toString());
        }
        // Load data to symbols in the object
        int i = 0;
        while (i < arrayLength) {
            // Check if symbol exists, jump otherwise
            if (sourceArray[arrayStartOffset] > 0) {
                // Symbol numbers restart at 0 for each slice: with arrayStartOffset 286,
                // sourceArray[286] becomes symbol 0. A zero length leaves its symbol slot
                // untouched.
                sourceData.symbols[i] = new HuffmanCode(i, sourceArray[arrayStartOffset]);
            }
            i++;
            arrayStartOffset++;
        }
        // Build table with the data loaded
        sourceData.buildTable();
    }

}
