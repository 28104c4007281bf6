/*
 * Decodes a DEFLATE match distance: a symbol from a 32-symbol tree selects a base and an extra-bit
 * count in the shared params.
 */
package unnamed;

/** The distance tree: decode gives the match distance. */
class DistanceTree extends TreeHolder {

    DistanceTree(DeflateParams params) {
        super(params, 32, 15);
    }

    static DistanceTree loadFromArray(DeflateParams params, int[] lengths, int offset, int count) {
        DistanceTree tree = new DistanceTree(params);
        loadFromArray(tree, lengths, offset, count);
        return tree;
    }

    final int decode(BitInputStream in) {
        int symbol = readSymbol(in);
        // For example, symbol 4 has base 5 and 1 extra bit, giving a distance of 5 or 6.
        return params.distanceBase[symbol] + in.readBits(params.distanceExtraBits[symbol]);
    }
}
