package unnamed;

/** The fixed distance code of RFC 1951 3.2.6: 32 codes of 5 bits; the caller builds the table. */
final class FixedDistanceTree extends DistanceTree {

    FixedDistanceTree(DeflateParams params) {
        super(params);
        // All 32 codes get 5 bits, including 30 and 31, which valid streams never use.
        for (int i = 0; i < 32; i++) {
            symbols[i] = new HuffmanCode(i, 5);
        }
    }
}
