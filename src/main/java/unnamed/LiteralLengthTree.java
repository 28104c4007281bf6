package unnamed;

/** The literal/length tree: decode gives a literal, 256 (end of block) or a negated match length. */
class LiteralLengthTree extends TreeHolder {

    LiteralLengthTree(BitReader reader) {
        super(reader, 288, 15);
    }

    static LiteralLengthTree createFromArray(BitReader reader, int[] lengths, int offset, int count) {
        LiteralLengthTree tree = new LiteralLengthTree(reader);
        loadFromArray(tree, lengths, offset, count);
        return tree;
    }

    final int decode(BitInputStream in) {
        int symbol = readSymbol(in);
        if (symbol <= 256) {
            return symbol;
        }
        symbol -= 257;
        return reader.lengthBase[symbol] - in.readBits(reader.lengthExtraBits[symbol]);
    }
}
