/*
 * Builds the DEFLATE code-length Huffman tree from a bit stream. It reads numEntries 3-bit lengths
 * (4 to 19 of them) and assigns them in the permuted order of DeflateParams.CODE_LENGTH_ORDER. A
 * length of zero, or any entry past numEntries, leaves that symbol without a code, and buildTable
 * then prepares decoding.
 */
package unnamed;

final class CodeLengthTree extends HuffmanTree
{
    public CodeLengthTree()
    {
        super(19, 7);
    }

    public static final CodeLengthTree loadFromStream(final BitInputStream src, final int numEntries)
    {
        if (src == null)
        {
            throw new NullPointerException("TreeHolderLenghts->loadFromStream) Input bitstream is null!");
        }
        if (numEntries < 4 || numEntries > 19)
        {
            throw new IllegalArgumentException(new StringBuffer().append("TreeHolderLenghts->loadFromStream) Invalid number of entries given (").append(Integer.toString(numEntries)).append(").").toString());
        }

        final CodeLengthTree ret = new CodeLengthTree();
        int i;
        int len;
        int symbol;

        for (i = 0; i < numEntries; i++)
        {
            len = src.readBits(3);
            if (len > 0)
            {
                symbol = DeflateParams.CODE_LENGTH_ORDER[i];
                ret.symbols[symbol] = new HuffmanCode(symbol, len);
            }
        }

        ret.buildTable();
        return ret;
    }
}
