/*
 * Builds and reads a canonical Huffman code. Subclasses fill symbols with code lengths, then
 * buildTable assigns the codes and fills a table of 2^max entries. After that, readSymbol decodes
 * one symbol with a single lookup.
 */
package unnamed;

/**
 * A canonical Huffman code (RFC 1951 3.2.2) with a lookup table indexed by the next
 * maxCodeLength input bits (codes are stored bit-reversed, as they come LSB-first).
 */
class HuffmanTree {
    protected final HuffmanCode[] symbols;
    HuffmanCode[] table;
    int maxCodeLength;

    HuffmanTree(int numSymbols, int maxLen) {
        symbols = new HuffmanCode[numSymbols];
        maxCodeLength = maxLen;
    }

    final void buildTable() {
        int[] count = new int[16];
        int max = 0;
        for (int i = 0; i < symbols.length; i++) {
            if (symbols[i] != null) {
                count[symbols[i].length]++;
                max = Math.max(max, symbols[i].length);
            }
        }
        int[] next = new int[16];
        for (int len = 1, code = 0; len < 16; len++) {
            // The first code of each length is (first code of len-1 + count of len-1) << 1. For
            // the fixed literal tree, the 24 codes of length 7 give next[8] = 48.
            code = (code + count[len - 1]) << 1;
            next[len] = code;
        }
        maxCodeLength = max;
        table = new HuffmanCode[1 << max];
        for (int i = 0; i < symbols.length; i++) {
            HuffmanCode c = symbols[i];
            if (c != null) {
                int code = next[c.length]++;
                for (int b = 0; b < c.length; b++) {
                    // The code is stored bit-reversed because input bits arrive least significant
                    // first: 0b0011 of length 4 becomes 0b1100.
                    c.code |= (code >>> b & 1) << (c.length - 1 - b);
                }
                // Every index whose low c.length bits equal the reversed code maps to c, so the
                // peeked bits beyond the code do not matter.
                for (int j = c.code; j < table.length; j += 1 << c.length) {
                    table[j] = c;
                }
            }
        }
    }

    final int readSymbol(BitInputStream in) {
        if (in.bitCount < maxCodeLength) {
            in.refill();
        }
        HuffmanCode c = table[in.bitBuffer & BitInputStream.BIT_MASKS[maxCodeLength]];
        // Only the code's own length is consumed; the other peeked bits stay for the next symbol.
        in.bitBuffer >>>= c.length;
        in.bitCount -= c.length;
        return c.symbol;
    }
}
