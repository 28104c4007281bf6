package unnamed;

/** The distance tree: decode gives the match distance. */
class DistanceTree extends TreeHolder {

    DistanceTree(BitReader reader) {
        super(reader, 32, 15);
    }

    static DistanceTree loadFromArray(BitReader reader, int[] lengths, int offset, int count) {
        DistanceTree tree = new DistanceTree(reader);
        loadFromArray(tree, lengths, offset, count);
        return tree;
    }

    final int decode(BitInputStream in) {
        int symbol = readSymbol(in);
        return reader.distanceBase[symbol] + in.readBits(reader.distanceExtraBits[symbol]);
    }
}
