package unnamed;

/** The fixed literal/length code of RFC 1951 3.2.6; the caller builds the table. */
final class FixedLiteralLengthTree extends LiteralLengthTree {

    FixedLiteralLengthTree(DeflateParams params) {
        super(params);
        for (int i = 0; i < 288; i++) {
            // Symbols 0 to 143 get 8 bits, 144 to 255 get 9, 256 to 279 get 7 and 280 to 287 get
            // 8.
            symbols[i] = new HuffmanCode(i, i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
        }
    }
}
