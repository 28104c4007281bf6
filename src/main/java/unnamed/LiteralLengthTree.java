package unnamed;

/** The literal/length tree: decode gives a literal, 256 (end of block) or a negated match length. */
class LiteralLengthTree extends TreeHolder {

    LiteralLengthTree(DeflateParams params) {
        // 288 literal/length symbols, with codes of up to 15 bits.
        super(params, 288, 15);
    }

    static LiteralLengthTree createFromArray(DeflateParams params, int[] lengths, int offset, int count) {
        LiteralLengthTree tree = new LiteralLengthTree(params);
        loadFromArray(tree, lengths, offset, count);
        return tree;
    }

    final int decode(BitInputStream in) {
        int symbol = readSymbol(in);
        if (symbol <= 256) {
            return symbol;
        }
        symbol -= 257;
        // Symbols 257 and up give lengthBase minus the extra bits. That is the negated length only
        // while lengthBase holds negated bases.
        return params.lengthBase[symbol] - in.readBits(params.lengthExtraBits[symbol]);
    }
}
