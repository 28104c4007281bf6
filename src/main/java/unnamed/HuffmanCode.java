package unnamed;

/** One symbol of a Huffman tree with its code length and (once built) its code, bit-reversed as it is sent LSB-first. */
final class HuffmanCode {
    final int symbol;
    final int length;
    /**
     * Starts at 0; buildTable ORs the reversed bits in, so it must run once per code object.
     */
    int code;

    HuffmanCode(int symbol, int length) {
        this.symbol = symbol;
        this.length = length;
    }
}
